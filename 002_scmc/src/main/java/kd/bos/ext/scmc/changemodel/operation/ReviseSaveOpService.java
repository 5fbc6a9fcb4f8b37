/*
 * Back-end service for revise save: it widens the loaded fields, adds the configured revise
 * validators, then writes the changer and change date into each bill and saves. The keys of those
 * fields come from the option variables changer and changedate, which the form operation copies
 * from the entity's change-field mapping. For each bill the stored version is reloaded with the
 * same extra fields and passed with the edited bill to ChangeHelper.invokeReviseLogServise with
 * action "save". The returned object replaces that array element, and the replaced array is what
 * gets saved.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 更正保存实现类
 */
public class ReviseSaveOpService extends EntityOperateService{
	private static final Log log = LogFactory.getLog(ReviseSaveOpService.class);
	
	/**
	 * 覆写方法，添加加载变更相关字段
	 */
	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		// The extra keys are built from the option variables, so change fields are loaded only
		// when the mapping was put into the options.
		fieldKeys.addAll(ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType()));
	}

	@Override
	protected void addDefaultValidator(List<AbstractValidator> validatorList) {
		super.addDefaultValidator(validatorList);
		
        //调用校验服务
		List<AbstractValidator> validators = ChangeHelper.getReviseValidations(billEntityType.getName(), operationKey);
		if (validators != null) {
			validatorList.addAll(validators);
		}
	}

    /**
     * 执行更正保存操作
     * 设置变更人，变更日期，更新单据日志数据
     */
    protected void executeOperate(DynamicObject[] dataEntities) {
        try {
            Map<String, String> variables = getOption().getVariables();
            String changerId = "";
            String changeDateId = "";

            if (variables.containsKey("changer")) {
                changerId = getOption().getVariableValue("changer");
            }
            if (variables.containsKey("changedate")) {
                changeDateId = getOption().getVariableValue("changedate");
            }

            //设置变更字段的数值
            if (dataEntities != null) {
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject bill = dataEntities[i];
                    // Each write is guarded by getProperty, so a mapped field the bill type lacks
                    // is skipped rather than set.
                    DynamicProperty prop = bill.getDynamicObjectType().getProperty(changerId);
                    if (prop != null) {
                        // The current user's bos_user record is read from the cache and stored as
                        // the changer reference.
                        DynamicObject user = BusinessDataServiceHelper
                                .loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                        bill.set(changerId, user);
                    }
                    prop = bill.getDynamicObjectType().getProperty(changeDateId);
                    if (prop != null) {
                        bill.set(changeDateId, TimeServiceHelper.now());
                    }
                    // The stored bill is loaded before saving so the log helper can compare it
                    // with the edited bill. Its field list is the same one preparePropertys adds.
                    DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                            getBillEntityType().getName(), String.join(",",
                                    ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
                    dataEntities[i] = ChangeHelper.invokeReviseLogServise(originalBill, bill, "save");
                }
                //保存单据数据
                SaveServiceHelper.save(dataEntities);
            }
        } catch (Exception e) {
            // The save runs after the loop inside the same try, so a failure on any bill saves
            // none of them; the cause is only logged.
            log.error(e); //异常记录
            throw new KDBizException(ResManager.loadKDString("执行更正保存操作异常，请检查相关配置。",
                    "ReviseSaveOpService_0", "bos-ext-scmc", new Object[0])); //提示语
        }
    }
}
