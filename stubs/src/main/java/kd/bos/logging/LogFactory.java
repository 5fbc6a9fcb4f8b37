// Stand-in for the host platform: hands out loggers that write through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = LoggerFactory.getLogger(cls);
        return new Log() {
            public void info(String msg, Object... args) {
                logger.info(msg, args);
            }

            public void warn(String msg, Object... args) {
                logger.warn(msg, args);
            }

            public void error(String msg, Object... args) {
                logger.error(msg, args);
            }

            public void error(Throwable e) {
                logger.error(e.getMessage(), e);
            }
        };
    }
}
