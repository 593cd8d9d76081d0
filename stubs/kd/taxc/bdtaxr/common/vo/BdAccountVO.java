// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.vo;

/** A general-ledger account of an org, as kept by the ledger fetch helpers (no member is read here). */
public class BdAccountVO {
}
