package kd.fi.er.opplugin.daily.web.importplugin.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the entry and bill imports: looking up base data by the numbers an import file gives,
 * and failing a row.
 */
public class ImportUtils {

    private ImportUtils() {
    }

    public static DynamicObject getUserByNumber(String number) {
        return byNumber("bos_user", number);
    }

    public static DynamicObject getOrgByNumber(String number) {
        return byNumber("bos_org", number);
    }

    public static DynamicObject getCurrencyIdByNumber(String number) {
        return byNumber("bd_currency", number);
    }

    private static DynamicObject byNumber(String entity, String number) {
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /** Logs the message against the row, marks the import failed and answers false. */
    public static boolean assertFalse(ImportLogger logger, Integer rowNum, String message) {
        logger.log(rowNum, message);
        logger.fail();
        return false;
    }
}
