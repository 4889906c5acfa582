// Stand-in for the platform's file service: files live under one temporary folder, by their path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import host.Host;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the file under its path and returns the path. */
    public String upload(FileItem item) {
        try {
            Path target = file(item.getPath());
            Files.createDirectories(target.getParent());
            long size = Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            Host.log("file " + item.getPath() + " (" + size + " bytes)");
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where a stored file lies on this machine. */
    public Path file(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }
}
