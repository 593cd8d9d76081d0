// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/** Listens to a list creating its data provider; it may supply its own. */
public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
