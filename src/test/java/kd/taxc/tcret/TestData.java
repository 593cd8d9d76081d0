package kd.taxc.tcret;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds records in the stand-in store through the platform API, as the tests' data. */
public final class TestData {

    private TestData() {
    }

    /** A new record of the entity with the given name/value pairs, not saved. */
    public static DynamicObject create(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // values are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A new record of the entity with the given name/value pairs, saved; its id is set. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = create(entity, values);
        // The save assigns the id on obj itself, which is why callers read getLong("id") from the
        // returned object.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** The tax detail form of a declaration, opened with its sbbid in the given status. */
    public static FormView openTaxDetail(String formId, String sbbid, OperationStatus status) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("sbbid", sbbid);
        // The status decides whether the form opens for viewing or editing the declaration.
        p.setStatus(status);
        return FormHost.open(p);
    }
}
