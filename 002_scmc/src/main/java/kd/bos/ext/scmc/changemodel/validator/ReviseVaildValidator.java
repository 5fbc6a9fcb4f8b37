/*
 * Allows a correction to take effect only when the bill's change status from the change log is
 * "B1" or "B2". Every other status adds one Error-level message for that bill, and null data
 * entities are skipped.
 */
package kd.bos.ext.scmc.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;

public class ReviseVaildValidator extends AbstractValidator{
	/**
	 * 执行校验规则
	 * 1)源单必须是“更正提交”或者“更正中”才允许更正生效
	 */
	@Override
	public void validate() {
		/** 获取待操作单据集合 */
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			if (bill != null) { // 判定是否合法引用
				String changestatus = ChangeHelper.getChangeStatusByLog(this.entityKey, bill.getPkValue());
				// Null fails both comparisons, so a bill with no change status in the log is
				// rejected.
				if (!"B1".equals(changestatus) && !"B2".equals(changestatus)) {
					this.addMessage(extend, ResManager.loadKDString("只有“更正中”的单据才允许更正生效。", "ReviseVaildValidator_1",
							"bos-ext-scmc", new Object[0]), ErrorLevel.Error);
				}
			}
		}

	}

}
