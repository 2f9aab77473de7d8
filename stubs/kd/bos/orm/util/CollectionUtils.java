// Stand-in for the host platform.
package kd.bos.orm.util;

public class CollectionUtils {
}
