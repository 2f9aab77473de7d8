// Stand-in for the host platform.
package kd.bos.entity.cache;

public class RedisModelCache {
}
