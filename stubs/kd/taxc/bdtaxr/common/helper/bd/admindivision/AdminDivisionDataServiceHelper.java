// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.bd.admindivision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Administrative divisions (bd_admindivision: {@code name}, {@code parent}). */
public class AdminDivisionDataServiceHelper {
    /** Division id to the names on its path, from the top (province) down to the division itself. */
    public static TaxResult<Map> getPathNameByIds(List<Long> ids) {
        Map<Long, List<String>> paths = new HashMap<>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && id != 0L && !paths.containsKey(id)) {
                    LinkedList<String> names = new LinkedList<>();
                    Long current = id;
                    while (current != null && current != 0L && names.size() < 32) {
                        DynamicObject row = QueryServiceHelper.queryOne("bd_admindivision", "name,parent",
                                new QFilter[]{new QFilter("id", "=", current)});
                        if (row == null) {
                            break;
                        }
                        names.addFirst(row.getString("name"));
                        current = row.getLong("parent");
                    }
                    if (!names.isEmpty()) {
                        paths.put(id, new ArrayList<>(names));
                    }
                }
            }
        }
        return TaxResult.ok((Map) paths);
    }
}
