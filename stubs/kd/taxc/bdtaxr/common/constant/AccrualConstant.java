// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.constant;

/** Accrual constants: ids of the China tax system and tax area group base data records. */
public class AccrualConstant {
    public static final Long TAXSYSTEM_CHINA = 1L;
    public static final Long TAXAREAGROUP_CHINA = 1L;
}
