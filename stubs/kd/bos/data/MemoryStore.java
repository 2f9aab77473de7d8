// Stand-in for the host platform: the one in-memory store of business data, keyed by entity name, with ids from a counter.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.HostSettings;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<String, LinkedHashMap<Object, DynamicObject>>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<String, DynamicObjectType>();
    private static final AtomicLong IDS = new AtomicLong(HostSettings.getLong("id.start", 1000000L));
    private static final ThreadLocal<Boolean> IN_SHAPE_LOOKUP = new ThreadLocal<Boolean>();

    /** Per thread, while a transaction is open: what each changed key held before it, to undo on rollback. */
    private static final ThreadLocal<Map<String, Object[]>> JOURNAL = new ThreadLocal<Map<String, Object[]>>();

    static {
        TX.register(new TX.Participant() {
            @Override
            public void begin() {
                JOURNAL.set(new LinkedHashMap<String, Object[]>());
            }

            @Override
            public void commit() {
                JOURNAL.remove();
            }

            @Override
            public void rollback() {
                Map<String, Object[]> journal = JOURNAL.get();
                JOURNAL.remove();
                if (journal == null) {
                    return;
                }
                synchronized (MemoryStore.class) {
                    for (Object[] undo : journal.values()) {
                        LinkedHashMap<Object, DynamicObject> t = table((String) undo[0]);
                        if (undo[2] == null) {
                            t.remove(undo[1]);
                        } else {
                            t.put(undo[1], (DynamicObject) undo[2]);
                        }
                    }
                }
            }
        });
        DynamicObject.setReferenceLoader(new DynamicObject.ReferenceLoader() {
            @Override
            public DynamicObject load(String entityName, Object pk) {
                return stored(entityName, pk);
            }
        });
    }

    private MemoryStore() {
    }

    // ---- ids and types

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static long[] newIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = newId();
        }
        return ids;
    }

    /** The type of an entity: its shipped shape where the metadata has one, else a type that grows as values are set. */
    public static synchronized DynamicObjectType typeOf(String entity) {
        DynamicObjectType t = TYPES.get(entity);
        if (t == null) {
            if (Boolean.TRUE.equals(IN_SHAPE_LOOKUP.get())) {
                return new DynamicObjectType(entity);
            }
            t = shippedShape(entity);
            if (t == null) {
                t = new DynamicObjectType(entity);
            }
            TYPES.put(entity, t);
        }
        return t;
    }

    private static DynamicObjectType shippedShape(String entity) {
        IN_SHAPE_LOOKUP.set(Boolean.TRUE);
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } finally {
            IN_SHAPE_LOOKUP.remove();
        }
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(typeOf(entity));
    }

    /** A primary key as the store keys it (numbers as Long). */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.valueOf(s);
            }
            return s;
        }
        return pk;
    }

    private static boolean emptyKey(Object pk) {
        Object k = key(pk);
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k);
    }

    private static synchronized LinkedHashMap<Object, DynamicObject> table(String entity) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            t = new LinkedHashMap<Object, DynamicObject>();
            TABLES.put(entity, t);
        }
        return t;
    }

    public static synchronized Set<String> entities() {
        return new LinkedHashSet<String>(TABLES.keySet());
    }

    // ---- writing

    /** Saves each object (new ones get an id, and so do new entry rows); answers the primary keys. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new Object[0];
        }
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = saveOne(objects[i]);
        }
        return pks;
    }

    public static synchronized Object saveOne(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (entity == null) {
            throw new IllegalArgumentException("an object without an entity name cannot be saved: " + obj);
        }
        assignIds(obj);
        Object k = key(obj.getPkValue());

        LinkedHashMap<Object, DynamicObject> t = table(entity);
        DynamicObject stored = t.get(k);
        remember(entity, k, stored);
        if (stored == null) {
            stored = new DynamicObject(obj.getDynamicObjectType());
            t.put(k, stored);
        } else {
            StoreTables.remove(stored);
        }
        copyValues(obj, stored, null);
        StoreTables.write(stored);
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    private static void remember(String entity, Object k, DynamicObject before) {
        Map<String, Object[]> journal = JOURNAL.get();
        String jk = entity + "\u0000" + k;
        if (journal == null || journal.containsKey(jk)) {
            return;
        }
        DynamicObject copy = null;
        if (before != null) {
            copy = new DynamicObject(before.getDynamicObjectType());
            copyValues(before, copy, null);
        }
        journal.put(jk, new Object[] {entity, k, copy});
    }

    private static void assignIds(DynamicObject obj) {
        String pkName = obj.getDynamicObjectType().getPrimaryKeyName();
        Object pk = obj.getValueNames().contains(pkName) ? obj.get(pkName) : null;
        if (emptyKey(pk)) {
            obj.set(pkName, newId());
        } else {
            if (pk instanceof Number && !(pk instanceof Long)) {
                obj.set(pkName, ((Number) pk).longValue());
            }
            Object k = key(pk);
            if (k instanceof Long) {
                // ids given from outside are never handed out again
                IDS.accumulateAndGet((Long) k, new java.util.function.LongBinaryOperator() {
                    @Override
                    public long applyAsLong(long a, long b) {
                        return Math.max(a, b);
                    }
                });
            }
        }
        for (String name : new ArrayList<String>(obj.getValueNames())) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies the values (entry rows copied, references shared) into the target; only the names given when names is not null. */
    public static void copyValues(DynamicObject from, DynamicObject to, Set<String> names) {
        for (String name : new ArrayList<String>(from.getValueNames())) {
            if (names != null && !names.contains(name)) {
                continue;
            }
            Object v = from.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                target.getDeleteRows().clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObjectType rowType = target.getDynamicObjectType() != null ? target.getDynamicObjectType() : row.getDynamicObjectType();
                    DynamicObject copy = new DynamicObject(rowType);
                    copyValues(row, copy, null);
                    target.add(copy);
                }
            } else {
                to.set(name, v);
            }
        }
    }

    public static synchronized int delete(String entity, Object[] pks) {
        LinkedHashMap<Object, DynamicObject> t = table(entity);
        int n = 0;
        for (Object pk : pks) {
            remember(entity, key(pk), t.get(key(pk)));
            DynamicObject gone = t.remove(key(pk));
            if (gone != null) {
                StoreTables.remove(gone);
                n++;
            }
        }
        return n;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<Object>();
        for (DynamicObject o : find(entity, filters)) {
            pks.add(o.getPkValue());
        }
        return delete(entity, pks.toArray());
    }

    /** Raw SQL changed a table: the records that keep the rows of a multi-select field in it read them back. */
    public static synchronized void tableChanged(String table) {
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : TABLES.entrySet()) {
            if (StoreTables.keepsRowsIn(typeOf(e.getKey()), table)) {
                for (Map.Entry<Object, DynamicObject> record : e.getValue().entrySet()) {
                    remember(e.getKey(), record.getKey(), record.getValue());
                    StoreTables.reread(record.getValue(), table);
                }
            }
        }
    }

    // ---- reading

    /** The stored object itself (not a copy), or null. */
    public static synchronized DynamicObject stored(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity);
        return t == null ? null : t.get(key(pk));
    }

    /** The stored objects that satisfy the filters (not copies). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            return result;
        }
        for (final DynamicObject o : t.values()) {
            if (QFilter.testAll(filters, new QFilter.ValueSource() {
                @Override
                public List<Object> values(String property) {
                    return MemoryStore.values(o, property, Collections.<String, DynamicObject>emptyMap());
                }
            })) {
                result.add(o);
            }
        }
        return result;
    }

    /** Copies of the stored objects that satisfy the filters, with the selected fields (all where none are named). */
    public static synchronized DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = find(entity, filters);
        sort(found, orderBy);
        if (top > 0 && found.size() > top) {
            found = found.subList(0, top);
        }
        Set<String> names = topLevelNames(selectFields);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copyOut(entity, found.get(i), names);
        }
        return result;
    }

    /** Copies of the stored objects with these keys, in the order given; keys not found are left out. */
    public static synchronized DynamicObject[] load(String entity, Object[] pks, String selectFields) {
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        Set<String> names = topLevelNames(selectFields);
        for (Object pk : pks) {
            DynamicObject o = stored(entity, pk);
            if (o != null) {
                result.add(copyOut(entity, o, names));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject loadOne(String entity, Object pk, String selectFields) {
        DynamicObject o = stored(entity, pk);
        return o == null ? null : copyOut(entity, o, topLevelNames(selectFields));
    }

    private static DynamicObject copyOut(String entity, DynamicObject stored, Set<String> names) {
        DynamicObject copy = new DynamicObject(typeOf(entity));
        if (names != null) {
            names = new LinkedHashSet<String>(names);
            names.add(copy.getDynamicObjectType().getPrimaryKeyName());
        }
        copyValues(stored, copy, names);
        refreshReferences(copy);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** Referenced base data is answered as the store holds it now. */
    private static void refreshReferences(DynamicObject obj) {
        for (String name : new ArrayList<String>(obj.getValueNames())) {
            Object v = obj.get(name);
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject now = stored(ref.getDataEntityType().getName(), ref.getPkValue());
                if (now != null && now != v) {
                    obj.set(name, now);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refreshReferences(row);
                }
            }
        }
    }

    private static Set<String> topLevelNames(String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            return null;
        }
        Set<String> names = new LinkedHashSet<String>();
        for (String[] item : parseSelect(selectFields)) {
            String path = item[0];
            if ("*".equals(path)) {
                return null;
            }
            int dot = path.indexOf('.');
            names.add(dot < 0 ? path : path.substring(0, dot));
        }
        return names;
    }

    /** Rows of the selected fields ("id, billno, company.name companyname"): one row per entry row where entry fields are selected. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = parseSelect(selectFields == null ? "id" : selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] item : select) {
            rowType.registerSimpleProperty(new DynamicSimpleProperty(item[1], Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            return rows;
        }
        final List<Object[]> sortable = new ArrayList<Object[]>();
        for (final DynamicObject root : t.values()) {
            Set<String> prefixes = new LinkedHashSet<String>();
            for (String[] item : select) {
                collectionPrefixes(root, item[0], prefixes);
            }
            if (orderBy != null) {
                for (String o : orderBy.split(",")) {
                    String p = o.trim().split("\\s+")[0];
                    if (!p.isEmpty()) {
                        collectionPrefixes(root, p, prefixes);
                    }
                }
            }
            for (final Map<String, DynamicObject> binding : bindings(root, new ArrayList<String>(prefixes))) {
                QFilter.ValueSource source = new QFilter.ValueSource() {
                    @Override
                    public List<Object> values(String property) {
                        return MemoryStore.values(root, property, binding);
                    }
                };
                if (!QFilter.testAll(filters, source)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] item : select) {
                    List<Object> vs = values(root, item[0], binding);
                    row.set(item[1], output(vs.isEmpty() ? null : vs.get(0)));
                }
                sortable.add(new Object[] {row, source});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            final List<String[]> keys = orderKeys(orderBy);
            Collections.sort(sortable, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    for (String[] k : keys) {
                        List<Object> va = ((QFilter.ValueSource) a[1]).values(k[0]);
                        List<Object> vb = ((QFilter.ValueSource) b[1]).values(k[0]);
                        int c = QFilter.compareValues(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                        if (c != 0) {
                            return "desc".equals(k[1]) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        boolean aggregate = false;
        for (String[] item : select) {
            aggregate |= item[2] != null;
        }
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        for (Object[] r : sortable) {
            result.add((DynamicObject) r[0]);
        }
        if (aggregate) {
            result = aggregate(result, select, rowType);
        }
        for (DynamicObject r : result) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add(r);
        }
        return rows;
    }

    /** Rows grouped by the plain select items, with min, max, sum, count and avg of the others. */
    private static List<DynamicObject> aggregate(List<DynamicObject> rows, List<String[]> select, DynamicObjectType rowType) {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<List<Object>, List<DynamicObject>>();
        for (DynamicObject r : rows) {
            List<Object> key = new ArrayList<Object>();
            for (String[] item : select) {
                if (item[2] == null) {
                    key.add(r.get(item[1]));
                }
            }
            List<DynamicObject> g = groups.get(key);
            if (g == null) {
                g = new ArrayList<DynamicObject>();
                groups.put(key, g);
            }
            g.add(r);
        }
        if (groups.isEmpty() && select.size() > 0) {
            groups.put(new ArrayList<Object>(), new ArrayList<DynamicObject>());
        }
        List<DynamicObject> out = new ArrayList<DynamicObject>();
        for (List<DynamicObject> g : groups.values()) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] item : select) {
                String name = item[1];
                if (item[2] == null) {
                    row.set(name, g.isEmpty() ? null : g.get(0).get(name));
                    continue;
                }
                Object acc = null;
                int count = 0;
                for (DynamicObject r : g) {
                    Object v = r.get(name);
                    if (v == null) {
                        continue;
                    }
                    count++;
                    if ("min".equals(item[2])) {
                        acc = acc == null || QFilter.compareValues(v, acc) < 0 ? v : acc;
                    } else if ("max".equals(item[2])) {
                        acc = acc == null || QFilter.compareValues(v, acc) > 0 ? v : acc;
                    } else if ("sum".equals(item[2]) || "avg".equals(item[2])) {
                        java.math.BigDecimal b = new java.math.BigDecimal(v.toString());
                        acc = acc == null ? b : ((java.math.BigDecimal) acc).add(b);
                    }
                }
                if ("count".equals(item[2])) {
                    acc = (long) ("*".equals(item[0]) || item[0].matches("\\d+") ? g.size() : count);
                } else if ("avg".equals(item[2]) && acc != null) {
                    acc = ((java.math.BigDecimal) acc).divide(java.math.BigDecimal.valueOf(count), 10, java.math.RoundingMode.HALF_UP);
                }
                row.set(name, acc);
            }
            out.add(row);
        }
        return out;
    }

    /** A value as a row or a column holds it: a record by its key, a text in the current language. */
    static Object output(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Each select item as {path, name in the row}. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<String[]>();
        for (String part : selectFields.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] words = p.split("\\s+");
            String path = words[0];
            String alias = path;
            if (words.length >= 3 && "as".equalsIgnoreCase(words[1])) {
                alias = words[2];
            } else if (words.length >= 2) {
                alias = words[words.length - 1];
            }
            String function = null;
            int open = path.indexOf('(');
            if (open > 0 && path.endsWith(")")) {
                function = path.substring(0, open).toLowerCase();
                path = path.substring(open + 1, path.length() - 1).trim();
            }
            items.add(new String[] {path, alias, function});
        }
        return items;
    }

    private static List<String[]> orderKeys(String orderBy) {
        List<String[]> keys = new ArrayList<String[]>();
        for (String o : orderBy.split(",")) {
            String[] w = o.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            keys.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
        }
        return keys;
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        final List<String[]> keys = orderKeys(orderBy);
        Collections.sort(objects, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject a, DynamicObject b) {
                Map<String, DynamicObject> none = Collections.emptyMap();
                for (String[] k : keys) {
                    List<Object> va = values(a, k[0], none);
                    List<Object> vb = values(b, k[0], none);
                    int c = QFilter.compareValues(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                    if (c != 0) {
                        return "desc".equals(k[1]) ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    /** The prefixes of the path that lead to entries ("entryentity", "entryentity.subentryentity"). */
    private static void collectionPrefixes(DynamicObject root, String path, Set<String> prefixes) {
        String[] segs = path.split("\\.");
        DynamicObjectType type = root.getDynamicObjectType();
        DynamicObject sample = root;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1; i++) {
            if (i > 0) {
                prefix.append('.');
            }
            prefix.append(segs[i]);
            DynamicProperty p = type == null ? null : type.getProperty(segs[i]);
            Object v = sample == null || !sample.getValueNames().contains(segs[i]) ? null : sample.get(segs[i]);
            if (p instanceof DynamicCollectionProperty || v instanceof DynamicObjectCollection) {
                prefixes.add(prefix.toString());
                DynamicObjectCollection col = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
                sample = col != null && !col.isEmpty() ? col.get(0) : null;
                if (col != null && col.getDynamicObjectType() != null) {
                    type = col.getDynamicObjectType();
                } else {
                    type = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
                }
            } else {
                return;
            }
        }
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject root, List<String> prefixes) {
        List<Map<String, DynamicObject>> result = new ArrayList<Map<String, DynamicObject>>();
        result.add(new HashMap<String, DynamicObject>());
        Collections.sort(prefixes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.split("\\.").length - b.split("\\.").length;
            }
        });
        for (String prefix : prefixes) {
            List<Map<String, DynamicObject>> next = new ArrayList<Map<String, DynamicObject>>();
            for (Map<String, DynamicObject> b : result) {
                List<Object> rows = values(root, prefix, b, true);
                boolean any = false;
                for (Object r : rows) {
                    if (r instanceof DynamicObject) {
                        Map<String, DynamicObject> nb = new HashMap<String, DynamicObject>(b);
                        nb.put(prefix, (DynamicObject) r);
                        next.add(nb);
                        any = true;
                    }
                }
                if (!any) {
                    Map<String, DynamicObject> nb = new HashMap<String, DynamicObject>(b);
                    nb.put(prefix, null);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    public static List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        return values(root, path, bound, false);
    }

    /** Every value the dotted path reaches from the root; bound entry prefixes stand for the row bound to them. */
    private static List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> bound, boolean keepRows) {
        String[] segs = path.trim().split("\\.");
        List<Object> current = new ArrayList<Object>();
        current.add(root);
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (i > 0) {
                prefix.append('.');
            }
            prefix.append(seg);
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<Object>();
            if (bound.containsKey(prefix.toString())) {
                next.add(bound.get(prefix.toString()));
                current = next;
                continue;
            }
            for (Object c : current) {
                if (!(c instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject o = (DynamicObject) c;
                Object v;
                if (seg.equalsIgnoreCase(o.getDynamicObjectType().getPrimaryKeyName())) {
                    v = o.getPkValue();
                } else if (!o.containsProperty(seg) && "masterid".equalsIgnoreCase(seg)) {
                    v = o.getPkValue();
                } else {
                    v = o.get(seg);
                }
                if (!last && v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                    v = reference(o, seg, v);
                } else if (!last && v instanceof DynamicObject) {
                    // a referenced object is read as the store holds it now
                    DynamicObject ref = (DynamicObject) v;
                    DynamicObject now = stored(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (now != null) {
                        v = now;
                    }
                }
                if (v instanceof DynamicObjectCollection) {
                    if (last && !keepRows) {
                        next.add(v);
                    } else {
                        next.addAll((Collection<?>) v);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    private static Object reference(DynamicObject owner, String name, Object id) {
        DynamicProperty p = owner.getDynamicObjectType().getProperty(name);
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
            DynamicObject ref = stored(((DynamicComplexProperty) p).getComplexType().getName(), id);
            if (ref != null) {
                return ref;
            }
        }
        return id;
    }

    /** Removes everything (for a fresh start). */
    public static synchronized void clear() {
        TABLES.clear();
    }
}
