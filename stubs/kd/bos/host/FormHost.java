// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Host-side entry to forms: {@link #open(FormShowParameter)} opens a form the way the platform
 * does (see FormView) and returns its view. A parameter whose parent page id names an open view
 * opens as that view's child (showForm sets it). A ListShowParameter opens in
 * kd.bos.mvc.list.ListView when that class exists.
 */
public final class FormHost {
    private FormHost() {
    }

    public static FormView open(FormShowParameter param) {
        FormView view = new FormView();
        if (param instanceof ListShowParameter) {
            try {
                view = (FormView) Class.forName("kd.bos.mvc.list.ListView").newInstance();
            } catch (ReflectiveOperationException e) {
                view = new FormView();
            }
        }
        view.open(param, FormView.find(param.getParentPageId()));
        return view;
    }
}
