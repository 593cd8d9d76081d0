// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.enums;

/** Multi-table templates and the entity (model) that holds their bills. */
public enum MultiTableEnum {
    TSD001("tcret_yhs_acccrual");

    private final String model;

    MultiTableEnum(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
