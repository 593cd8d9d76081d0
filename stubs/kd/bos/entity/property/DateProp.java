// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.property;

import java.util.Date;

/** A date field. */
public class DateProp extends FieldProp {
    public DateProp(String name) {
        super(name, Date.class);
    }
}
