// Stand-in for the host platform.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
}
