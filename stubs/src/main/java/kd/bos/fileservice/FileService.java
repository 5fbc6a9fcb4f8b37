// Stand-in for the host platform: a file service over a local folder: upload stores, download copies out.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.extension.FileServiceExt;

public class FileService {
    private final File root;

    public FileService(File root) {
        this.root = root;
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt(root);
    }

    // returns the stored path, relative to the service's folder
    public String upload(FileItem item) {
        File file = new File(root, item.getPath());
        for (int i = 1; file.exists() && item.isCreateNewFileWhenExists(); i++) {
            file = new File(new File(root, item.getPath()).getParentFile(), i + "_" + item.getFileName());
        }
        try (InputStream in = item.getInputStream()) {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    public void download(String path, OutputStream out, String userAgent) throws IOException {
        Files.copy(new File(getFileServiceExt().getRealPath(path)).toPath(), out);
    }
}
