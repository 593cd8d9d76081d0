// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.tree;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.permission.api.HasPermOrgResult;

/** Tree helpers (the same as kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils). */
public class TreeUtils {
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, Boolean taxOrgOnly) {
        return kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.queryOrgListHasPermission(result, taxOrgOnly);
    }

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        return kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.getCache(cache, key, type);
    }
}
