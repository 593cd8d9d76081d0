// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity;

/** The type of a main entity (also used for entry types {@code <entity>.<entry>}). */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
