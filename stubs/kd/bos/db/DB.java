// Stand-in for the host platform: raw SQL, handed on to the embedded H2 database whose tables er-schema.sql creates.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.context.HostSettings;
import kd.bos.data.MemoryStore;
import kd.bos.data.StoreTables;
import kd.bos.db.tx.TX;

public class DB {

    private static boolean schemaReady;
    private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<Connection>();

    static {
        TX.register(new TX.Participant() {
            @Override
            public void begin() {
                try {
                    Connection c = open();
                    c.setAutoCommit(false);
                    TX_CONNECTION.set(c);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void commit() {
                finish(true);
            }

            @Override
            public void rollback() {
                finish(false);
            }

            private void finish(boolean commit) {
                Connection c = TX_CONNECTION.get();
                TX_CONNECTION.remove();
                if (c == null) {
                    return;
                }
                try {
                    if (commit) {
                        c.commit();
                    } else {
                        c.rollback();
                    }
                    c.close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static synchronized Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(
                HostSettings.get("db.url", "jdbc:h2:mem:er;MODE=MySQL;DB_CLOSE_DELAY=-1"),
                HostSettings.get("db.user", "sa"), HostSettings.get("db.password", ""));
        if (!schemaReady) {
            createSchema(c);
            schemaReady = true;
        }
        return c;
    }

    private static void createSchema(Connection c) throws SQLException {
        InputStream in = DB.class.getClassLoader().getResourceAsStream("er-schema.sql");
        if (in == null) {
            return;
        }
        String text;
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            s.useDelimiter("\\A");
            text = s.hasNext() ? s.next() : "";
        }
        try {
            in.close();
        } catch (IOException e) {
            // already read
        }
        StringBuilder sql = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        try (Statement st = c.createStatement()) {
            for (String stmt : sql.toString().split(";")) {
                if (!stmt.trim().isEmpty()) {
                    st.execute(stmt);
                }
            }
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T withConnection(Work<T> work) {
        Connection tx = TX_CONNECTION.get();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The statement as H2 takes it: one statement, without a closing semicolon. */
    private static String statement(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(statement(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, final String sql, final Object[] params, final ResultSetHandler<T> handler) {
        return withConnection(new Work<T>() {
            @Override
            public T run(Connection c) throws Exception {
                try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Runs an update; answers whether it changed any row. */
    public static boolean execute(DBRoute route, final String sql, final Object[] params) {
        return update(route, sql, params) > 0;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int update(DBRoute route, final String sql, final Object[] params) {
        int n = withConnection(new Work<Integer>() {
            @Override
            public Integer run(Connection c) throws Exception {
                try (PreparedStatement ps = prepare(c, sql, params)) {
                    return ps.executeUpdate();
                }
            }
        });
        StoreTables.ran(sql);
        return n;
    }

    public static int[] executeBatch(DBRoute route, final String sql, final List<Object[]> paramsList) {
        int[] done = withConnection(new Work<int[]>() {
            @Override
            public int[] run(Connection c) throws Exception {
                int[] counts = new int[paramsList == null ? 0 : paramsList.size()];
                for (int i = 0; i < counts.length; i++) {
                    try (PreparedStatement ps = prepare(c, sql, paramsList.get(i))) {
                        counts[i] = ps.executeUpdate();
                    }
                }
                return counts;
            }
        });
        StoreTables.ran(sql);
        return done;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, final String sql, final Object[] params) {
        return withConnection(new Work<DataSet>() {
            @Override
            public DataSet run(Connection c) throws Exception {
                try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<String> names = new ArrayList<String>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        names.add(md.getColumnLabel(i).toLowerCase());
                    }
                    List<Object[]> rows = new ArrayList<Object[]>();
                    while (rs.next()) {
                        Object[] row = new Object[names.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return new DataSet(names, rows);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** New ids from the host's id counter. */
    public static long[] genLongIds(String tableName, int count) {
        return MemoryStore.newIds(count);
    }

    public static long genLongId(String tableName) {
        return MemoryStore.newId();
    }
}
