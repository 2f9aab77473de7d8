// Stand-in for the host platform: conversion event (the same-named fields are copied) with the target bills built so far and the source field properties.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    /** The target bills and entry rows, by entity key; each carries its source rows as "ConvertSource". */
    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The properties of the source rows, by source field key (read a value with getValue(sourceRow)). */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
