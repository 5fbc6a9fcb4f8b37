/*
 * Helpers for the charge-against flow that read a bill's number and undo work done by remote
 * services. rollbackWfRecord sends each stored write-off result back to the receivable or payable
 * verify service, calling the method the caller names. rollbackReserve decides how to undo a
 * reserve release from which reserve and release records exist for the voucher.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 冲销公共方法
 *
 */
public class CommonUtil {
    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * 单据编号
     */
    public static String getBillNo(DynamicObject dataEntity) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        // A bill type declares its own bill-number field, and other types fall back to a field
        // named billno.
        String billNoKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "billno";
        return dataEntity.getString(billNoKey);
    }

    /**
     * 回滚核销记录：调用生成该结果的核销服务
     *
     * @param wfResults 核销服务的返回结果
     * @param appId     "ap"应付 / "ar"应收
     * @param method    回滚方法
     */
    public static void rollbackWfRecord(List<Map<String, Object>> wfResults, String appId, String method) {
        // Any appId other than "ar", null included, is routed to the payable service, while appId
        // itself is still passed as the app.
        String service = "ar".equals(appId) ? "ArWrittenOffVerifyService" : "ApWrittenOffVerifyService";
        for (Map<String, Object> wfResult : wfResults) {
            // a null result was recorded for a call that gave nothing back
            if (wfResult == null) {
                continue;
            }
            Object result = DispatchServiceHelper.invokeBizService("fi", appId, service, method, new Object[]{wfResult});
            logger.info(appId + "调用" + method + "的返回结果:" + JSON.toJSONString(result));
        }
    }

    /**
     * 回滚凭单的预留释放，与取消关闭时按同样的预留/释放记录选择
     *
     * @param billType 凭单类型
     * @param pk       凭单id
     */
    public static void rollbackReserve(String billType, Long pk) {
        boolean hasReserveRecord = QueryServiceHelper.exists("msmod_reserve_record", new QFilter("bill_id", "=", pk).toArray());
        boolean hasReleaseRecord = QueryServiceHelper.exists("msmod_release_record", new QFilter("billid", "=", pk).toArray());
        // Both records present: nothing is called. Only a reserve record: the terminal release is
        // undone. No reserve record, with or without a release record: the release is run again,
        // with the id sent as JSON text such as "[9]" rather than as a list.
        if (hasReserveRecord && hasReleaseRecord) {
            return;
        } else if (hasReserveRecord) {
            //撤销终业释放预留
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "unTerminalReleaseReserve", new Object[]{billType, Collections.singletonList(pk), "doAudit"});
        } else {
            //重新释放预留
            Object result = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "AuditReleaseReserve", new Object[]{billType, JSON.toJSONString(new Long[]{pk})});
            logger.info("回滚取消释放预留结果为:" + JSON.toJSONString(result));
        }
    }
}
