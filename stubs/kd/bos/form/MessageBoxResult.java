// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

/** The button the user answered a confirm box with; the value keys custom button names. */
public enum MessageBoxResult {
    Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
