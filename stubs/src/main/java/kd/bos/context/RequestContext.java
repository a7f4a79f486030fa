// Stand-in for the platform: the current request's tenant, account and user.
package kd.bos.context;

/**
 * Reads the request context from system properties (kd.tenant, kd.account, kd.user.id, kd.user.name).
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getAccountId() {
        return System.getProperty("kd.account", "account");
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 1L);
    }

    public String getTenantId() {
        return System.getProperty("kd.tenant", "tenant");
    }

    public String getUserName() {
        return System.getProperty("kd.user.name", "user");
    }
}
