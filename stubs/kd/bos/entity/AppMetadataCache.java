// Stand-in for the host platform: the applications, read from the store (entity bos_devportal_bizapp: id, number, name).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    public static final String APP_ENTITY = "bos_devportal_bizapp";

    /** The application with this number (null when the store holds none). */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne(APP_ENTITY, "id,number,name",
                new QFilter[] {new QFilter("number", "=", appNumber)});
        if (app == null) {
            return null;
        }
        return new AppInfo(app.getString("id"), app.getString("number"), app.getString("name"));
    }
}
