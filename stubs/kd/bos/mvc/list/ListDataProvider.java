// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.orm.query.QFilter;

/**
 * Gives a list its rows: by default the records of the list's entity in the store that pass all
 * the list's filters (set by the list through {@link #setQuery}), in store order, page by page.
 */
public class ListDataProvider {
    private String entity;
    private List<QFilter> filters = new ArrayList<>();

    public void setQuery(String entity, List<QFilter> filters) {
        this.entity = entity;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        int seen = 0;
        for (DynamicObject o : MemStore.all(entity)) {
            boolean pass = true;
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    pass = false;
                    break;
                }
            }
            if (pass && seen++ >= start && out.size() < limit) {
                out.add(o);
            }
        }
        return out;
    }
}
