// Stand-in for the host platform.
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {
}
