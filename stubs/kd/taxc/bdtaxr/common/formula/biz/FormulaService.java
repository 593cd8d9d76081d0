// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.formula.biz;

import kd.bos.form.IPageCache;

/** Formula work of a declaration page: pending formula edits are kept in the page cache. */
public class FormulaService {
    /** The page cache key of the pending formula edits. */
    public static final String PENDING = "bdtaxr_formula_pending";

    /** Discards the pending formula edits of the page. */
    public static void cancel(IPageCache pageCache) {
        pageCache.remove(PENDING);
    }
}
