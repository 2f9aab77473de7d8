// Stand-in for the host platform.
package kd.bos.multilang;

public class MultiLangEnumBridge {
}
