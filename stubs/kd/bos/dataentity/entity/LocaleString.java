// Stand-in for the host platform.
package kd.bos.dataentity.entity;

public class LocaleString {
}
