// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.threadpools;

/**
 * A unit of work split into parts: {@link #getValue()} gives the parts, {@link #executor} works one
 * part and returns its result. Run by {@link ThreadPoolsService}.
 */
public abstract class Task<V> {
    public abstract java.util.List<V> getValue();

    public abstract V executor(V part);
}
