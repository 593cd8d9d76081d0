// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Field roles of a custom data source table (tctb_custom_datasource). */
public class RuleConfigUtils {
    private static final String[] ROLES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /**
     * The role of each flagged field of the table: its entry rows carry fieldname and the flags
     * orgstate (business org field), datastate (date field), yearstate, monthstate. Role to field
     * name; a later flagged row wins.
     */
    public static Map<String, String> get(Long tableId) {
        Map<String, String> roles = new HashMap<>();
        if (tableId == null) {
            return roles;
        }
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource",
                "entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                new QFilter[]{new QFilter("id", "=", tableId)})) {
            for (String role : ROLES) {
                if ("true".equals(row.getString("entryentity." + role)) || "1".equals(row.getString("entryentity." + role))) {
                    roles.put(role, row.getString("entryentity.fieldname"));
                }
            }
        }
        return roles;
    }
}
