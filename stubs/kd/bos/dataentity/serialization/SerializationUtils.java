// Stand-in for the host platform: JSON and base64 serialization (JSON through fastjson; data entities as plain maps).
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static String toJsonString(Object o) {
        return JSON.toJSONString(toPlain(o), SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Data entities become maps of their values, collections lists; an object met again inside itself gives only its id. */
    public static Object toPlain(Object o) {
        return toPlain(o, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>()));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject((Serializable) o);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object toPlain(Object o, java.util.Set<Object> open) {
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            if (!open.add(d)) {
                m.put(d.getDynamicObjectType().getPrimaryKeyName(), d.getPkValue());
                return m;
            }
            for (String name : d.getValueNames()) {
                m.put(name, toPlain(d.get(name), open));
            }
            open.remove(d);
            return m;
        }
        if (o instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(e.getKey(), toPlain(e.getValue(), open));
            }
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : (Collection<?>) o) {
                l.add(toPlain(x, open));
            }
            return l;
        }
        if (o != null && o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(o); i++) {
                l.add(toPlain(Array.get(o, i), open));
            }
            return l;
        }
        return o;
    }
}
