package kd.fi.er.formplugin.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Copies entry rows between a bill and the second-level page that edits them. Rows are copied by
 * value, sub-entries included, so the two pages never share a row object.
 */
public class EntryCopyUtil {

    private EntryCopyUtil() {
    }

    /**
     * Appends a copy of every source row to the target.
     */
    public static void copyColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source) {
        for (DynamicObject row : source) {
            // Each row is rebuilt with the target's row type, so it keeps no link to the source
            // collection.
            target.add(copyRow(row, target.getDynamicObjectType()));
        }
    }

    /**
     * Inserts a copy of every source row into the target, the first at index.
     */
    public static void copyColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source, int index) {
        // The index is clamped: below 0 inserts at the start, and past the end appends. For
        // example, index 7 on a 3-row target puts 2 source rows at 3 and 4.
        int position = Math.max(0, Math.min(index, target.size()));
        for (DynamicObject row : source) {
            // The position advances after each insert, which keeps the source order.
            target.add(position++, copyRow(row, target.getDynamicObjectType()));
        }
    }

    /**
     * Like copyColl2TargetColl, for entries of different types: only the fields that both
     * entries have are taken over.
     */
    public static void copyDifColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source, int index) {
        // Differing types need nothing more. copyDynamicObject walks the target's fields and skips
        // any the source lacks.
        copyColl2TargetColl(target, source, index);
    }

    /**
     * The target row at index takes the values of the first source row; the row object stays in
     * the target.
     */
    public static void updateColl2TargetColl(DynamicObjectCollection target, DynamicObjectCollection source, int index) {
        // An empty source or an index outside the target does nothing.
        if (source.isEmpty() || index < 0 || index >= target.size()) {
            return;
        }
        // seq is left out, so the row keeps its place in the target.
        copyDynamicObject(source.get(0), target.get(index), Collections.singleton("seq"));
    }

    /**
     * Appends a copy of the row to the target.
     */
    public static void copyEntry2TargetColl(DynamicObjectCollection target, DynamicObject sourceRow) {
        if (sourceRow != null) {
            target.add(copyRow(sourceRow, target.getDynamicObjectType()));
        }
    }

    /**
     * The target takes every value of the source that it has a field for, except the fields
     * named in ignoreProps. Sub-entries are replaced by copies of the source's rows.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, Set<?> ignoreProps) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            // A field missing from the source keeps the target's value.
            if (ignoreProps != null && ignoreProps.contains(name) || !source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // The target's sub-entry rows are dropped first, so it ends with exactly the
                // source's rows rather than both sets.
                targetRows.clear();
                copyColl2TargetColl(targetRows, (DynamicObjectCollection) value);
            } else {
                target.set(name, value);
            }
        }
    }

    private static DynamicObject copyRow(DynamicObject source, DynamicObjectType rowType) {
        // A fresh row of the target's type receives every source field that the type has.
        DynamicObject row = new DynamicObject(rowType);
        copyDynamicObject(source, row, null);
        return row;
    }
}
