// Stand-in for the host platform: builds the storage path of an exported file.
package kd.bos.util;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileNameUtils {

    /** tenant/account/app/uniqueName/fileName, leaving out the parts that are null or blank. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String uniqueName, String fileName) {
        return Stream.of(tenantId, accountId, appId, uniqueName, fileName)
                .filter(Objects::nonNull).filter(s -> !s.trim().isEmpty())
                .collect(Collectors.joining("/", "/", ""));
    }
}
