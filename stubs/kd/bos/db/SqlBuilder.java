// Stand-in for the host platform.
package kd.bos.db;

public class SqlBuilder {
}
