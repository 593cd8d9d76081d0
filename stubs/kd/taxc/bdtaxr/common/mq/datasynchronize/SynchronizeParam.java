// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq.datasynchronize;

/** A change of declaration data to synchronize: declaration id, template type, org. */
public class SynchronizeParam {
    private final Long sbbid;
    private final String templateType;
    private final Long orgId;

    public SynchronizeParam(Long sbbid, String templateType, Long orgId) {
        this.sbbid = sbbid;
        this.templateType = templateType;
        this.orgId = orgId;
    }

    /** Host-side reads (the module itself only builds the parameter). */
    public Long getSbbid() {
        return sbbid;
    }
}
