// Stand-in for the host platform: the permission settings of an entity (publishing apps, data dimension field).
package kd.bos.metadata.perm;

public class PermissionDimension {

    private final String publishApps;
    private final String dataDimensionField;

    public PermissionDimension(String publishApps, String dataDimensionField) {
        this.publishApps = publishApps;
        this.dataDimensionField = dataDimensionField;
    }

    /** A JSON-array-like list of app ids, e.g. ["app1","app2"]. */
    public String getPublishApps() {
        return publishApps;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }
}
