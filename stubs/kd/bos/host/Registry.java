// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Host-side: the module's metadata registry, read once from the resource
 * {@code tcret-registry.properties} (UTF-8 java Properties).
 * Members: {@link #get(String)} value or null, {@link #list(String)} the comma list (empty if none).
 * Keys read by the data layer: {@code entity.<e>.props} (names, optionally {@code name:kind}
 * with kind one of text/decimal/date/long/int/boolean/combo/basedata/entry),
 * {@code entity.<e>.refs} ({@code field:entity,...}), {@code combo.<e>.<field>} ({@code value:caption,...}).
 */
public final class Registry {
    private static final Properties PROPS = load();

    private Registry() {
    }

    private static Properties load() {
        Properties p = new Properties();
        InputStream in = Registry.class.getClassLoader().getResourceAsStream("tcret-registry.properties");
        if (in != null) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read tcret-registry.properties", e);
            }
        }
        return p;
    }

    public static String get(String key) {
        String v = PROPS.getProperty(key);
        return v == null ? null : v.trim();
    }

    public static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = get(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }
}
