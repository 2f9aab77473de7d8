// Stand-in for the host platform.
package kd.bos.ext.fi.thread;

public class TaskType {
}
