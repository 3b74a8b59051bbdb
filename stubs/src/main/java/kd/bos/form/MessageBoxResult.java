// Stand-in for the host's message box answer.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
