// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.refactor.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Declaration templates ({@value #ENTITY}: {@code type}, {@code enable}). */
public class TemplateUtils {
    public static final String ENTITY = "bdtaxr_template";

    /** The id of the enabled template of the declaration type, or null when there is none. */
    public static Long getTemplateIdByType(String type) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[]{new QFilter("type", "=", type), new QFilter("enable", "=", "1")});
        return row == null ? null : row.getLong("id");
    }
}
