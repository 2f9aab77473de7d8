// Stand-in for the host platform.
package kd.bos.form;

/** Buttons a message box offers. */
public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel
}
