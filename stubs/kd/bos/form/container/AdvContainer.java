// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.container;

/** A collapsible panel. Host-side: {@link #isCollapse()} reads what plug-ins set. */
public class AdvContainer extends Container {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
