// Stand-in for the host platform: app descriptors; in the stand-in an app's number is also its id.
package kd.bos.entity;

public final class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumberOrId) {
        return new AppInfo(appNumberOrId);
    }
}
