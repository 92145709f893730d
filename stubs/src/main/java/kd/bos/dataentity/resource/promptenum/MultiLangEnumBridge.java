// Stand-in for the host platform: a localizable message, resolved when it is read.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String defaultText;
    private final String resourceId;
    private final String projectId;

    public MultiLangEnumBridge(String defaultText, String resourceId, String projectId) {
        this.defaultText = defaultText;
        this.resourceId = resourceId;
        this.projectId = projectId;
    }

    /** The text in the current language. */
    @Override
    public String toString() {
        return ResManager.loadKDString(defaultText, resourceId, projectId);
    }
}
