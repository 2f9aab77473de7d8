// Stand-in for the host platform.
package kd.bos.permission.api;

public class HasPermOrgResult {
}
