// Stand-in for the host platform.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {
}
