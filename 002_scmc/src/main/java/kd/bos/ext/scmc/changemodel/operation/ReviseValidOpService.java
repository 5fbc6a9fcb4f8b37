/*
 * Server side of the revise-valid operation, built on the write-back service so source-bill
 * tracking runs first. It loads the mapped change fields and adds the configured and fixed revise
 * validators. For each bill it then sets the change status to C, bumps the version, and stamps the
 * changer and change date. It hands the stored and the revised bill to the revise log helper and
 * saves the results. The option variables changestatus, version, changer and changedate give the
 * real field names.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeHelper;
import kd.bos.ext.scmc.changemodel.validator.ReviseVaildValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ReviseValidOpService extends WriteBackOpServise {


    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // The mapping is copied into option variables here too, since executeOperate reads field
        // names from them, and its fields are added to the loaded properties so they are present
        // on the bills.
        Map<String,String> fieldMapping = ChangeHelper.getCusParaMapping(billEntityType.getName());
        if(fieldMapping != null && fieldMapping.size() > 0) {
            fieldMapping.forEach((k, v) -> {
                this.getOption().setVariableValue(k, v);
            });
            fieldKeys.addAll(ChangeHelper.getPreparePropertys(fieldMapping,getBillEntityType()));
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> e) {
        super.addDefaultValidator(e);
        // Configured validators for this entity and operation key are added when present;
        // ReviseVaildValidator is always appended after them.
        List<AbstractValidator> validators = ChangeHelper.getReviseValidations(this.billEntityType.getName(),this.operationKey);
        if(validators!=null){
            e.addAll(validators);
        }
        e.add(new ReviseVaildValidator());
    }
    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        // Runs the base step, which performs the tracker's in-transaction save, before any bill is
        // changed here.
        super.executeOperate(dynamicObjects);
        // 原始单据，重置单据变更状态为”已更正“,版本号+1
        if(dynamicObjects!=null){

            String changeStatusId="";
            String versionId="";
            String changerId="";
            String changeDateId="";
            // A field name stays empty when its variable is absent; the property lookups below
            // skip any name the bill type does not define.
            Map<String,String> variables = getOption().getVariables();
            if(variables.containsKey("changestatus")){
                changeStatusId = getOption().getVariableValue("changestatus");
            }
            if(variables.containsKey("version")){
                versionId = getOption().getVariableValue("version");
            }
            if(variables.containsKey("changer")){
                changerId = getOption().getVariableValue("changer");
            }
            if(variables.containsKey("changedate")){
                changeDateId = getOption().getVariableValue("changedate");
            }
            for(int i =0;i<dynamicObjects.length;i++){
                DynamicObject bill = dynamicObjects[i];
                DynamicProperty prop = bill.getDynamicObjectType().getProperty(changeStatusId);


                if(prop != null){
                    bill.set(changeStatusId,"C");
                }
                prop = bill.getDynamicObjectType().getProperty(versionId);
                if(prop!=null){
                    String version=  bill.getString(versionId);
                        try {
                            // A blank version becomes 2 and a numeric one is incremented, e.g. "3"
                            // becomes 4; a non-numeric value fails parsing and is reported as a
                            // format error on the version field.
                            if(StringUtils.isBlank(version)){
                                bill.set(versionId,2);
                            }
                            else {
                                int v=Integer.parseInt(version);
                                bill.set(versionId,++v);
                            }

                        } catch (Exception e) {
                            throw new KDBizException(ResManager.loadKDString("“版本号”字段格式不正确，请修改。","ReviseValidOpService_1","bos-ext-scmc",new Object[0]));
                        }
                }
                prop = bill.getDynamicObjectType().getProperty(changerId);
                if(prop != null){
                    // The changer is the current user, loaded from cache as a bos_user object.
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                    bill.set(changerId,user);
                }
                prop = bill.getDynamicObjectType().getProperty(changeDateId);
                if(prop != null){
                    bill.set(changeDateId, TimeServiceHelper.now());
                }
                // Reloads the stored copy of the bill by its key with only the mapped properties,
                // so the helper can compare the stored values with the revised ones; the helper's
                // result replaces the array element and is what gets saved.
                DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),getBillEntityType().getName(),String.join(",",ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
                dynamicObjects[i] = ChangeHelper.invokeReviseLogServise(originalBill,bill,"valid");
            }

        }
        // Saves the whole array after the loop, so every bill is written with the helper's
        // results.
        SaveServiceHelper.save(dynamicObjects);
    }


}
