// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * The editor of a field; its key is the field key. Keeps the must-input flag that plug-ins set.
 * Host-side: {@link #isMustInput()}.
 */
public class FieldEdit extends Control {
    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
