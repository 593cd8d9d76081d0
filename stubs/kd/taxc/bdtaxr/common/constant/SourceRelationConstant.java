// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.constant;

/** Entity of the declaration-to-tax-source mapping (fields sbbid, taxtype, taxsourceid). */
public class SourceRelationConstant {
    public static final String BDTAXR_SOURCE_MAPPING = "bdtaxr_source_mapping";
}
