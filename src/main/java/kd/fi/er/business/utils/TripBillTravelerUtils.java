/*
 * Handles the travellers of trip bills. It decides whether travellers must be chosen again after
 * the company changes, resets every trip's traveller list to the applier, and counts the distinct
 * calendar days that a set of date ranges covers. It also adds a before-F7 listener that narrows
 * the traveller picker according to the company's "multravelersrange" parameter. The listener
 * reads that parameter each time the picker opens, not when it is added.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The travellers of trip bills.
 */
public class TripBillTravelerUtils {

    private TripBillTravelerUtils() {
    }

    /** The travellers must be chosen again when the bill moves to another company. */
    public static boolean needRecoverTravels(Long oldCompanyId, Long newCompanyId) {
        // Objects.equals treats two nulls as equal, so null to null gives false, while null to a
        // company gives true.
        return !Objects.equals(oldCompanyId, newCompanyId);
    }

    /** Every trip of the bill has the applier as its only traveller again. */
    public static void initGetTravelerDefaultValue(IDataModel model) {
        // A form without the trip entry or the traveller field is left unchanged.
        if (model.getProperty("tripentry") == null || model.getProperty("travelers") == null) {
            return;
        }
        Object applier = model.getValue("applier");
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (DynamicObject trip : trips) {
            DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
            // Clearing first means repeated calls leave a single traveller. If the applier is not
            // a DynamicObject, for example when it is null, every trip ends with no travellers.
            travelers.clear();
            if (applier instanceof DynamicObject) {
                DynamicObject traveler = travelers.addNew();
                // The multi-basedata row takes both the object under "fbasedataid" and its primary
                // key under "fbasedataid_id".
                traveler.set("fbasedataid", applier);
                traveler.set("fbasedataid_id", ((DynamicObject) applier).getPkValue());
            }
        }
    }

    /** The number of days the trips cover, a day covered by two trips counted once. */
    public static int getPlayDays(List<Date> startDates, List<Date> endDates, DynamicObjectCollection tripEntries) {
        // A set of dates removes overlaps. For example, ranges from the 1st to the 3rd and from
        // the 3rd to the 5th give days 1 to 5, a count of 5, not 6.
        Set<LocalDate> days = new HashSet<>();
        // When the lists differ in length, the extra entries of the longer one are ignored.
        int count = Math.min(startDates.size(), endDates.size());
        for (int i = 0; i < count; i++) {
            Date start = startDates.get(i);
            Date end = endDates.get(i);
            // Null or reversed ranges add no days.
            if (start == null || end == null || end.before(start)) {
                continue;
            }
            // Conversion in the system default zone drops the time of day, and both ends are
            // counted. A trip that starts and ends on the same day counts as 1.
            LocalDate first = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate last = end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                days.add(day);
            }
        }
        return days.size();
    }

    /**
     * The travellers F7 offers the people the company's parameter "multravelersrange" allows:
     * 1 the company and its subordinate organisations, 2 everybody, else the bill's department.
     */
    public static void getF7FilterInfo(DynamicObject company, DynamicObject org, MulBasedataEdit travelersF7) {
        if (travelersF7 == null) {
            return;
        }
        travelersF7.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            ListShowParameter list = (ListShowParameter) event.getFormShowParameter();
            // A null company gives range 0, which falls to the department filter.
            int range = company == null ? 0 : SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(company));
            switch (range) {
                case 1:
                    // People match when their department's master id is among the organisations
                    // returned for the company.
                    List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                        Collections.singletonList(ErCommonUtils.getPk(company)), true);
                    list.getListFilterParameter().setFilter(
                        new QFilter("entryentity.dpt.masterid", "in", orgs).and(new QFilter("enable", "=", Boolean.TRUE)));
                    break;
                case 2:
                    // Only the enabled flag is checked, so any enabled person can be picked.
                    list.getListFilterParameter().setFilter(new QFilter("enable", "=", Boolean.TRUE));
                    break;
                default:
                    // With a null org no filter is set, and the list keeps whatever filter it
                    // already had.
                    if (org != null) {
                        list.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.masterid", "=", org.get("masterid"))
                            .and(new QFilter("enable", "=", Boolean.TRUE)));
                    }
            }
        });
    }
}
