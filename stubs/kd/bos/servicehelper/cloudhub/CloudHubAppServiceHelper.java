// Stand-in for the host platform: cloud-hub apps, as the store holds them (entity "cloudhub_app").
package kd.bos.servicehelper.cloudhub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CloudHubAppServiceHelper {

    /** The app's fields by name, or null when no app has this number. */
    public static Map<String, Object> getAppInfoByNumber(String number) {
        List<DynamicObject> apps = MemoryStore.find("cloudhub_app", new QFilter[] {new QFilter("number", "=", number)});
        if (apps.isEmpty()) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        DynamicObject app = apps.get(0);
        for (String name : app.getValueNames()) {
            info.put(name, app.get(name));
        }
        return info;
    }
}
