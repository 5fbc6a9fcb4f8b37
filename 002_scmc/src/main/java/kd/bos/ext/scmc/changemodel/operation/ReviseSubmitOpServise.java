/*
 * Back-end service for revise submit. preparePropertys reads the change-field mapping from
 * ChangeHelper by entity name. executeOperate instead reads the field keys from the option
 * variables changer, changedate and changestatus set by the form operation. addDefaultValidator
 * adds the configured revise validators plus a ReviseSubmitValidator unless isNeedValidStatus is
 * the text "false". executeOperate stamps changer, change date and status B2 on each bill, logs
 * the change against the stored bill with action "submit", and saves the array.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.ext.scmc.changemodel.validator.ReviseSubmitValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 更正提交实现类
 * 重写EntityOperateService的preparePropertys、addDefaultValidator、executeOperate，实现额外需要加载的属性字段、操作校验，
 * 以及单据更正标记的值更新
 * 校验更正状态、更新更正状态、更新更正日志信息
 */
public class ReviseSubmitOpServise extends EntityOperateService {
	private static final Log log = LogFactory.getLog(ReviseSubmitOpServise.class);
	
	/**
	 * 加载字段，除字段属性外上预加载变更属性字段
	 */
	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		// The default keys come first. Mapping keys are added only when the mapping is non-empty.
		super.preparePropertys(fieldKeys);
		Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(billEntityType.getName());
		if (fieldMapping != null && fieldMapping.size() > 0) {
			fieldKeys.addAll(ChangeHelper.getPreparePropertys(fieldMapping, getBillEntityType()));
		}
	}
	
	@Override
	protected void addDefaultValidator(List<AbstractValidator> validatorList) {
		super.addDefaultValidator(validatorList);
        //调用校验服务
		List<AbstractValidator> validators = ChangeHelper.getReviseValidations(billEntityType.getName(), operationKey);
		if (validators != null) {
			validatorList.addAll(validators);
		}
		
		//判断是否执行状态校验
		if (!"false".equals(getOption().getVariableValue("isNeedValidStatus"))) {
			validatorList.add(new ReviseSubmitValidator());
		}
	}

	/**
	 * 执行操作
	 * 更新变更人、变更日期、变更状态及变更日志信息
	 */
	protected void executeOperate(DynamicObject[] dataEntities) {
		try {
			Map<String, String> variables = getOption().getVariables();
			String changerId = "";
			String changeDateId = "";
			String changeStatusId = "";
			
			if (variables.containsKey("changer")) {
				changerId = getOption().getVariableValue("changer");	
			}
			if (variables.containsKey("changedate")) {
				changeDateId = getOption().getVariableValue("changedate");
			}
			if (variables.containsKey("changestatus")) {
				changeStatusId = getOption().getVariableValue("changestatus");
			}
			
			//设置变更字段的数值
			if (dataEntities != null) {
				for (int i = 0; i < dataEntities.length; i++) {
					DynamicObject bill = dataEntities[i];
					DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
					// Each mapped field is written only if the bill type has it, so entities
					// without a changer, date or status field still save.
					DynamicProperty prop = dynamicObjectType.getProperty(changerId);
					if(prop != null) {
						DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
						bill.set(changerId, user);
					}
					
					prop = dynamicObjectType.getProperty(changeDateId);
					if(prop != null) {
						bill.set(changeDateId, TimeServiceHelper.now());
					}
					
					prop = dynamicObjectType.getProperty(changeStatusId);
					// B2 is also the status the form operation shows after success, and
					// ReviseUnSubmitOpServise sets it back to B1.
					if(prop != null) {
						bill.set(changeStatusId, "");
						bill.set(changeStatusId, "B2");
					}
					
					// The stored bill is loaded with a field list built from the option variables
					// rather than the mapping used in preparePropertys. It is passed with the
					// edited bill to the log helper, and the helper's result replaces the element
					// that is saved.
					DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(
							bill.getPkValue(), getBillEntityType().getName(), 
							String.join(",", 
									ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
					dataEntities[i] =  ChangeHelper.invokeReviseLogServise(originalBill, bill, "submit");
				}
				
				//保存数据
				SaveServiceHelper.save(dataEntities);
			}
		}catch (Exception e) {
			// Any failure, in the loop or in the save, is logged and surfaces as one generic
			// business exception.
			log.error(e); //异常记录
			throw new KDBizException(ResManager.loadKDString("执行“更正提交”操作异常，请检查相关配置。",
					"ReviseSubmitOpServise_0", "bos-ext-scmc", new Object[0])); //提示语
		}
	}
	
	
}
