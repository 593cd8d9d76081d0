// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

/** The channel to the client of a view (a service of the view). */
public interface IClientViewProxy {
}
