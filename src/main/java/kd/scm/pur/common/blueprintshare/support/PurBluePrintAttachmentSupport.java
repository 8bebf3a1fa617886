/*
 * Turns a drawing stream into a form attachment in stages: getFileInputStreamFormLocal supplies a
 * stream, saveInputStreamToTempFile writes it to a local temp file and returns its file: URL, and
 * saveUrlFile2AttachmentAndBind reads that URL into the temp file cache, moves it to the file
 * service and binds it to a document. PurBluePrintBizHelper calls them in that order.
 */
package kd.scm.pur.common.blueprintshare.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.FileNameUtils;

public class PurBluePrintAttachmentSupport {

    private static final Log log = LogFactory.getLog(PurBluePrintAttachmentSupport.class);

    /**
     * 保存文件到附件
     * @param fileUrl 文件地址
     * @param fileName 文件名称
     * @param fileSize 文件大小
     * @param attachKey 业务实体附件区域标识
     * @throws Exception 反馈异常信息
     */
    public void saveUrlFile2AttachmentAndBind(String entity, Object pk, String fileUrl, String fileName, String fileSize, String attachKey) throws Exception {
        List<Map<String, Object>> attachments = new ArrayList<>();

        Map<String, Object> attachItem = new HashMap<String, Object>();
        attachItem.put("name", fileName);
        InputStream inputStream = null;
        URLConnection conn = null;
        String tempUrl = null;
        try {
            URL url = new URL(fileUrl);
            conn = url.openConnection();
            // HTTP sources get a 3-second connect timeout and a browser User-Agent; other schemes,
            // such as the file: URL from saveInputStreamToTempFile, are read through openStream.
            if (conn instanceof HttpURLConnection) {
                conn.setConnectTimeout(3000);
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                inputStream = conn.getInputStream();
            } else {
                inputStream = url.openStream();
            }
            attachItem.put("size", fileSize);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // HTTP sources are stored with saveAsFullUrl, others with saveAsUrl; the returned temp
            // URL is what every later step reads.
            if (conn instanceof HttpURLConnection) {
                tempUrl = cache.saveAsFullUrl(fileName, inputStream, 600);
            } else {
                tempUrl = cache.saveAsUrl(fileName, inputStream, 600);
            }
        }
        finally{
            try {
                if(inputStream != null)
                {
                    inputStream.close();
                }
            } catch (IOException e) {
                // Close failures are only logged, while errors from opening or caching still
                // propagate, since there is no catch.
                log.error("文件流关闭失败" + e.getMessage());
            }
        }
        log.info("将文件流存入临时文件缓存成功。");
        attachItem.put("lastModified", System.currentTimeMillis());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        String appId = dataEntityType.getAppId();
        // This URL is the one stored on the attachment item below.
        String actUrl = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, entity, pk, fileName);
        log.info("附件上传文件服务器成功。");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(tempUrl);
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // With the dashes removed the UUID is 32 hex characters, which keeps each upload path
        // distinct.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, fileName);
        FileItem fileItem = new FileItem(fileName, pathParam, in);
        try {
            // Reads the temp cache a second time and uploads those bytes under the generated path.
            service.upload(fileItem);
        } finally {
            // 上传完成，关闭临时文件缓存的输入流
            in.close();
        }
        attachItem.put("url", actUrl);
        attachments.add(attachItem);
        // Binds a single item holding name, size, lastModified and url to record pk in the
        // attachKey panel.
        AttachmentServiceHelper.upload(entity, pk, attachKey, attachments);
        log.info("单据绑定附件成功。");

    }

    /**
     * 保存文件附件输入流到临时文件
     * @param inputStream 文件输入流。
     * @param fileName 文件名称
     * @return 临时文件路径
     */
    public String saveInputStreamToTempFile(InputStream inputStream, String fileName) throws Exception {
        // fileName becomes the temp-file prefix, so it must be at least three characters or
        // createTempFile throws; the null suffix gives ".tmp".
        File tempFile = File.createTempFile(fileName, null);
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies in 1024-byte chunks until end of stream; the input stream is left open for
            // the caller to close.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }

        }
        return tempFile.toURI().toURL().toString();
    }

    /**
     * 模拟图纸的获取
     * @param id 图纸id
     * @return 文件输入流
     * @throws Exception 异常
     */
    public InputStream getFileInputStreamFormLocal(String id) throws Exception {
        // Each call creates a new temporary directory, writes fixed text to test_file.txt inside
        // it using the default charset, and opens a stream on it that the caller must close.
        Path tempDir = Files.createTempDirectory("test_files");
        Path tempFile = Paths.get(tempDir.toString(), "test_file.txt");
        String fileContent = "This is a test file";
        Files.write(tempFile, fileContent.getBytes());
        return Files.newInputStream(tempFile);
    }

}
