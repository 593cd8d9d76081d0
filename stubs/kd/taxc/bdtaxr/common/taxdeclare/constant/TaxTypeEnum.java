// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.constant;

/** The apps that declare taxes and the declaration templates of each. */
public enum TaxTypeEnum {
    TCRET("tcret", new String[]{"ccxws", "latwp", "latyj", "latqs"});

    private final String appId;
    private final String[] templates;

    TaxTypeEnum(String appId, String[] templates) {
        this.appId = appId;
        this.templates = templates;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getTemplates() {
        return templates.clone();
    }
}
