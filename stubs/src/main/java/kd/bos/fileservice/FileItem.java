package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Stand-in for the platform's file item: the path in the file service and the content; the
 * name is not kept.
 */
public class FileItem {

    private final String path;

    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
