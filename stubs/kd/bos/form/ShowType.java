// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

/** Where a shown form opens. */
public enum ShowType {
    Modal, MainNewTabPage, InCurrentForm, InContainer
}
