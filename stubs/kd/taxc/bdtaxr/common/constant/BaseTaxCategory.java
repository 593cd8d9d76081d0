// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.constant;

/**
 * Ids of the base tax categories (tax type base data). FCS 7, YHS 8 and CZTDSYS 9 are the ids the
 * module itself uses; the others are this replacement's own. AccrualListEnum and TaxableListEnum
 * (kd.taxc.bdtaxr.common.enums) take their ids from here.
 */
public class BaseTaxCategory {
    public static final Long FCS = 7L;
    public static final Long YHS = 8L;
    public static final Long CZTDSYS = 9L;
    public static final Long CCS = 10L;
    public static final Long HBS = 11L;
    public static final Long TDZZS = 12L;
    public static final Long QS = 13L;
    public static final Long SZYS = 14L;
}
