package kd.bos.util;

/**
 * Stand-in for the platform's file name helper: the path of an attachment in the file service.
 */
public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + uid + "/" + fileName;
    }
}
