// Stand-in for the host platform: conversion requests (push, draw) are recorded; see the report of this part for what a full conversion lacks.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {

    private static final List<Object> REQUESTS = new ArrayList<Object>();

    /** The push and draw requests received so far. */
    public static synchronized List<Object> getRequests() {
        return new ArrayList<Object>(REQUESTS);
    }

    public static synchronized ConvertOperationResult push(PushArgs args) {
        REQUESTS.add(args);
        return new ConvertOperationResult();
    }

    public static synchronized ConvertOperationResult draw(DrawArgs args) {
        REQUESTS.add(args);
        return new ConvertOperationResult();
    }
}
