// Stand-in for the host's message kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
