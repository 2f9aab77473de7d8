/*
 * Creates sub accounts at the travel supplier one by one, sending each row's main and sub account
 * names, the number of the record that owns the entry, the related organisation's key and the
 * automatic flag. A row counts as created only when the supplier's reply passes accepted; the row
 * then gets its creation time stamped. Blank names, refusals and exceptions each count as failures
 * without stopping the loop, and the two counts make up the returned message.
 */
package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * The company accounts with the travel supplier: a main account with sub accounts per
 * organisation ("mainaccountname", "subaccountname", "accountrelorg"), created at the supplier.
 */
public class CorpAccountSettingUtils {

    private static final Log logger = LogFactory.getLog(CorpAccountSettingUtils.class);
    private static final String ACCOUNT_SETTING = "er_corpaccountsetting";

    private CorpAccountSettingUtils() {
    }

    /**
     * Creates the chosen sub accounts at the supplier; each created row records when
     * ("generatetime", "generatetimestr"). Returns what came of it.
     */
    public static String generateCorpAccount(List<DynamicObject> subAccounts, List<Integer> rowIndexes,
        DynamicObjectCollection entry, Boolean automatic) {
        int success = 0;
        int fail = 0;
        // A new formatter per call, since SimpleDateFormat keeps state while formatting and is not
        // shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject subAccount : subAccounts) {
            String mainAccount = subAccount.getString("mainaccountname");
            String subAccountName = subAccount.getString("subaccountname");
            // Rows without both names are counted as failures and never sent to the supplier.
            if (StringUtils.isBlank(mainAccount) || StringUtils.isBlank(subAccountName)) {
                fail++;
                continue;
            }
            Map<String, Object> params = new HashMap<>(8);
            params.put("entryentity.mainaccountname", mainAccount);
            params.put("entryentity.subaccountname", subAccountName);
            // The entry's parent is taken as the record holding the entry.
            params.put("number", ((DynamicObject) entry.getParent()).getString("number"));
            params.put("accountrelorg", ErCommonUtils.getPk(subAccount.get("accountrelorg")));
            params.put("automatic", automatic);
            try {
                Object result = TripCommonUtil.invoke(Supplier.XIECHENG.name(), ACCOUNT_SETTING, null, null, params);
                if (!accepted(result)) {
                    logger.error("sub account refused by the supplier: " + subAccountName + " " + result);
                    fail++;
                    continue;
                }
                // One Date feeds both fields, so the stored time and its text always agree.
                Date now = new Date();
                subAccount.set("generatetime", now);
                subAccount.set("generatetimestr", format.format(now));
                success++;
            } catch (Exception e) {
                logger.error("sub account not created: " + subAccountName, e);
                fail++;
            }
        }
        // For example, three rows with one blank, one refused and one accepted give one success
        // and two failures.
        return String.format(ResManager.loadKDString("子账户生成成功%1$s个，失败%2$s个。", "CorpAccountSettingUtils_0",
            "fi-er-business"), success, fail);
    }

    /** Whether the supplier took the request: the field mapping's first result says success. */
    private static boolean accepted(Object result) {
        // Anything but a non-empty List is rejected; a success given as the text "true" is also
        // rejected.
        Object first = result instanceof List && !((List<?>) result).isEmpty() ? ((List<?>) result).get(0) : null;
        return first instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) first).get("success"));
    }
}
