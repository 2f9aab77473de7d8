// Stand-in for the host platform.
package kd.bos.ai.util;

public class AIPlatformUtil {
}
