// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.events;

import kd.bos.entity.filter.FilterParameter;

/** The search of a list's filter panel was clicked, with the filter it will apply. */
public class FilterContainerSearchClickArgs {
    private final FilterParameter filterParameter;

    public FilterContainerSearchClickArgs(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
