// Stand-in for the host platform.
package kd.bos.logging;

public class Log {
}
