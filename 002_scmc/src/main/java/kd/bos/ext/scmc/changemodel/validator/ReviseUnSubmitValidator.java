/*
 * Lets a submitted correction be withdrawn only when the change status from the change log is
 * "B2", the state the error text names 更正提交. Any other value adds an Error-level message, and a
 * null data entity is skipped.
 */
package kd.bos.ext.scmc.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;

public class ReviseUnSubmitValidator extends AbstractValidator{
	/**
	 * 执行校验规则
	 * 1)源单必须是“更正提交”才能撤销提交
	 */
	@Override
	public void validate() {
		/** 获取待操作单据集合 */
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			if (bill != null) { // 判定是否合法引用
				String changestatus = ChangeHelper.getChangeStatusByLog(this.entityKey, bill.getPkValue());
				// Null never equals the literal, so a bill with no change status in the log is
				// rejected.
				if (!"B2".equals(changestatus)) {
					this.addMessage(extend, ResManager.loadKDString("只有变更状态为“更正提交”的单据能撤销。", "ReviseUnSubmitValidator_0",
							"bos-ext-scmc", new Object[0]), ErrorLevel.Error);
				}
			}
		}
	}
}
