// Stand-in for the host platform: attachments of bills, recorded in the store (entity "bos_attachment") with their files in the file service.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    /** The attachments of the bill's attachment panel, each as its fields (uid, name, url, size, type, ...). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (DynamicObject a : MemoryStore.find(ENTITY, new QFilter[] {new QFilter("formid", "=", formId),
                new QFilter("interid", "=", String.valueOf(pkId)), new QFilter("attachmentpanel", "=", panelKey)})) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (String name : a.getValueNames()) {
                m.put(name, a.get(name));
            }
            list.add(m);
        }
        return list;
    }

    /** Records the attachments (maps of their fields) on the bill's attachment panel. */
    public static void upload(String formId, String pkId, String panelKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> data : attachments) {
            DynamicObject a = MemoryStore.newObject(ENTITY);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (!"id".equals(e.getKey())) {
                    a.set(e.getKey(), e.getValue());
                }
            }
            a.set("formid", formId);
            a.set("interid", pkId);
            a.set("attachmentpanel", panelKey);
            MemoryStore.saveOne(a);
        }
    }

    /** Moves a temporary file into the attachment file service; answers its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + MemoryStore.newId() + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService().upload(path, in);
    }
}
