// Stand-in for the platform: the key of an application's parameters (app, view type, org).
package kd.bos.entity.param;

/**
 * Names the parameters of one application, view type and organization.
 */
public class AppParam {
    private String appId;
    private String viewType;
    private long orgId;

    public AppParam() {
    }

    /**
     * The last id is not used by the stand-in: parameters are kept per app, view type and org.
     */
    public AppParam(String appId, String viewType, long orgId, long unused) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getViewType() { return viewType; }

    public void setViewType(String viewType) { this.viewType = viewType; }

    public long getOrgId() { return orgId; }
}
