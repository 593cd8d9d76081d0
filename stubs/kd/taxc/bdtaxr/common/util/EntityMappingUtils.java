// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import kd.bos.bill.OperationStatus;

/**
 * The entity a declaration's data lives in by status: while it is edited (ADDNEW, EDIT) the
 * temporary twin {@code <entity>_tp}; otherwise (VIEW) the entity itself.
 */
public class EntityMappingUtils {
    public static String getEntityName(OperationStatus status, String entity) {
        return status == OperationStatus.EDIT || status == OperationStatus.ADDNEW ? entity + "_tp" : entity;
    }

    /** The same by the status's name ("edit", "addnew", "view", any case); another text reads as VIEW. */
    public static String getEntityName(String status, String entity) {
        boolean editing = "edit".equalsIgnoreCase(status) || "addnew".equalsIgnoreCase(status);
        return getEntityName(editing ? OperationStatus.EDIT : OperationStatus.VIEW, entity);
    }
}
