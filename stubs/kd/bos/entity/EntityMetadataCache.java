// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared type per entity number (and per entry, {@code <entity>.<entry>}). A new type declares
 * the properties of the registry key {@code entity.<name>.props} ({@code name} or {@code name:kind}).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, n -> {
            MainEntityType t = new MainEntityType(n);
            String props = kd.bos.host.Registry.get("entity." + n + ".props");
            if (props != null) {
                for (String p : props.split(",")) {
                    String[] nameAndKind = p.trim().split(":");
                    if (!nameAndKind[0].trim().isEmpty()) {
                        t.declare(nameAndKind[0].trim(), nameAndKind.length > 1 ? nameAndKind[1].trim() : null);
                    }
                }
            }
            return t;
        });
    }
}
