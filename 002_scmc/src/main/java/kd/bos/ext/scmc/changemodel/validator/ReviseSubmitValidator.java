/*
 * Lets a corrected bill be submitted only when its change status is "B1", the state the error text
 * calls 更正中. The status is read from the change log by entity key and primary key. Any other
 * status, null included, adds an Error-level message for that bill.
 */
package kd.bos.ext.scmc.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;

public class ReviseSubmitValidator extends AbstractValidator {
	/**
	 * 执行校验规则
	 * 1)源单必须是“更正中”才能提交
	 */
	@Override
	public void validate() {
		/** 获取待操作单据集合 */
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			if (bill != null) { // 判定是否合法引用
				String changestatus = ChangeHelper.getChangeStatusByLog(this.entityKey, bill.getPkValue());
				if (!"B1".equals(changestatus)) {
					this.addMessage(extend, ResManager.loadKDString("只有变更状态为“更正中”的单据能提交。", "ReviseSubmitValidator_0",
							"bos-ext-scmc", new Object[0]), ErrorLevel.Error);
				}
			}
		}

	}

}
