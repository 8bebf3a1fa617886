package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's temp file cache: keeps the bytes in memory under the url it
 * returns. The timeout is not enforced.
 */
public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        String url = "tempfile/download.do?id=" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        files.put(url, out.toByteArray());
        return url;
    }

    /**
     * Gives the same relative url as saveAsUrl in this stub, unlike the platform, whose full url
     * also carries the server address.
     */
    public String saveAsFullUrl(String name, InputStream in, int timeout) throws IOException {
        return saveAsUrl(name, in, timeout);
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("临时文件不存在：" + url);
        }
        return new ByteArrayInputStream(bytes);
    }
}
