// Stand-in for the platform's upload listener of an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
