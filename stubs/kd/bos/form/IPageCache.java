// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

/** The string cache of one page (view). */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
