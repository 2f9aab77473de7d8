// Stand-in for the host platform.
package kd.bos.bill;

/** Where a mobile form slides in. */
public enum MobileFormPosition {
    Default, Bottom, Top, Left, Right, Center
}
