// Stand-in for the host platform: reads a JDBC result set into a value.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
