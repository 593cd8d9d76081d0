// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list of filters (all must pass), e.g. the query filter of a list or a filter panel search. */
public class FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
