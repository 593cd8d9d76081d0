// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

/** A tip shown at a field (showFieldTip); a successful tip clears the field's tip. */
public class FieldTip {
    public enum FieldTipsLevel {
        Info
    }

    public enum FieldTipsTypes {
        others
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tipMessage;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tipMessage) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tipMessage = tipMessage;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + (success ? "" : tipMessage) + " (" + level + ", " + type + ")";
    }
}
