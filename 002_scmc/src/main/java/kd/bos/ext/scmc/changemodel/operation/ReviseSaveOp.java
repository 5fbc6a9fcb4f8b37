/*
 * Runs the revise save from a bill form and hands the edited bill to the back-end operation
 * service under this operation's key. beforeInvokeOperation first copies the entity's change-field
 * mapping into the operation options. It then stops unless the view is not a list, the form show
 * parameter holds an opkey for this bill, and the model has unsaved edits. On success,
 * afterInvokeOperation reloads the bill. invokeNextOperation may then start a revise-validation
 * operation, and isShowMessage hides the success prompt in that case.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * 受控单据 更正保存 操作
 * 调用后台更正保存服务
 *
 */
public class ReviseSaveOp extends DefaultEntityOperate {

	private static final Log logger = LogFactory.getLog(ReviseSaveOp.class);

	/**
	 * 执行更正保存前处理
	 * 1、更正保存操作不支持在列表上执行
	 * 2、在保存之前验证是否已进行更正操作，已更正才允许保存
	 * 3、单据更改才允许保存
	 * 4、返回 true 则继续执行后台更正保存操作；
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult ret) {

		// The later checks read the form's data model and show parameter, so a list view is
		// rejected before any of them run.
		if (this.getView() instanceof IListView) {
			this.getView().showTipNotification(ResManager.loadKDString("列表不支持“更正保存”操作。",
					"ReviseSaveOp_0", "bos-ext-scmc", new Object[0])); //列表上不支持更正保存
			return Boolean.FALSE;
		}
		
		// The mapping is copied before the checks so the back-end service can read keys such as
		// changer and changedate as option variables. A null mapping adds no variables.
		Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId());
		if (fieldMapping != null) {
			fieldMapping.forEach((k,v)->getOption().setVariableValue(k, v)); //将变更字段映射写入操作参数
		}

		//判断是否更正，未更正则不进行下一步
		Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
		// The key joins the literal "opkey" with the primary key. For example, a bill with pk 1001
		// is looked up under "opkey1001", so each bill has its own revise marker.
		String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
		if (StringUtils.isEmpty(opKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先点击“更正”操作，再进行“更正保存”。",
					"ReviseSaveOp_1", "bos-ext-scmc", new Object[0])); //未更正不允许更正保存
			return Boolean.FALSE;
		}

		//判断是否数据变更，未变更则不执行后台更正保存操作
		boolean isChanged = this.getView().getModel().getDataChanged();
		if (!isChanged) {
			this.getView().showTipNotification(ResManager.loadKDString("数据未发生改变，无需重复“更正保存”。",
					"ReviseSaveOp_2", "bos-ext-scmc", new Object[0])); //数据未变更不允许更正保存
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * 更正保存，调用后台更正保存服务
	 */
	protected OperationResult callBillOperationService() {
		// The service runs locally with this operation's options, so the variables set in
		// beforeInvokeOperation reach it. Any exception is logged and replaced by a generic
		// prompt, so the cause shows only in the log.
		try {
			//获取单据数据包信息
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

			OperationServiceImpl operationService = new OperationServiceImpl();
			return operationService.localInvokeOperation(this.getOperateKey(), new DynamicObject[] { dataEntity }, this.getOption());
		}catch(Exception e) {
			logger.error(e); //记录错误日志
			throw new KDBizException(ResManager.loadKDString("执行更正保存失败，请检查变更方案相关配置。",
					"ReviseSaveOp_4", "bos-ext-scmc", new Object[0]));
		}
	}

	/**
	 * 操作执行成功后重新加载一遍界面数据
	 */
	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		super.afterInvokeOperation(opResult);
		IFormView view = this.getView();
		if (view instanceof IBillView && opResult != null && opResult.isSuccess()) {
			BillModel model = (BillModel)view.getService(IDataModel.class);
			Object pkValue = model.getPKValue();
			// Reloading by primary key replaces the edited form data with the stored bill,
			// including the changer and change date the service wrote. A failed save keeps the
			// user's edits on the form.
			model.load(pkValue);
		}
	}
	
	/**
	 * When save validation is on, invokeNextOperation starts the validation right after a success,
	 * so the success message is suppressed. Boolean.TRUE.equals treats a null setting as off.
	 */
	@Override
	protected boolean isShowMessage(OperationResult opResult) {
		//需执行保存校验，则不弹出操作成功信息
		if (opResult != null && opResult.isSuccess()) {
			Boolean isNeedValid = ChangeHelper.isNeedSaveValid(getEntityId());
			if (Boolean.TRUE.equals(isNeedValid)) {
				return false;
			}
		}
		return super.isShowMessage(opResult);
	}
	
	/**
	 * The validation key is resolved in two steps. The first is an operation keyed "revisevalid"
	 * whose type is also "revisevalid". Otherwise the first operation of that type is used,
	 * whatever its key, so a type "revisevalid" keyed "myvalid" yields "myvalid". If neither
	 * exists, validKey stays empty and nothing runs.
	 */
	protected void invokeNextOperation(OperationResult opResult) {
		//后台执行成功 && 开启保存校验，则执行校验保存
		if (opResult != null && opResult.isSuccess()) {
			Boolean isNeedValid = ChangeHelper.isNeedSaveValid(getEntityId());
			if (Boolean.TRUE.equals(isNeedValid)) {
				Map<String, Object> revisevalid = EntityMetadataCache.getDataEntityOperate(getEntityId(), "revisevalid");
				
				//获取校验保存操作标识
				String validKey = "";
				if (revisevalid != null && "revisevalid".equals(revisevalid.get("type"))) {
					validKey = "revisevalid";
				}else {
					List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(getEntityId());
					if (dataEntityOperate != null) {
						List<Object> collect = dataEntityOperate.stream().filter(k->"revisevalid".equals(k.get("type"))).map(k->k.get("key")).collect(Collectors.toList());
						if (collect != null && collect.size() > 0) {
							validKey = (String) collect.get(0);
						}
					}
				}
				
				//执行更正校验操作
				if (StringUtils.isNotBlank(validKey)) {
					this.getView().invokeOperation(validKey);
				}
			}
		}
	}
}
