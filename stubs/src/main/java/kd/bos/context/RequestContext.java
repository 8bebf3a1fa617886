package kd.bos.context;

/**
 * Stand-in for the platform's request context: tenant, account, org and current user, set by
 * whoever plays the host (the example, the tests).
 */
public class RequestContext {

    private static RequestContext current;

    private final String tenantId;

    private final String accountId;

    private final long orgId;

    private final long currUserId;

    public RequestContext(String tenantId, String accountId, long orgId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.orgId = orgId;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext requestContext) {
        current = requestContext;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
