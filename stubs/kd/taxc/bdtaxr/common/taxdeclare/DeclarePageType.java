// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare;

/** The pages (steps) of the declaration wizard and the form each one shows. */
public enum DeclarePageType {
    PBT_PAGE1("tcret_pbt_declareitem"),
    PBT_PAGE2("tcret_pbt_declare");

    private final String entity;

    DeclarePageType(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
