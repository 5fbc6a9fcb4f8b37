// Stand-in for the host platform: the attachment and image file services, in folders under "fileservice.root" (default: the temp folder).
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService(new File(root(), "attachment"));
    }

    public static FileService getImageFileService() {
        return new FileService(new File(root(), "image"));
    }

    private static String root() {
        return System.getProperty("fileservice.root", new File(System.getProperty("java.io.tmpdir"), "fileservice").getPath());
    }
}
