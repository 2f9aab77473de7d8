// Stand-in for the host platform: who is calling (user, organisation, account), read from host.properties.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

    private String userId;
    private String userName;
    private long orgId;
    private String accountId;
    private String tenantId;
    private String client;
    private String loginIP;
    private String clientFullContextPath;
    private String clientUrl;
    private final Audit audit = new Audit();
    private String traceId;
    private String requestId;

    /**
     * User, organisation and account come from host settings here, not from a login session as on
     * the platform.
     */
    private RequestContext() {
        userId = HostSettings.get("host.user.id", "");
        userName = HostSettings.get("host.user.name", "");
        orgId = HostSettings.getLong("host.org.id", 0L);
        accountId = HostSettings.get("host.account.id", "");
        tenantId = HostSettings.get("host.tenant.id", "");
        client = HostSettings.get("client", "web");
        loginIP = HostSettings.get("host.login.ip", "");
        clientFullContextPath = HostSettings.get("host.client.url", "");
        clientUrl = HostSettings.get("host.url", "");
        traceId = UUID.randomUUID().toString().replace("-", "");
        requestId = UUID.randomUUID().toString().replace("-", "");
    }

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /**
     * A new request of the same caller: each request from the client gets its own trace and request
     * id, and starts with an empty thread cache.
     */
    public static RequestContext beginRequest() {
        kd.bos.cache.ThreadCache.clear();
        RequestContext ctx = getOrCreate();
        ctx.traceId = UUID.randomUUID().toString().replace("-", "");
        ctx.requestId = UUID.randomUUID().toString().replace("-", "");
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    /** What is known of the request being served (the service that serves it). */
    public static class Audit {
        private String serviceName = "";

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
    }

    public Audit getAudit() {
        return audit;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }
}
