// Stand-in for the platform's message box answers (the confirming button answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
