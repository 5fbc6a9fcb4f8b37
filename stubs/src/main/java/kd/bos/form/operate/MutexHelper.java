// Stand-in for the host platform: in-memory locks keyed by entity, operation key and bill id.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    /**
     * The view argument is ignored in this stub.
     */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errorMsg) {
        if (LOCKS.add(info.getEntityNumber() + "|" + info.getOperationKey() + "|" + info.getDataObjId())) {
            return true;
        }
        errorMsg.append(String.format("单据%s正在执行“%s”操作，请稍后再试。", info.getBillNo(), info.getOperationKey()));
        return false;
    }

    public static boolean release(String entityNumber, String operationKey, String dataObjId) {
        return LOCKS.remove(entityNumber + "|" + operationKey + "|" + dataObjId);
    }
}
