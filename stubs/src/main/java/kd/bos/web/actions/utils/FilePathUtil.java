// Stand-in for the platform's file path helper: a stored file's path as the file service keeps it.
package kd.bos.web.actions.utils;

public class FilePathUtil {
    public static String dealPath(String path, String type) {
        return path;
    }
}
