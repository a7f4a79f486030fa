// Stand-in for the platform: application metadata read from the metadata files.
package kd.bos.entity;

import kd.bos.orm.impl.Metadata;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(Metadata.get().appId(appNumber));
    }
}
