// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.onekeygenerate;

/** An engine of the one-key generation: clears its earlier results, then computes anew. */
public interface IEngine<T> {
    void deleteData(T model);

    void runEngine(T model);
}
