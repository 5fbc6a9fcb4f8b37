// Stand-in for the host platform: the stored path of an attachment, from tenant, account, app and name.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + fileName;
    }
}
