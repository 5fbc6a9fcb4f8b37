/*
 * Drives the remote calls of a charge-against operation on a voucher bill, and can undo them.
 * build supplies a log service and a page object, which holds the voucher, reason, dates and model
 * fields used in every request. chargeWfRecord asks the fi ar/ap services to create red verify
 * records for the charged bills. caInterfaceService runs red-blue write-offs, reverses reserve
 * release, syncs SRM and marks the business group completed. Each fi result map is appended to one
 * of four lists and copied into the CaLogVo. rollBackInterface passes those lists to the matching
 * rollback services, so it must run on the same instance after those calls.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.bizgroup.BizGroupRecordHelper;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.CaModelField;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.ext.scmc.chargeagainst.vo.CaPageVo;
import kd.bos.ext.scmc.chargeagainst.vo.RedBlueWfVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 远程服务处理类
 *
 */
public class RemoteServiceHandle {
    private static final Log logger = LogFactory.getLog(RemoteServiceHandle.class);

    /**
     * The bizdirection value that buildWfParam turns into isreturnbill true. It is also passed as
     * buildSrmSyncData's type, whose "type" entry both callers then overwrite.
     */
    private static final String BIZ_DIRECTION_BACK = "1";

    /**
     * fi results kept for rollback, one list per ledger (ar/ap) and per kind (red verify record vs
     * written-off verify). rollBackInterface hands each list to its matching rollback service.
     */
    private List<Map<String, Object>> arRedWfRecordResults = new ArrayList<>(16);
    private List<Map<String, Object>> apRedWfRecordResults = new ArrayList<>(16);
    private List<Map<String, Object>> arWfResults = new ArrayList<>(16);
    private List<Map<String, Object>> apWfResults = new ArrayList<>(16);

    /**
     * Supplies the CaLogVo in which every fi result is also recorded under its list's field name.
     */
    private CaLogService caLogService;

    /**
     * Holds the voucher bill and the reason, dates and model fields read when requests are built.
     */
    private CaPageVo caPageVo;

    /**
     * The two collaborators can only be set here, since their setters are private; the four result
     * lists start empty.
     */
    public static RemoteServiceHandle build(CaLogService caLogService, CaPageVo caPageVo) {
        RemoteServiceHandle handle = new RemoteServiceHandle();
        handle.setCaLogService(caLogService);
        handle.setCaPageVo(caPageVo);
        return handle;
    }


    /**
     * 调用接口服务
     *
     * @param redBlueBills key为原单据类型，list是该原单据类型上凭单的所有红蓝单
     */
    public void caInterfaceService(Map<String, List<RedBlueWfVo>> redBlueBills) {
        //红蓝单核销
        caBillRedBlueWf(redBlueBills);
        //取消关闭
        unDoReleaseReserve4Close(caPageVo.getCaBill());
        //协同srm
        srmSync(caPageVo.getCaBill());
        //更新凭单的业务组状态
        BizGroupRecordHelper.setBizGroupCompleted(caPageVo.getCaBill().getLong("id"));
    }

    /**
     * 生成冲销记录
     *
     * @param caBilledList 被冲销单据集合
     */
    public void chargeWfRecord(List<DynamicObject> caBilledList) {
        // Null or empty input makes no call. Otherwise the first bill's entity type picks the
        // route for the whole list, so the list is handled as a single bill type.
        if (CollectionUtils.isEmpty(caBilledList)) {
            return;
        }
        IDataEntityType dataEntityType = caBilledList.get(0).getDataEntityType();
        String name = dataEntityType.getName();
        // Sales outbound goes to the ar service, and the three purchase-side types go to ap. The
        // three om types go to one batched mpscmm call, and any other type makes no call at all.
        if ("im_saloutbill".equals(name)) {
            //销售出库单
            generateRedVerifyRecord(caBilledList, "ar", "ArWrittenOffVerifyService", arRedWfRecordResults, "arRedWfRecordResults");
        } else if ("im_purinbill".equals(name) || "im_purreceivebill".equals(name) || "im_mdc_omcmplinbill".equals(name)) {
            //采购入库单
            generateRedVerifyRecord(caBilledList, "ap", "ApWrittenOffVerifyService", apRedWfRecordResults, "apRedWfRecordResults");

        } else if ("im_mdc_omfeedbill".equals(name) || "im_mdc_omoutbill".equals(name) || "im_mdc_omreturnbill".equals(name)) {
            // All primary keys go in a single request. Its result is not kept in any list or the
            // log, so rollBackInterface does not undo it.
            Map<String, Object> paramMap = new HashMap<>(16);
            List<Object> ids = caBilledList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
            paramMap.put("billType", name);
            paramMap.put("billId", ids);
            DispatchServiceHelper.invokeBizService(
                    "mpscmm",
                    "mscommon",
                    "WriteOffService",
                    "chargeAgainstRecordByBillIds",
                    new Object[]{paramMap});
        }
    }

    /**
     * 生成红冲记录
     *
     * @param caBilledList
     * @param appId
     * @param serviceName
     * @param resultList
     * @param resultField
     */
    private void generateRedVerifyRecord(List<DynamicObject> caBilledList, String appId, String serviceName, List<Map<String, Object>> resultList, String resultField) {
        // One remote call per bill, in list order; the bill type is read once from the first
        // element.
        String billType = caBilledList.get(0).getDataEntityType().getName();
        for (DynamicObject caBilled : caBilledList) {
            doRedRecordService(appId, serviceName, resultList, resultField, billType, caBilled);
        }
    }

    /**
     * 红冲记录服务
     *
     * @param appId
     * @param serviceName
     * @param resultList 冲销数据集合
     * @param resultField 冲销数据日志字段
     * @param billType 被冲销单类型
     * @param caBilled 被冲销单
     */
    private void doRedRecordService(String appId, String serviceName, List<Map<String, Object>> resultList, String resultField, String billType, DynamicObject caBilled) {
        // The request is logged before the call and the result after it. The result is then kept
        // for rollback and added to the log under resultField, e.g. "arRedWfRecordResults".
        Map<String, Object> detail = buildCaWfRecordParam(billType, caBilled);
        logger.info(appId + "调用generateRedVerifyRecord的请求参数:" + detail);
        // If this call throws, nothing is stored for this bill, while results from earlier bills
        // in the loop stay in the list.
        Map<String, Object> wfResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", appId, serviceName, "generateRedVerifyRecord", new Object[]{detail, billType});
        String result = JSONObject.toJSONString(wfResult);
        logger.info(appId + "调用generateRedVerifyRecord的返回结果" + result);
        resultList.add(wfResult);
        getCaLogVo().addWfBackParams(resultField, wfResult);
    }

    /**
     * 构建冲销记录
     *
     * @param billType
     * @param caBilled
     * @return
     */
    private Map<String, Object> buildCaWfRecordParam(String billType, DynamicObject caBilled) {
        Map<String, Object> detail = new HashMap<>(16);
        // The model field for this bill type names the entry collection to read. Every entry's
        // settlement organisation id is collected with repeats kept, so a bill with three entries
        // in one org sends that id three times.
        CaModelField caModelField = caPageVo.getModelField().getCaModelField(billType);
        detail.put("writtenoffremark", caPageVo.getReason());
        detail.put("writtenoffsourcebillid", caBilled.getPkValue());
        detail.put("writtenoffbizdate", caPageVo.getCaDate());
        detail.put("writtenoffbookdate", caPageVo.getBookDate());
        List<Long> settleorgs = new ArrayList<>(12);
        DynamicObjectCollection billentry = caBilled.getDynamicObjectCollection(caModelField.getBillEntry());
        for (DynamicObject entry : billentry) {
            DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
            // Each entry's entrysettleorg must be set and carry a Long key, or this line fails.
            settleorgs.add((Long) settleOrg.getPkValue());
        }
        detail.put("writtenofforgids", settleorgs);
        return detail;
    }

    /**
     * 销售关闭取消释放预留
     *
     * @param caBill 凭单
     */
    private void unDoReleaseReserve4Close(DynamicObject caBill) {
        //获取销售关闭单的单据id
        Long pkValue = (Long) caBill.getPkValue();
        // The reserve and release tables name the bill-id field differently (bill_id vs billid),
        // hence two separate filters on the same key.
        QFilter qFilter = new QFilter("bill_id", "=", pkValue);
        //判断预留记录中是否存在该销售关闭单
        boolean hasReserveRecord = QueryServiceHelper.exists("msmod_reserve_record", qFilter.toArray());
        //判断释放记录中是否存在该销售关闭单
        QFilter qFilterTwo = new QFilter("billid", "=", pkValue);
        boolean hasReleaseRecord = QueryServiceHelper.exists("msmod_release_record", qFilterTwo.toArray());
        //预留记录和释放记录都存在时，无需回滚预留和释放
        if (hasReserveRecord && hasReleaseRecord) {
            // When both records exist there is nothing to undo. When only a reserve record exists,
            // terminalReleaseReserve is called with operation "doAudit". When neither exists, or
            // only a release record, UnAuditUnReleaseReserve is called.
            return;
        } else if (hasReserveRecord) {//终业释放预留
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "terminalReleaseReserve", new Object[]{caBill.getDataEntityType().getName(), Collections.singletonList(caBill.getPkValue()), "doAudit"});
        } else {//取消关闭取释预留
            // Here the id goes as a JSON array string such as "[1001]", unlike the list argument
            // above; the returned OperationResult's message is only logged.
            OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "UnAuditUnReleaseReserve", new Object[]{caBill.getDataEntityType().getName(), JSON.toJSONString(new Long[]{(Long) caBill.getPkValue()})});
            logger.info("回滚释放预留结果为:" + result.getMessage());
        }
    }

    /**
     * 销售协同srm接口服务
     *
     * @param caBill 销售出库凭单对象
     */
    private void srmSync(DynamicObject caBill) {
        //生成协同请求参数 type为1表示冲销和取消关闭
        Map<String, Object> srmSyncData = buildSrmSyncData(caBill, BIZ_DIRECTION_BACK);
        // buildSrmSyncData returns null when no matching downstream purchase bill is found, and
        // then SRM is not called. Otherwise "type" is set to "1" here, while rollBackInterface
        // sends "0".
        if (srmSyncData != null) {
            srmSyncData.put("type", "1");
            logger.info("调用协同srm接口,参数为:" + JSONObject.toJSONString(srmSyncData));
            //调用srm接口
            Object srmResult = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "updatePurWriteOffStatus", new Object[]{srmSyncData});
            logger.info("返回结果:" + srmResult.toString());
        }
    }

    /**
     * 红蓝反冲操作
     *
     * @param redBlueBills
     */
    private void caBillRedBlueWf(Map<String, List<RedBlueWfVo>> redBlueBills) {
        sleepTime(redBlueBills);
        for (Map.Entry<String, List<RedBlueWfVo>> redBlueBill : redBlueBills.entrySet()) {
            String billKey = redBlueBill.getKey();
            List<RedBlueWfVo> blueWfVoList = redBlueBill.getValue();
            // Purchase-in and purchase-receive lists go to the ap service and sales-out lists to
            // ar. Every other key is ignored, including the im_mdc types that chargeWfRecord
            // handles.
            if ("im_purinbill".equals(billKey) || "im_purreceivebill".equals(billKey)) {
                //采购入库单or采购收料单
                writtenOffVerify(billKey, blueWfVoList, "ap", "ApWrittenOffVerifyService", apWfResults, "apWfResults");
            } else if ("im_saloutbill".equals(billKey)) {
                //销售出库单
                writtenOffVerify(billKey, blueWfVoList, "ar", "ArWrittenOffVerifyService", arWfResults, "arWfResults");
            }

        }
    }

    //线程睡眠
    private void sleepTime(Map<String, List<RedBlueWfVo>> redBlueBills) {
        Set<String> billTypeSet = redBlueBills.keySet();
        // Pauses for 500 ms only when at least one key leads to an fi call in caBillRedBlueWf; an
        // interrupt just ends the pause early.
        if (billTypeSet.contains("im_purinbill") || billTypeSet.contains("im_purreceivebill") || billTypeSet.contains("im_saloutbill")) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * 冲销服务
     *
     * @param billType
     * @param blueWfVoList     蓝单信息
     * @param appId
     * @param serviceName
     * @param resultList
     * @param resultField
     */
    private void writtenOffVerify(String billType, List<RedBlueWfVo> blueWfVoList, String appId, String serviceName, List<Map<String, Object>> resultList, String resultField) {
        // Calls run one by one in list order. A failure stops the loop, and results from earlier
        // items stay stored for rollBackInterface.
        for (RedBlueWfVo vo : blueWfVoList) {
            doWfService(billType, appId, serviceName, resultList, resultField, vo);
        }
    }

    /**
     * 冲销服务
     *
     * @param billType
     * @param appId
     * @param serviceName
     * @param resultList                冲销数据集合
     * @param resultField               冲销数据日志字段
     * @param vo                        凭单中的被冲销单与蓝单关系
     */
    private void doWfService(String billType, String appId, String serviceName, List<Map<String, Object>> resultList, String resultField, RedBlueWfVo vo) {
        // The request carries the charged bill id, the voucher id, the reason and the return flag.
        // The result is kept and logged under resultField, just as in doRedRecordService.
        Map<String, Object> verifyParam = buildWfParam(appId, vo);
        Map<String, Object> wfResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", appId, serviceName, "writtenOffVerify", new Object[]{verifyParam, billType});
        String result = JSONObject.toJSONString(wfResult);
        logger.info(appId + "调用writtenOffVerify的返回结果:" + result);
        resultList.add(wfResult);
        getCaLogVo().addWfBackParams(resultField, wfResult);
    }

    /**
     * 检验是否存在核销单记录
     *
     * @param dataEntity
     */
    private void checkVerifyRecord(DynamicObject dataEntity) {
        String billNumber = dataEntity.getDataEntityType().getName();
        QFilter writeOffTypeFilter = new QFilter("writeofftypeid", ">", 0);
        if ("im_saloutbill".equals(billNumber)) {
            QFilter qFilter = new QFilter("billid", "=", dataEntity.getPkValue());
            qFilter.and("billtype", "=", billNumber);
            QFilter qFilterTwo = new QFilter("entry.e_billid", "=", dataEntity.getPkValue());
            qFilterTwo.and("entry.e_billtype", "=", billNumber);
            qFilter.or(qFilterTwo);
            qFilter.and(writeOffTypeFilter);
            QueryServiceHelper.queryPrimaryKeys("cal_salwfrecord", qFilter.toArray(), null, -1);
        } else if ("im_purinbill".equals(billNumber)) {
            QFilter qFilter = new QFilter("billid", "=", dataEntity.getPkValue());
            qFilter.and("billtype", "=", billNumber);
            QFilter qFilterTwo = new QFilter("entry.e_billid", "=", dataEntity.getPkValue());
            qFilterTwo.and("entry.e_billtype", "=", billNumber);

            qFilter.or(qFilterTwo);
            //只取核销类型大于0的记录
            qFilter.and(writeOffTypeFilter);
            boolean hasVerifyRecord = QueryServiceHelper.exists("cal_purwfrecord", qFilter.toArray());
            // A match in cal_purwfrecord aborts with a KDBizException naming the bill number.
            if (hasVerifyRecord) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s有核销记录，不允许冲销", "ChargeAgainstValid_7", "bos-ext-scmc", new Object[0]), CommonUtil.getBillNo(dataEntity)));
            }
        }
    }

    /**
     * 构造冲销入参
     *
     * @param appId
     * @param vo       凭单中的被冲销单与蓝单
     * @return
     */
    private Map<String, Object> buildWfParam(String appId, RedBlueWfVo vo) {
        //构造冲销的参数
        Map<String, Object> verifyParam = new HashMap<>(4);
        // writtenoffsourcebillid is the charged bill and writtenoffbillid the voucher bill, both
        // taken from the vo.
        verifyParam.put("writtenoffsourcebillid", vo.getCaBilled().getPkValue());
        verifyParam.put("writtenoffbillid", vo.getCabill().getPkValue());
        verifyParam.put("writtenoffremark", caPageVo.getReason());
        DynamicObject invscheme = vo.getCaBilled().getDynamicObject("invscheme");
        // isreturnbill is true only when the charged bill's inventory scheme has bizdirection "1".
        // The invscheme must be set, or this line fails.
        boolean isReturnBill = BIZ_DIRECTION_BACK.equals(invscheme.getString("bizdirection"));
        verifyParam.put("isreturnbill", isReturnBill);
        logger.info(appId + "调用writtenOffVerify的请求参数:" + verifyParam);
        return verifyParam;
    }

    /**
     * 生成协同srm的参数
     *
     * @param dataEntity
     * @param type       同步类型
     */
    private Map<String, Object> buildSrmSyncData(DynamicObject dataEntity, String type) {
        // Looks up the direct downstream bills of this bill through the BOTP tracker and loads
        // each target row's entity number. For the four pur_* entities it maps that entity name to
        // a set holding only this bill's own id. Example: bill 1001 with a pur_instock target
        // gives dataMap {pur_instock=[1001]}.
        Map<String, Object> returnData = new HashMap<>(16);
        String billNumber = dataEntity.getDataEntityType().getName();
        Long pkValue = (Long) dataEntity.getPkValue();
        returnData.put("type", type);
        Map<String, HashSet<Object>> dataMap = new HashMap<>(16);
        //调用下游开放接口
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(billNumber, new Long[]{pkValue});
        // No tracked targets at all means no SRM sync, signalled by null.
        if (CollectionUtils.isEmpty(dirtTargetBills)) {
            return null;
        }
        List<BFRow> bfRows = dirtTargetBills.get(pkValue);
        // Every map entry shares this one set, so each matched entity gets the same single id.
        HashSet<Object> billIds = new HashSet<>(16);
        billIds.add(pkValue);
        if (bfRows != null) {
            for (BFRow row : bfRows) {
                BFRowId tid = row.getId();
                Long mainTableId = tid.getMainTableId();
                ConvertDataService reader = new ConvertDataService();
                TableDefine tableDefine = reader.loadTableDefine(mainTableId);
                String entityNumber = tableDefine.getEntityNumber();
                if ("pur_instock".equals(entityNumber)) {
                    dataMap.put("pur_instock", billIds);
                } else if ("pur_return".equals(entityNumber)) {
                    dataMap.put("pur_return", billIds);
                } else if ("pur_receipt".equals(entityNumber)) {
                    dataMap.put("pur_receipt", billIds);
                } else if ("pur_receipt_return".equals(entityNumber)) {
                    dataMap.put("pur_receipt_return", billIds);
                }
            }
        }
        // Targets exist but none is one of the four pur_* entities, so again null.
        if (dataMap.isEmpty()) {
            return null;
        }
        returnData.put("dataMap", dataMap);
        return returnData;
    }


    /**
     * 冲销操作回滚
     */
    public void rollBackInterface() {
        //1. 删除应付冲销记录
        CommonUtil.rollbackWfRecord(getApWfResults(), "ap", "writtenOffVerifyRollBack");
        //2.删除应付冲销的红蓝记录服务
        CommonUtil.rollbackWfRecord(getApRedWfRecordResults(), "ap", "redVerifyRecordRollBack");
        //3. 删除应收冲销记录
        CommonUtil.rollbackWfRecord(getArWfResults(), "ar", "writtenOffVerifyRollBack");
        //4. 删除应收冲销的红蓝记录服务
        CommonUtil.rollbackWfRecord(getArRedWfRecordResults(), "ar", "redVerifyRecordRollBack");
        //5. 获取凭单预留回滚
        String billType = caPageVo.getCaBill().getDataEntityType().getName();
        // Runs after the four fi result lists (ap before ar) have gone to their rollback services.
        // It uses the voucher's entity name and its Long key.
        CommonUtil.rollbackReserve(billType, (Long) caPageVo.getCaBill().getPkValue());
        //6.回滚srm接口
        Map<String, Object> srmSyncData = buildSrmSyncData(caPageVo.getCaBill(),
                BIZ_DIRECTION_BACK);
        // Same lookup as srmSync, but "type" is "0" for rollback instead of "1"; the
        // business-group state is rolled back last.
        if (srmSyncData != null) {
            srmSyncData.put("type", "0");
            logger.info("调用协同srm接口,参数为:" + JSONObject.toJSONString(srmSyncData));
            Object srmResult = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                    "updatePurWriteOffStatus", new Object[]{srmSyncData});
            logger.info("调用协同srm接口返回的数据为:" + JSONObject.toJSONString(srmResult));
            logger.info("回滚同步协同冲销单据成功");
        }
        //7.回滚更新凭单的业务组状态
        BizGroupRecordHelper.setBizGroupCompletedRollBack(caPageVo.getCaBill().getLong("id"));
    }


    public CaPageVo getCaPageVo() {
        return caPageVo;
    }

    private void setCaPageVo(CaPageVo caPageVo) {
        this.caPageVo = caPageVo;
    }

    /**
     * Fetched from the log service on each use rather than cached, so each result goes into
     * whatever log object it holds at that moment.
     */
    private CaLogVo getCaLogVo() {
        return caLogService.getCaLogVo();
    }

    public List<Map<String, Object>> getArRedWfRecordResults() {
        return arRedWfRecordResults;
    }

    /**
     * Replacing a list after calls have been made drops those results from rollBackInterface.
     */
    public void setArRedWfRecordResults(List<Map<String, Object>> arRedWfRecordResults) {
        this.arRedWfRecordResults = arRedWfRecordResults;
    }

    public List<Map<String, Object>> getApRedWfRecordResults() {
        return apRedWfRecordResults;
    }

    public void setApRedWfRecordResults(List<Map<String, Object>> apRedWfRecordResults) {
        this.apRedWfRecordResults = apRedWfRecordResults;
    }

    public List<Map<String, Object>> getArWfResults() {
        return arWfResults;
    }

    public void setArWfResults(List<Map<String, Object>> arWfResults) {
        this.arWfResults = arWfResults;
    }

    public List<Map<String, Object>> getApWfResults() {
        return apWfResults;
    }

    public void setApWfResults(List<Map<String, Object>> apWfResults) {
        this.apWfResults = apWfResults;
    }

    public CaLogService getCaLogService() {
        return caLogService;
    }

    private void setCaLogService(CaLogService caLogService) {
        this.caLogService = caLogService;
    }


}
