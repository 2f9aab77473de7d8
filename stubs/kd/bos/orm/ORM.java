// Stand-in for the host platform.
package kd.bos.orm;

public class ORM {
}
