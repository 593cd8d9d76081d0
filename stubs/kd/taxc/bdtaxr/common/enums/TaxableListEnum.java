// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Tax types of the taxable list with their base tax category ids. */
public enum TaxableListEnum {
    YHS(BaseTaxCategory.YHS),
    FCS(BaseTaxCategory.FCS),
    CZTDSYS(BaseTaxCategory.CZTDSYS),
    TDZZS(BaseTaxCategory.TDZZS),
    QS(BaseTaxCategory.QS),
    HBS(BaseTaxCategory.HBS),
    CCS(BaseTaxCategory.CCS);

    private final Long baseTaxId;

    TaxableListEnum(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
