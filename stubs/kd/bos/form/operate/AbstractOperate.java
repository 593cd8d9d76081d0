// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.operate;

/** An operation as a form invokes it: its key and the entity it works on. */
public class AbstractOperate {
    private String operateKey;
    private String entityId;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
