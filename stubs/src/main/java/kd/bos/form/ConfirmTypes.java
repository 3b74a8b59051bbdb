// Stand-in for the host's confirm box kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Fail
}
