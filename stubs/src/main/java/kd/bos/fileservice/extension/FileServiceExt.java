// Stand-in for the host platform: resolves a stored path of a file service to its local file path.
package kd.bos.fileservice.extension;

import java.io.File;

public class FileServiceExt {
    private final File root;

    public FileServiceExt(File root) {
        this.root = root;
    }

    public String getRealPath(String path) {
        return new File(root, path).getAbsolutePath();
    }
}
