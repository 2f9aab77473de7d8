package kd.fi.er.business.servicehelper;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Low-carbon points of the trip app: each user's score of the year (er_integral), the records
 * that earned points (er_integralrecord) and the praises users give each other (er_praiserecord).
 */
public class IntegralServiceHelper {

    private static final String ENTITY_SCORE = "er_integral";
    private static final String ENTITY_RECORD = "er_integralrecord";
    private static final String ENTITY_PRAISE = "er_praiserecord";

    /** points for entering the app the first time */
    private static final int FIRST_ENTER_SCORE = 10;
    /** record type: first entry into the app */
    private static final int TYPE_FIRST_ENTER = 1;
    /** record type: praised by a colleague */
    private static final int TYPE_PRAISED = 5;
    /** points of a praise */
    private static final int PRAISE_SCORE = 1;

    private static String thisYear() {
        // The year is kept as text from the server clock, so on a new year a new score record
        // starts.
        return String.valueOf(Year.now().getValue());
    }

    private static Date startOfToday() {
        // This is midnight in the server's default zone, and every "today" filter compares against
        // it.
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    // ---------------------------------------------------------------- scores

    /** the user's score of this year, with his picture */
    public static DynamicObject getMyScoreList(Long userId) {
        // The result is null when the user has no score this year.
        return QueryServiceHelper.queryOne(ENTITY_SCORE, "id,user,user.picturefield,yearscore,praisecount",
            new QFilter[]{new QFilter("user", "=", userId), new QFilter("year", "=", thisYear())});
    }

    public static DynamicObject getMyScoreList(long userId) {
        return getMyScoreList(Long.valueOf(userId));
    }

    public static DynamicObject getNowScore(Long userId) {
        return getMyScoreList(userId);
    }

    /** the user's best score of a year */
    public static Long getHighestScore(Long userId) {
        // Starting at 0 means a user with no records, or only negative scores, gets 0.
        long highest = 0L;
        for (DynamicObject score : QueryServiceHelper.query(ENTITY_SCORE, "yearscore",
            new QFilter[]{new QFilter("user", "=", userId)})) {
            highest = Math.max(highest, score.getLong("yearscore"));
        }
        return highest;
    }

    /** how many score records of this year the user has (0 or 1) */
    public static int ishaveMyId(Long userId) throws SQLException {
        // Zero means the user has no score of this year yet.
        return QueryServiceHelper.query(ENTITY_SCORE, "id",
            new QFilter[]{new QFilter("user", "=", userId), new QFilter("year", "=", thisYear())}).size();
    }

    /**
     * The scores of this year of the given users, best first: user, name, avatar, yearscore.
     */
    public static DynamicObjectCollection getPraiseUserDataSet(List<Long> userIds, Long curUserId) {
        // The caller's list is copied, not changed. The current user is added once, but he appears
        // only if he has a score this year.
        List<Long> ids = userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
        if (curUserId != null && !ids.contains(curUserId)) {
            ids.add(curUserId);
        }
        return QueryServiceHelper.query(ENTITY_SCORE, "user,user.name name,user.picturefield avatar,yearscore,praisecount",
            new QFilter[]{new QFilter("user", "in", ids), new QFilter("year", "=", thisYear())}, "yearscore desc");
    }

    public static DynamicObjectCollection getPraiseUserDataSet(List<Long> userIds, long curUserId) {
        return getPraiseUserDataSet(userIds, Long.valueOf(curUserId));
    }

    /**
     * Adds points to the user's score of this year, and counts a praise he gave or took back.
     */
    public static void insertUserScore(Long userId, int score, boolean addPraise, boolean removePraise) {
        DynamicObject yearScore = BusinessDataServiceHelper.loadSingle(ENTITY_SCORE, "id,user,year,yearscore,praisecount",
            new QFilter[]{new QFilter("user", "=", userId), new QFilter("year", "=", thisYear())});
        // The first points of a year create that year's record, starting at 0.
        if (yearScore == null) {
            yearScore = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCORE);
            yearScore.set("user", userId);
            yearScore.set("year", thisYear());
            yearScore.set("yearscore", 0);
            yearScore.set("praisecount", 0);
        }
        // The score may be negative and there is no floor. For example, 0 plus -1 gives -1.
        yearScore.set("yearscore", yearScore.getInt("yearscore") + score);
        int praiseCount = yearScore.getInt("praisecount");
        if (addPraise) {
            praiseCount++;
        }
        // The praise count never drops below zero. Adding and removing in one call cancel out: 3
        // gives 4, then 3.
        if (removePraise && praiseCount > 0) {
            praiseCount--;
        }
        yearScore.set("praisecount", praiseCount);
        SaveServiceHelper.save(new DynamicObject[]{yearScore});
    }

    // ---------------------------------------------------------------- records

    /** how many first-entry records the user has */
    public static int isFirstEnterApp(Long userId) {
        // Any count above zero means the user has entered before.
        return QueryServiceHelper.query(ENTITY_RECORD, "id", new QFilter[]{new QFilter("user", "=", userId),
            new QFilter("integraltype", "=", TYPE_FIRST_ENTER)}).size();
    }

    public static void insertFirstEnterIntegralRescord(Long userId) {
        // Only the record is written, and the year score is not changed here.
        insertRecord(userId, TYPE_FIRST_ENTER, FIRST_ENTER_SCORE);
    }

    /** the praised user earns the points of a praise */
    public static void insertPraiseIntegralRercord(Long userId) {
        insertRecord(userId, TYPE_PRAISED, PRAISE_SCORE);
        // The record and the score are two separate saves.
        insertUserScore(userId, PRAISE_SCORE, false, false);
    }

    /** a praise taken back takes back the praised user's points of today's praise */
    public static void deletePraiseIntegralRercord(Long userId) {
        // Only today's praise records are found, so a praise from an earlier day keeps its points.
        // The newest comes first.
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY_RECORD, "id",
            new QFilter[]{new QFilter("user", "=", userId), new QFilter("integraltype", "=", TYPE_PRAISED),
                new QFilter("happendate", ">=", startOfToday())}, "happendate desc");
        if (records.isEmpty()) {
            return;
        }
        DynamicObject[] latest = BusinessDataServiceHelper.load(ENTITY_RECORD, "id",
            new QFilter[]{new QFilter("id", "=", records.get(0).get("id"))});
        OperationServiceHelper.executeOperate("delete", ENTITY_RECORD, latest, OperateOption.create());
        insertUserScore(userId, -PRAISE_SCORE, false, false);
    }

    private static void insertRecord(Long userId, int type, int score) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_RECORD);
        record.set("user", userId);
        record.set("integraltype", type);
        record.set("integralscore", score);
        // Stamping the current time lets today's filters find the record.
        record.set("happendate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** the user's point records, latest first */
    public static DynamicObjectCollection queryHistoryIntegralRecord(Long userId) {
        return QueryServiceHelper.query(ENTITY_RECORD, "integraltype,happendate,integralscore",
            new QFilter[]{new QFilter("user", "=", userId)}, "happendate desc");
    }

    // ---------------------------------------------------------------- praises

    public static void insertPraiseRecord(Long praiseUserId, Long praisedUserId) {
        DynamicObject praise = BusinessDataServiceHelper.newDynamicObject(ENTITY_PRAISE);
        praise.set("praiseuser", praiseUserId);
        praise.set("praiseduser", praisedUserId);
        praise.set("praisedate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{praise});
    }

    public static void deletePraiseRecord(Long praiseUserId, Long praisedUserId) {
        // All of today's praises from this user to that one are deleted, and earlier days are
        // kept.
        DynamicObject[] praises = BusinessDataServiceHelper.load(ENTITY_PRAISE, "id", new QFilter[]{
            new QFilter("praiseuser", "=", praiseUserId), new QFilter("praiseduser", "=", praisedUserId),
            new QFilter("praisedate", ">=", startOfToday())});
        if (praises.length > 0) {
            OperationServiceHelper.executeOperate("delete", ENTITY_PRAISE, praises, OperateOption.create());
        }
    }

    /**
     * How many praises each of the users (ids joined by commas; the placeholders stand one for
     * each id) got today.
     */
    public static Map<Long, Integer> getUserCurrentDayPraiseCountMap(String userIds, StringBuilder placeholders) {
        Map<Long, Integer> countMap = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        // Null gives no ids, and pieces that are not digits are skipped. For example, "12, 7,x"
        // gives [12, 7].
        for (String id : StringUtils.split(userIds == null ? "" : userIds, ',')) {
            if (StringUtils.isNumeric(id.trim())) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        // Without a valid id the result is an empty map and no query runs.
        if (ids.isEmpty()) {
            return countMap;
        }
        DynamicObjectCollection praises = QueryServiceHelper.query(ENTITY_PRAISE, "praiseduser",
            new QFilter[]{new QFilter("praiseduser", "in", ids), new QFilter("praisedate", ">=", startOfToday())});
        for (DynamicObject praise : praises) {
            // Users without a praise today are absent from the map rather than mapped to 0.
            countMap.merge(praise.getLong("praiseduser"), 1, Integer::sum);
        }
        return countMap;
    }
}
