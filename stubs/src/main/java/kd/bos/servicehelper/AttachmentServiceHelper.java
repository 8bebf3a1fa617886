package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;

/**
 * Stand-in for the platform's attachment service: the attachment panels of every document kept
 * in memory, by entity and primary key (compared by value), then by panel key.
 */
public class AttachmentServiceHelper {

    private static final Map<String, Map<String, List<Map<String, Object>>>> PANELS = new ConcurrentHashMap<>();

    /**
     * Copies the temp file's bytes into the attachment file service and returns their path.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String entity, Object pk, String fileName) throws IOException {
        RequestContext requestContext = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                appId + "/" + entity + "/" + pk, fileName);
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    /**
     * Adds the rows to the document's attachment panel.
     */
    public static void upload(String entity, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        PANELS.computeIfAbsent(entity + "/" + pk, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(attachKey, key -> Collections.synchronizedList(new ArrayList<>()))
                .addAll(attachments);
    }

    /**
     * Drops every attachment of those documents.
     */
    public static void batchRemove(String entity, List<Object> pks) {
        for (Object pk : pks) {
            PANELS.remove(entity + "/" + pk);
        }
    }

    /**
     * The rows bound to the document's panel, for the host to read.
     */
    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String attachKey) {
        Map<String, List<Map<String, Object>>> panels = PANELS.get(entity + "/" + pk);
        List<Map<String, Object>> rows = panels == null ? null : panels.get(attachKey);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }
}
