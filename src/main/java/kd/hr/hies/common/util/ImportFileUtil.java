/*
 * Copies a file from the attachment file service into a local temp file and later deletes that
 * copy. Callers keep the returned absolute path and pass it back to deleteLocalTempFile.
 */
package kd.hr.hies.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入文件的本地临时副本
 */
public class ImportFileUtil {

    private static final Log LOG = LogFactory.getLog(ImportFileUtil.class);

    /**
     * 从文件服务下载到本地临时文件，返回其绝对路径
     */
    public static String downloadFile(String fileUrl) throws IOException {
        String name = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        // The suffix comes from the last path segment only, e.g. ".../data.xlsx" gives ".xlsx",
        // and a name without a dot gives ".tmp".
        String suffix = name.lastIndexOf('.') < 0 ? ".tmp" : name.substring(name.lastIndexOf('.'));
        Path local = Files.createTempFile("hies_import_", suffix);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            // The stream is closed by try-with-resources even when the copy fails; the temp file
            // already created then remains on disk.
            Files.copy(in, local, StandardCopyOption.REPLACE_EXISTING);
        }
        LOG.info("ImportFileUtil_downloadFile,url:{},localPath:{}", fileUrl, local);
        return local.toAbsolutePath().toString();
    }

    /**
     * 删除本地临时文件，路径为空或文件不存在时不处理
     */
    public static void deleteLocalTempFile(String localPath) {
        if (localPath == null || localPath.isEmpty()) {
            return;
        }
        File file = new File(localPath);
        // A failed delete is only logged, never thrown.
        if (file.exists() && !file.delete()) {
            LOG.warn("ImportFileUtil_deleteLocalTempFile_failed,localPath:{}", localPath);
        }
    }
}
