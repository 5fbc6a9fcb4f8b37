/*
 * Back-end service that withdraws a revise submit: it sets each bill's status field back to B1,
 * calls the revise log helper with action "unsubmit", and saves. preparePropertys both loads the
 * change fields and copies the mapping into the option variables. That lets executeOperate read
 * changestatus from the options without a form operation having set it. ReviseUnSubmitValidator is
 * added on every call.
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
import kd.bos.ext.scmc.changemodel.validator.ReviseUnSubmitValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更正撤销实现类
 * 重写EntityOperateService的preparePropertys、addDefaultValidator、executeOperate，实现额外需要加载的属性字段、操作校验，
 * 以及单据更正标记及值的更新
 * 校验更正状态、更新更正状态、更新更正日志信息
 */
public class ReviseUnSubmitOpServise extends EntityOperateService {
	private static final Log log = LogFactory.getLog(ReviseUnSubmitOpServise.class);
	
	/**
	 * 加载字段，除字段属性外上预加载变更属性字段
	 */
	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		super.preparePropertys(fieldKeys);
        //将变更字段映射写入操作参数
        Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(billEntityType.getName());
        if (fieldMapping != null && fieldMapping.size() > 0) {
            // This is what supplies changestatus to executeOperate. With a null or empty mapping,
            // no variables are set and no extra fields are loaded.
            fieldMapping.forEach((k, v) -> getOption().setVariableValue(k, v));
            //预加载变更相关字段
            fieldKeys.addAll(ChangeHelper.getPreparePropertys(fieldMapping, getBillEntityType()));
        }
	}
	
	@Override
	protected void addDefaultValidator(List<AbstractValidator> validatorList) {
		super.addDefaultValidator(validatorList);
		//添加更正状态校验器
		validatorList.add(new ReviseUnSubmitValidator());
	}

	/**
	 * 执行操作
	 * 更新变更状态、变更日志信息
	 */
	protected void executeOperate(DynamicObject[] dataEntities) {
		try {
			if (dataEntities != null) {
				Map<String, String> variables = getOption().getVariables();
				String changeStatusId = "";
				
				if (variables.containsKey("changestatus")) {
					changeStatusId = getOption().getVariableValue("changestatus");
				}
				
				for (DynamicObject bill : dataEntities) {
					DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
					DynamicProperty prop = dynamicObjectType.getProperty(changeStatusId);
					// B1 is the status ReviseSubmitOp accepts for a submit without a new revise,
					// so a withdrawn bill can be submitted again.
					if(prop != null) {
						bill.set(changeStatusId, "B1"); //变更状态置为 B1
					}
					ChangeHelper.invokeReviseLogServise(bill, bill, "unsubmit");
				}
				
				//保存数据
				SaveServiceHelper.save(dataEntities);
			}
		}catch (Exception e) {
			// A failure inside the loop stops the call before the save, so no bill in the batch is
			// saved with B1; the cause is only logged.
			log.error(e); //异常记录
			throw new KDBizException(ResManager.loadKDString("执行“更正撤销”操作异常，请检查相关配置。",
					"ReviseUnSubmitOpServise_0", "bos-ext-scmc", new Object[0])); //提示语
		}
	}
	
}
