// Stand-in for the host platform: the signed-in user, tenant and account of the current request.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String tenantCode = "demo";
    private String accountId = "100001";
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
