// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * A check run by an operation before it touches the store. The operation sets the data entities
 * and the operation key, calls {@link #validate()} and reads {@link #getErrorInfos()}: any Error or
 * FatalError stops the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.FatalError);
    }

    /** The messages added by the last validate() calls. */
    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errorInfos.add(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(),
                dataEntity.getDataEntityIndex(), 0, getClass().getName(), "", message, level));
    }
}
