// Stand-in for the platform's temporary file cache: a file kept under a temporary download url.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    private int count;

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String path = "/tempfile/" + ++count + "/" + name;
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
        return "tempfile/download.do?path=" + path;
    }
}
