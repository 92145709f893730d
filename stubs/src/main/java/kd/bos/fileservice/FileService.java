// Stand-in for the host platform: the attachment file service, storing files under ${java.io.tmpdir}/kd-fileservice/.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class FileService {

    private static final String ROOT = "/kd-fileservice/";

    /** Reads the item's stream to the end, stores it and returns its url "/kd-fileservice/&lt;uuid&gt;/&lt;fileName&gt;". */
    public String upload(FileItem item) {
        String url = ROOT + UUID.randomUUID() + "/" + new File(item.getFileName()).getName();
        File target = file(url);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(item.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File file(String url) {
        if (!url.startsWith(ROOT) || url.contains("..")) {
            throw new IllegalArgumentException("not a file service url: " + url);
        }
        return new File(System.getProperty("java.io.tmpdir"), url);
    }
}
