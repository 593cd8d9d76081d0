// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds show parameters. */
public class ShowFormHelper {
    /** A list of the entity {@code formId}: a picker (form bos_listf7, modal) when lookUp, else form bos_list. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        if (isLookUp) {
            p.getOpenStyle().setShowType(ShowType.Modal);
        }
        return p;
    }

    /** As above; the F7 list type (tree or plain list) makes no difference here. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7ListType) {
        return createShowListForm(formId, isLookUp);
    }
}
