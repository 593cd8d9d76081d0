// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

/**
 * Bill parameters from the store: the {@code bos_billparameter} record whose {@code formid} is the
 * form, its fields being the parameters (e.g. {@code submitandaudit}). No record: null.
 */
public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        for (DynamicObject p : MemStore.rows("bos_billparameter")) {
            if (formId.equals(p.getString("formid"))) {
                return MemStore.load("bos_billparameter", p.getPkValue());
            }
        }
        return null;
    }
}
