// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The declaration records (tcvat_nsrxx). */
public class YbnsrService {
    /** The declaration with the id, or null when the id is blank or not stored. */
    public static DynamicObject queryYbnsr(String sbbid) {
        if (sbbid == null || sbbid.trim().isEmpty()) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("tcvat_nsrxx", "id",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(sbbid.trim()))});
        return rows.length == 0 ? null : rows[0];
    }
}
