/*
 * For each bill type in billSyncDataMap, queries the expense rows of bills in status E, F or G,
 * optionally only those modified since a given time. It deletes the er_expensedetail records those
 * bills already have, writes one detail per expense row, and stamps the type's
 * er_expensedata_sync_time record. syncAll passes no time, so every bill in those statuses is
 * rebuilt; syncUpdated passes the caller's time. Deleting before inserting means a bill copied
 * again replaces its detail rows instead of adding a second set.
 */
package kd.fi.er.business.task.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies the expense rows of approved reimbursements into the expense detail report
 * (er_expensedetail), all at once or those of the bills changed since a time; the time of each
 * bill type's last copy is kept in er_expensedata_sync_time.
 */
public class SyncReimburseExpense {

    /** the bills that are copied, with the path of their expense rows */
    public static final Map<String, String> billSyncDataMap;

    static {
        // Types are visited in insertion order, so daily, public and trip reimbursements are
        // synced in that order; the map is wrapped as unmodifiable.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("er_dailyreimbursebill", "expenseentryentity");
        map.put("er_publicreimbursebill", "expenseentryentity");
        map.put("er_tripreimbursebill", "tripentry.entryentity");
        billSyncDataMap = Collections.unmodifiableMap(map);
    }

    /** approved, paid and closed bills */
    private static final String[] SYNC_STATUSES = {"E", "F", "G"};

    public static void syncAll() {
        for (String billType : billSyncDataMap.keySet()) {
            sync(billType, null);
        }
    }

    public static void syncUpdated(Date since) {
        for (String billType : billSyncDataMap.keySet()) {
            sync(billType, since);
        }
    }

    private static void sync(String billType, Date since) {
        // The same instant stamps every detail written in this run and the type's last sync time.
        Date now = new Date();
        // The trailing dot turns the path into a prefix, so "tripentry.entryentity." +
        // "expenseitem" names the entry field.
        String entry = billSyncDataMap.get(billType) + ".";
        // Trip rows read other source fields: trip2startdate, orientryamount and entryamount
        // instead of happendate, expeapproveamount and expeapprovecurramount.
        boolean trip = entry.startsWith("tripentry");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "in", SYNC_STATUSES));
        if (since != null) {
            filters.add(new QFilter("modifytime", ">=", since));
        }
        // The aliases give every bill type the same column names, for example
        // tripentry.entryentity.entryamount is read as amount. The query returns one row per
        // expense row.
        DynamicObjectCollection rows = QueryServiceHelper.query(billType,
            "id,billno,company,costcompany,applier," + entry + "id entryid," + entry + "expenseitem expenseitem,"
                + entry + (trip ? "trip2startdate" : "happendate") + " happendate," + entry + "entrycurrency currency,"
                + entry + (trip ? "orientryamount" : "expeapproveamount") + " oriamount,"
                + entry + (trip ? "entryamount" : "expeapprovecurramount") + " amount",
            filters.toArray(new QFilter[0]));
        // A bill id repeats once per expense row, so the set reduces the ids to one per bill.
        Set<Long> billIds = new HashSet<>();
        for (DynamicObject row : rows) {
            billIds.add(row.getLong("id"));
        }
        // Existing details are only looked up when some bills were found, which avoids an "in"
        // filter with an empty list.
        if (!billIds.isEmpty()) {
            DynamicObject[] old = BusinessDataServiceHelper.load("er_expensedetail", "id",
                new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", billIds)});
            if (old.length > 0) {
                OperationServiceHelper.executeOperate("delete", "er_expensedetail", old, OperateOption.create());
            }
        }
        // Each expense row becomes one detail; entryid records which row it came from.
        List<DynamicObject> details = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("er_expensedetail");
            detail.set("billtype", billType);
            detail.set("billid", row.get("id"));
            detail.set("billno", row.get("billno"));
            detail.set("entryid", row.get("entryid"));
            detail.set("company", row.get("company"));
            detail.set("costcompany", row.get("costcompany"));
            detail.set("applier", row.get("applier"));
            detail.set("expenseitem", row.get("expenseitem"));
            detail.set("happendate", row.get("happendate"));
            detail.set("currency", row.get("currency"));
            detail.set("oriamount", row.get("oriamount"));
            detail.set("amount", row.get("amount"));
            detail.set("synctime", now);
            details.add(detail);
        }
        // The save is skipped when nothing was found.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        // Each bill type has one sync-time record, created on its first run. It is stamped even
        // when no rows were found.
        DynamicObject syncTime = BusinessDataServiceHelper.loadSingle("er_expensedata_sync_time", "id,billtype,lastsynctime",
            new QFilter[]{new QFilter("billtype", "=", billType)});
        if (syncTime == null) {
            syncTime = BusinessDataServiceHelper.newDynamicObject("er_expensedata_sync_time");
            syncTime.set("billtype", billType);
        }
        syncTime.set("lastsynctime", now);
        SaveServiceHelper.save(new DynamicObject[]{syncTime});
    }
}
