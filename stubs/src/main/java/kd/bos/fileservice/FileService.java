package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's file service: keeps each uploaded file's bytes in memory by path.
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem fileItem) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        try (InputStream in = fileItem.getInputStream()) {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        files.put(fileItem.getPath(), out.toByteArray());
        return fileItem.getPath();
    }
}
