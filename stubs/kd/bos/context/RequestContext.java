// Stand-in for the host platform.
package kd.bos.context;

public class RequestContext {
}
