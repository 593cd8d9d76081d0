// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Host-side entry to forms: {@link #open(FormShowParameter)} opens a form the way the platform
 * does (see FormView) and returns its view. A parameter whose parent page id names an open view
 * opens as that view's child (showForm sets it). A ListShowParameter opens in a ListView.
 */
public final class FormHost {
    private FormHost() {
    }

    public static FormView open(FormShowParameter param) {
        FormView view = param instanceof ListShowParameter ? new ListView() : new FormView();
        view.open(param, FormView.find(param.getParentPageId()));
        return view;
    }
}
