// Stand-in for the host platform: the path resolver of the image file service.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExtFactory {
    public static FileServiceExt getImageFileServiceExt() {
        return FileServiceFactory.getImageFileService().getFileServiceExt();
    }
}
