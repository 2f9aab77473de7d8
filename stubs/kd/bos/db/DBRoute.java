// Stand-in for the host platform: which database a statement goes to (all routes reach the one embedded database).
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
