// Stand-in for the platform's file service factory.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {
    private static FileService attachmentFileService;

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            try {
                // Unlike the platform, files go to a local temporary folder.
                attachmentFileService = new FileService(Files.createTempDirectory("attachments"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachmentFileService;
    }
}
