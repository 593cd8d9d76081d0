// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq;

/** Events of declaration messages. */
public enum DeclareMQEvent {
    CANCELAPPLY
}
