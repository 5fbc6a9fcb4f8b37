// Stand-in for the host platform: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
