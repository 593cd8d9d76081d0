// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** A multi-language text; the stand-in keeps one value (the current locale's). */
public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
