// Stand-in for the host platform.
package kd.bos.entity.api;

public class ApiResult {
}
