// Stand-in for the host platform: a validator of an operation; its errors fail the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public void init(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /**
     * Keeps only the text, ignoring bill and level, unlike the platform, which records each
     * message per bill and level.
     */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
