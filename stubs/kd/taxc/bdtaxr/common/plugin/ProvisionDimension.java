// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.plugin;

/** A page whose provision dimensions (accounting org, business dimension) follow a tax category's share plan. */
public interface ProvisionDimension {
    /** The base tax category id whose provision share plan applies. */
    Long getBaseTaxCategory();
}
