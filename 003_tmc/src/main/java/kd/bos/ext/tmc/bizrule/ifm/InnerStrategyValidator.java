/*
 * Validates a batch of entities by sending all of them, with the current operation key, to a
 * remote account-strategy service in one call. It then attaches each message in the returned map
 * as an error to the entity whose id matches that key.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InnerStrategyValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(InnerStrategyValidator.class);

    @Override
    public void validate() {

        logger.info("inneracctstrategyCtrService服务调用开始");
        Map<Long, String> errorMsgMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService("tmc", "am", "acctstrategyctrService", "validateInnerAcctStrategy",
                new Object[]{Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new),getOperateKey()});

        logger.info("inneracctstrategyCtrService服务调用开始服务调用结束");
        // A null or empty map means no entity failed, so nothing is reported.
        if (errorMsgMap == null || errorMsgMap.size() == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long infoId = dataEntity.getDataEntity().getLong("id");
            if (errorMsgMap.containsKey(infoId)){
                addErrorMessage(dataEntity, errorMsgMap.get(infoId));
            }
        }
    }
}
