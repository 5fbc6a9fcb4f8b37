/*
 * Runs revise submit from a bill form and, on success, closes the revise session on that form.
 * beforeInvokeOperation copies the change-field mapping into the options and sets
 * isNeedValidStatus to tell the back-end whether to check the revise status itself. It blocks
 * submits that have neither an opkey nor status B1, or that have an opkey but no edits.
 * callBillOperationService sends the bill to the back-end service. afterInvokeOperation then shows
 * status B2, locks the revisable fields, clears their marks, releases the mutex held under the
 * opkey and removes the opkey. The opkey custom parameter, keyed "opkey" plus the primary key, is
 * the state these steps share.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * 受控单据 更正提交
 * 1、调用后台更正提交服务
 * 2、提交成功后更新更正状态，锁定可更正字段，清除字段打标并解除OpKey
 */
public class ReviseSubmitOp extends DefaultEntityOperate {

    private static final Log log = LogFactory.getLog(ReviseSubmitOp.class);

    /**
     * 校验标志，若无更正则不允许更正提交
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult ret) {
        //将变更字段映射写入操作参数
        Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId());
		if (fieldMapping != null) {
			fieldMapping.forEach((k,v)->getOption().setVariableValue(k, v));
		}
        
        //校验单据的更正状态，是否已更正
        if (getView() instanceof IBillView) {
        	//通过OpKey判断是否处于更正状态
	        Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
	        String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
	        // An opkey means the form has already been through 更正, so the back-end status
	        // validator is skipped. The flag travels as the text "false", and the back-end service
	        // compares it by text.
	        if (StringUtils.isNotEmpty(opKey)) {
	        	//存在opkey，不需要后台状态校验
	        	this.getOption().setVariableValue("isNeedValidStatus", String.valueOf(false));
	        }else {
	        	//不存在opkey，需校验状态
	        	this.getOption().setVariableValue("isNeedValidStatus", String.valueOf(true));
	        }
	        
	        //从更正日志获取更正状态
	        // The status comes from the revise log rather than the form, so it reflects the last
	        // stored revise action.
	        String status = ChangeHelper.getChangeStatusByLog(this.getEntityId(), pkValue);
	        
			//未更正且状态不是B1，不允许更正提交
			if (StringUtils.isEmpty(opKey) && !"B1".equals(status)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先点击“更正”操作，再进行“更正提交”。",
						"ReviseSubmitOp_2", "bos-ext-scmc", new Object[0])); //未更正不允许当前操作
				return Boolean.FALSE;
			}
        	
			//判断是否数据变更，已更正，且未变更则不执行后台方法
			boolean isChanged = this.getView().getModel().getDataChanged();
			// Together with the check above, the cases are: no opkey and status B1 passes, so a
			// bill withdrawn to B1 can be submitted without a new revise; no opkey with any other
			// status stops; an opkey with a status other than B1 needs form edits; an opkey with
			// status B1 passes even without edits.
			if (StringUtils.isNotEmpty(opKey) && !"B1".equals(status) && !isChanged) {
				this.getView().showTipNotification(ResManager.loadKDString("数据未发生改变，无需重复“更正提交”。",
						"ReviseSubmitOp_0", "bos-ext-scmc", new Object[0])); //数据未变更不允许当前操作
				return Boolean.FALSE;
			}
        }else {
        	//非单据界面，需校验状态
        	this.getOption().setVariableValue("isNeedValidStatus", String.valueOf(true));
        }
        
        // Non-form views skip the opkey and edit checks and rely on the back-end status validator,
        // which is switched on by isNeedValidStatus true.
        return true;
    }

    /**
     * 更正提交
     */
    protected OperationResult callBillOperationService() {
        try {
            //1、获取单据数据包信息
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

            //2、调用后台更正提交服务
            OperationServiceImpl operationService = new OperationServiceImpl();
            // The call is local and carries this operation's options, so isNeedValidStatus and the
            // field mapping reach the back-end service. Exceptions are logged and turned into a
            // generic prompt.
            return operationService.localInvokeOperation(getOperateKey(), new DynamicObject[]{dataEntity}, getOption());
        } catch (Exception e) {
            //执行异常日志记录，需友好提示
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正提交”失败，请检查变更方案相关配置。",
                    "ReviseSubmitOp_1", "bos-ext-scmc", new Object[0]));
        }
    }
    
    /**
     * 后台更正提交成功 更新单据状态值，锁定可更正字段，清除字段打标，以及解除OpKey
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    	//更新字段状态值为B2
    	if (opResult.isSuccess() && getView() instanceof IBillView) {
    		Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId()); //获取单据自定义参数字段映射
    		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityId()); //根据实体获取对应字段属性
    		// With a null mapping no property is looked up and the form's status is left as is. B2
    		// matches the value the back-end submit service stores, so the form agrees with the
    		// stored bill without a reload.
    		DynamicProperty prop = fieldMapping == null ? null : dataEntityType.getProperty(fieldMapping.get("changestatus"));
    		if (prop != null) {
			    this.getView().getModel().setValue(prop.getName(), "B2");
    		}
    		
    		//将可更正字段设置为不可编辑
    		Set<String> canReviseFields = ChangeHelper.getCanReviseFields(getEntityId());//获取可更正字段的Key集合
    		// Fields whose parent is an entry type are locked on all rows with row index -1, and
    		// header fields are locked directly. Each key is looked up in the entity metadata and
    		// its parent is read directly, so each key is expected to exist there.
    		for (String field : canReviseFields) {
				//子表字段锁定 -1表示所有行
    			IDataEntityType parent = dataEntityType.findProperty(field).getParent(); 
    			if (parent instanceof EntryType) {
    				this.getView().setEnable(false, -1, new String[] {field});
    				continue;
    			}
    			
    			//表头字段锁定
    			this.getView().setEnable(false, new String[] {field});
			}
    		
    		//清除字段打标
    		ChangeHelper.clearChangeFieldMark(getView(), canReviseFields);
    		
            //判断当前状态的OpKey是否存在，不为空则释放互斥锁
            Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
            String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
            if (StringUtils.isNotEmpty(opKey)) {
		        String entityName = this.getView().getModel().getDataEntityType().getName();
		        // The mutex is released under the entity name, with the opkey and the primary key
		        // as a string; when no opkey exists nothing is released.
		        MutexHelper.release( entityName , opKey , String.valueOf(pkValue));
            }

            //解除OpKey
            this.getView().getFormShowParameter().setCustomParam("opkey" + pkValue, null);
            // The parameter is set to null and then cached, so a later revise save or submit on
            // this form finds no opkey and asks for 更正 again.
            this.getView().cacheFormShowParameter();

            //刷新界面
            this.getView().updateView();
        }
    }
}
