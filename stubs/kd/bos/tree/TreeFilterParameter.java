// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters of the tree beside a picker's list (e.g. the item groups shown). */
public class TreeFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }
}
