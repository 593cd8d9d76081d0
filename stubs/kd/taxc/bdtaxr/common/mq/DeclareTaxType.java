// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Tax types of declaration messages with their base tax category ids. */
public enum DeclareTaxType {
    YHS(BaseTaxCategory.YHS),
    HBS(BaseTaxCategory.HBS),
    TDZZS(BaseTaxCategory.TDZZS),
    FCS(BaseTaxCategory.FCS);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
