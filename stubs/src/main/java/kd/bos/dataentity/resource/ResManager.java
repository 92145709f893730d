// Stand-in for the host platform: localized texts; there are no translations, so the default text comes back.
package kd.bos.dataentity.resource;

public final class ResManager {

    /** The default text, formatted with the args when some are given. */
    public static String loadKDString(String defaultText, String resourceId, String projectId, Object... args) {
        return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
    }
}
