// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

/**
 * Org structure answered from the store's {@code bos_org} records: {@code enable} ("1" = enabled),
 * {@code parent} (the parent org, as object or id) and {@code views} (comma list of the org views /
 * duties the org belongs to, e.g. "10,40"; blank = every view).
 */
public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";

    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : MemStore.rows(ORG)) {
            if (inView(org, String.valueOf(viewId)) && (includeDisabled || "1".equals(org.getString("enable")))) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /** The given orgs that have the duty (belong to the view). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> ids = new ArrayList<>();
        for (Long id : orgIds) {
            DynamicObject org = id == null ? null : MemStore.peek(ORG, id);
            if (org != null && inView(org, duty)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** All orgs below the given ones (any depth) in the view, with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        String view = String.valueOf(viewId);
        Set<Long> found = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : MemStore.rows(ORG)) {
                Object parent = org.get("parent.id");
                long id = org.getLong("id");
                if (parent != null && level.contains(Long.valueOf(parent.toString())) && inView(org, view)
                        && !orgIds.contains(id) && found.add(id)) {
                    next.add(id);
                }
            }
            level = next;
        }
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.addAll(orgIds);
        }
        ids.addAll(found);
        return ids;
    }

    private static boolean inView(DynamicObject org, String view) {
        String views = org.getString("views");
        if (views == null || views.trim().isEmpty()) {
            return true;
        }
        for (String v : views.split(",")) {
            if (v.trim().equals(view)) {
                return true;
            }
        }
        return false;
    }
}
