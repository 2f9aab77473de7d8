package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * High-season travel standards. A trip area lists its high seasons in the entry
 * "highseasonentry" ("highseasonstart" and "highseasonend", dates whose month and day count,
 * every year). An allowance row counts its days ("caldaycount") and, of them, the days in high
 * season ("highseasondaycount").
 */
public class TripHighSeasonStandardUtil {

    private TripHighSeasonStandardUtil() {
    }

    /** The days an allowance runs on past the trip dates (the company's parameter "subsidydelayday"). */
    public static BigDecimal getDelayDay(Long companyId) {
        // Unset gives 0.
        return BigDecimal.valueOf(ErCommonUtils.toInt(ErCommonUtils.getEMParameter(companyId, "subsidydelayday"), 0));
    }

    /**
     * The standard amount of the row: per day, with the high-season standard for its high-season
     * days when high seasons are on.
     */
    public static BigDecimal getStandardamountTotal(boolean highSeasonOn, DynamicObject entry) {
        // Missing standard amounts count as zero, so a row without a standard totals 0.
        BigDecimal std = entry.containsProperty("tripstandardamount") && entry.getBigDecimal("tripstandardamount") != null
            ? entry.getBigDecimal("tripstandardamount") : BigDecimal.ZERO;
        // Without a positive day count, the standard amount is returned unmultiplied.
        BigDecimal days = dayCount(entry);
        if (days == null) {
            return std;
        }
        BigDecimal highDays = highSeasonOn && entry.containsProperty("highseasondaycount")
            && entry.getBigDecimal("highseasondaycount") != null ? entry.getBigDecimal("highseasondaycount") : BigDecimal.ZERO;
        BigDecimal highStd = entry.containsProperty("hightripstandardamount") && entry.getBigDecimal("hightripstandardamount") != null
            ? entry.getBigDecimal("hightripstandardamount") : BigDecimal.ZERO;
        // High days are capped at the row's days, so the normal part never goes negative. Example:
        // standard 100, high standard 150, 5 days of which 2 are high: 100×3 + 150×2 = 600.
        if (highDays.compareTo(days) > 0) {
            highDays = days;
        }
        return std.multiply(days.subtract(highDays)).add(highStd.multiply(highDays));
    }

    private static BigDecimal dayCount(DynamicObject entry) {
        // "caldaycount" is used when positive; otherwise "daycount", whose value must be a
        // BigDecimal or text that parses as a number, else NumberFormatException is thrown.
        if (entry.containsProperty("caldaycount") && entry.getBigDecimal("caldaycount") != null
            && entry.getBigDecimal("caldaycount").signum() > 0) {
            return entry.getBigDecimal("caldaycount");
        }
        if (entry.containsProperty("daycount") && entry.get("daycount") != null) {
            Object value = entry.get("daycount");
            BigDecimal days = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            return days.signum() > 0 ? days : null;
        }
        return null;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static boolean inSeason(LocalDate day, MonthDay start, MonthDay end) {
        MonthDay current = MonthDay.from(day);
        // A season whose start falls after its end wraps over the new year: December 1 to February
        // 28 covers days in December, January and February.
        if (!start.isAfter(end)) {
            return !current.isBefore(start) && !current.isAfter(end);
        }
        return !current.isBefore(start) || !current.isAfter(end);
    }

    /**
     * The days from the start to the end of the row (both counted) that fall in a high season of
     * the trip area. With trip date control a day already covered by the previous row (its end
     * date) is not counted again.
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date preRowEndDate, Date begin, Date end, DynamicObject tripArea,
        DynamicObject expenseItem, boolean tripDateControl) {
        // Null dates, a null area, an end before the start, or an area without a season entry give
        // 0.
        if (begin == null || end == null || tripArea == null || end.before(begin)
            || !tripArea.containsProperty("highseasonentry")) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection seasons = tripArea.getDynamicObjectCollection("highseasonentry");
        LocalDate first = toLocalDate(begin);
        LocalDate last = toLocalDate(end);
        // The first day equals the previous row's last day and is counted there, so it is skipped
        // here.
        if (tripDateControl && preRowEndDate != null && toLocalDate(preRowEndDate).equals(first)) {
            first = first.plusDays(1);
        }
        int count = 0;
        // Each day counts once, even when several seasons cover it; seasons missing a start or end
        // date are ignored.
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            for (DynamicObject season : seasons) {
                Date seasonStart = season.getDate("highseasonstart");
                Date seasonEnd = season.getDate("highseasonend");
                if (seasonStart != null && seasonEnd != null
                    && inSeason(day, MonthDay.from(toLocalDate(seasonStart)), MonthDay.from(toLocalDate(seasonEnd)))) {
                    count++;
                    break;
                }
            }
        }
        return BigDecimal.valueOf(count);
    }

    /** The high-season days of the row may not exceed its days; true when they were cut. */
    public static boolean checkAndSetHighSeasonDay(IDataModel model, int rowIndex, int parentRowIndex) {
        if (model.getProperty("highseasondaycount") == null || model.getProperty("caldaycount") == null) {
            return false;
        }
        // Both fields are cast, so they must hold BigDecimal values.
        BigDecimal days = (BigDecimal) model.getValue("caldaycount", rowIndex, parentRowIndex);
        BigDecimal highDays = (BigDecimal) model.getValue("highseasondaycount", rowIndex, parentRowIndex);
        if (days == null || highDays == null || highDays.compareTo(days) <= 0) {
            return false;
        }
        model.setValue("highseasondaycount", days, rowIndex, parentRowIndex);
        return true;
    }

    /**
     * The high-season days entered must lie between zero and the row's days; else the user is
     * told and the old value comes back (true).
     */
    public static boolean checkAndSetHighSeasonDays(IFormView view, IDataModel model, int rowIndex, int parentRowIndex,
        BigDecimal oldValue) {
        BigDecimal highDays = (BigDecimal) model.getValue("highseasondaycount", rowIndex, parentRowIndex);
        BigDecimal days = model.getProperty("caldaycount") == null ? null
            : (BigDecimal) model.getValue("caldaycount", rowIndex, parentRowIndex);
        // Negative values are rejected, and so are values above the row's days when those are
        // known; a null value passes.
        boolean invalid = highDays != null && (highDays.signum() < 0 || (days != null && highDays.compareTo(days) > 0));
        if (!invalid) {
            return false;
        }
        // A null old value restores 0.
        model.setValue("highseasondaycount", oldValue == null ? BigDecimal.ZERO : oldValue, rowIndex, parentRowIndex);
        view.showTipNotification(ResManager.loadKDString("旺季天数不能小于0，也不能大于出差天数。", "TripHighSeasonStandardUtil_0",
            "fi-er-business"));
        return true;
    }
}
