// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.context;

/**
 * The current request's context: who is working and in which org. There is one context for the
 * JVM. Host side: {@link #setCurrUserId(long)} and {@link #setOrgId(long)} set the plain values
 * (defaults: user 1, org 0 = none chosen).
 */
public class RequestContext {

    /**
     * All threads share this one context; the platform keeps one per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;
    private long orgId = 0L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    /** Host side. */
    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    /** Host side. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
