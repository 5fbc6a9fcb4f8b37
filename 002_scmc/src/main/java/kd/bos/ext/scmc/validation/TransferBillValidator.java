package kd.bos.ext.scmc.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 调拨单删除校验,把待删除的调拨单id传给业务规则
 *
 */
public class TransferBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A "billIds" supplied by the caller is kept as it is.
        if (getOption().getVariables().containsKey("billIds")) {
            return;
        }
        List<Object> billIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billIds.add(dataEntity.getDataEntity().getPkValue());
        }
        // DeleteTransferBillOpAction reads it as a JSON array
        getOption().setVariableValue("billIds", SerializationUtils.toJsonString(billIds));
    }

}
