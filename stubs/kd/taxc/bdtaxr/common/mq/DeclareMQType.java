// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq;

/** Kinds of declaration messages. */
public enum DeclareMQType {
    DECLARE, PAY
}
