/*
 * Fills the description field of a travel, public, daily reimbursement or daily loan bill from a
 * text template kept on the expense item. setDiscription reads the first expense or trip entry row
 * to find the expense item, a date or date range and a destination, and stores each value under
 * its placeholder key. putTripInfoTogether then replaces those placeholders in the item's template
 * text. The placeholder keys are localized strings, so the template and the lookup keys have to
 * use the same resource text.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Only its static method and helpers do the work; a form view is passed in by the caller.
 */
public class ErTripReimAutoWriteDescription extends AbstractFormPlugin {
    /**
     * Entity ids of the bills the description logic applies to; for any other form setDiscription
     * returns without doing anything.
     */
    private static final String[] BILL_ENTRY = new String[] {"er_tripreimbursebill", "er_publicreimbursebill", "er_dailyreimbursebill", "er_dailyloanbill"};
    private static final Log logger = LogFactory.getLog(ErTripReimAutoWriteDescription.class);

    /**
     * Placeholder for the expense item name, loaded through ResManager so the key follows the
     * current language's resources.
     */
    public static String getEXP_ITEM_NAME() {
        return ResManager.loadKDString("@费用项目", "ErTripReimAutoWriteDescription_0", "fi-er-formplugin", new Object[0]);
    }
    /**
     * Placeholder for the date or date range.
     */
    public static String getDATE() {
        return ResManager.loadKDString("#日期", "ErTripReimAutoWriteDescription_1", "fi-er-formplugin", new Object[0]);
    }
    /**
     * Placeholder for the destination; getPLACE is a second placeholder that receives the same
     * value.
     */
    public static String getLOCAL() {
        return ResManager.loadKDString("$目的地", "ErTripReimAutoWriteDescription_2", "fi-er-formplugin", new Object[0]);
    }
    //地点
    public static String getPLACE() {
        return ResManager.loadKDString("$地点", "ErTripReimAutoWriteDescription_5", "fi-er-formplugin", new Object[0]);
    }

    /**
     * Every early return leaves the description field unchanged.
     */
    public static void setDiscription(IFormView view) {

        String entryId = view.getEntityId();
        if (!Arrays.asList(BILL_ENTRY).contains(entryId)) {
            return;
        }

        IDataModel model = view.getModel();
        DynamicObjectCollection expColl = null;
        DataEntityPropertyCollection dataEntityColl = model.getDataEntityType().getProperties();
        logger.info("expCollection : " + dataEntityColl);
        // Trip entries are preferred when a bill has both entry collections; a bill with neither
        // gets no description.
        if (dataEntityColl.containsKey("tripentry")) {
            expColl = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        } else if (dataEntityColl.containsKey("expenseentryentity")) {
            expColl = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        } else {
            logger.info("tripentry和expenseentryentity属性未找到");
            return;
        }

        // Defaults to "0" when the bill has no billkind property, so every billkind "1" branch
        // below is skipped.
        String billKind = "0";
        if (dataEntityColl.containsKey("billkind")) {
            billKind = model.getDataEntity(true).getString("billkind");
        }
        if (expColl.size() <= 0) {
            logger.info("费用/差旅明细分录为空");
            return;
        }
        // Only the first row of the entry collection feeds the description.
        DynamicObject expInfo = expColl.get(0);
        DataEntityPropertyCollection expProperColl = expInfo.getDataEntityType().getProperties();

        DynamicObject expenseItemInfo = null;
        if (expProperColl.containsKey("tripexpenseitem")) {
            // When the row has a trip expense item but the bill has no billkind, no item is chosen
            // and the method returns at the null check below.
            if (dataEntityColl.containsKey("billkind")) {
                if (StringUtils.equals("1", billKind)) {
                    expenseItemInfo = model.getDataEntity(true).getDynamicObject("headexpenseitem");
                } else {
                    expenseItemInfo = expInfo.getDynamicObject("tripexpenseitem");
                }
            }
        } else if (expProperColl.containsKey("expenseitem")) {
            expenseItemInfo = expInfo.getDynamicObject("expenseitem");
        } else {
            logger.info("tripexpenseitem和expenseitem属性未找到");
            return;
        }
        if (expenseItemInfo == null) {
            logger.info("费用/差旅项目为空");
            return;
        }
        // Each key is a placeholder string and each value is the text that replaces it.
        Map<String, String> billInfo = Maps.newHashMap();
        //获取费用单据费用项目
        billInfo.put(ErTripReimAutoWriteDescription.getEXP_ITEM_NAME(), expenseItemInfo.getString("name"));

        //获取单据的日期
        if (StringUtils.equals("1", billKind)) {
            //billkind 为 1 时，从 entryentity 首行获取行程的开始和结束日期
            if (expProperColl.containsKey("entryentity")) {
                // For billkind "1" the dates and destination come from the first row of the
                // entry's nested "entryentity" collection; when that collection is empty, no date
                // and no destination are recorded.
                DynamicObjectCollection itemEntry = expInfo.getDynamicObjectCollection("entryentity");
                if (!itemEntry.isEmpty()) {
                    DynamicObject item = itemEntry.get(0);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date st = item.getDate("trip2startdate");
                    Date et  = item.getDate("trip2enddate");
                    if (st != null && et != null) {
                        String start = sdf.format(st);
                        String end = sdf.format(et);
                        // The range format itself comes from a resource string, so the text
                        // joining the two dates follows the language.
                        billInfo.put(ErTripReimAutoWriteDescription.getDATE(), String.format(ResManager.loadKDString("%1$s至%2$s", "ErTripReimAutoWriteDescription_6", "fi-er-formplugin", new Object[0]), start, end));
                    } else {
                        logger.info("日期为空");
                        // A missing date is stored as a single space, so the date placeholder is
                        // still replaced instead of being left in the text.
                        billInfo.put(ErTripReimAutoWriteDescription.getDATE(), " ");
                    }
                }
            }
        } else {
            if (expProperColl.containsKey("startdate")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date st = expInfo.getDate("startdate");
                Date et  = expInfo.getDate("enddate");
                if (st != null && et != null) {
                    String start = sdf.format(st);
                    String end = sdf.format(et);
                    billInfo.put(ErTripReimAutoWriteDescription.getDATE(), String.format(ResManager.loadKDString("%1$s至%2$s", "ErTripReimAutoWriteDescription_6", "fi-er-formplugin", new Object[0]), start, end));
                } else {
                    logger.info("日期为空");
                    billInfo.put(ErTripReimAutoWriteDescription.getDATE(), " ");
                }
            }else if (expProperColl.containsKey("happendate")) {
                // A single occurrence date is reduced to year and month only.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                Date hd = expInfo.getDate("happendate");
                if (hd != null) {
                    String happen = sdf.format(hd);
                    billInfo.put(ErTripReimAutoWriteDescription.getDATE(), happen);
                } else {
                    logger.info("日期为空");
                    billInfo.put(ErTripReimAutoWriteDescription.getDATE(), " ");

                }
            } else {
                // With no date field at all, nothing is stored and the date placeholder stays in
                // the template as written.
                logger.info("日期为空");
            }
        }

        //获取单据的目的地
        if (StringUtils.equals("1", billKind)) {
            //billkind 为 1 时，从 entryentity 首行获取目的地
            if (expProperColl.containsKey("entryentity")) {
                DynamicObjectCollection itemEntry = expInfo.getDynamicObjectCollection("entryentity");
                if (!itemEntry.isEmpty()) {
                    DynamicObject item = itemEntry.get(0);
                    // A missing destination is stored as a single space, in the same way as a
                    // missing date.
                    DynamicObject to = item.getDynamicObject("trip2to");
                    if (to == null) {
                        logger.info("日期为空");
                        billInfo.put(ErTripReimAutoWriteDescription.getLOCAL(), " ");
                    } else {
                        String local = to.getLocaleString("name").toString();
                        billInfo.put(ErTripReimAutoWriteDescription.getLOCAL(), local);
                    }
                }
            }
        } else {
            // Rows without a "to" property record no destination, which lets putTripInfoTogether
            // remove the destination placeholders.
            if (expProperColl.containsKey("to")) {
                DynamicObject to = expInfo.getDynamicObject("to");
                if (to == null) {
                    logger.info("日期为空");
                    billInfo.put(ErTripReimAutoWriteDescription.getLOCAL(), " ");
                } else {
                    String local = to.getLocaleString("name").toString();
                    billInfo.put(ErTripReimAutoWriteDescription.getLOCAL(), local);
                }
            }
        }

        //用费用项目的报销描述模板替换占位符生成描述

        String reimDisc = expenseItemInfo.getString("reimbursediscription");
        // Writes only a non-empty result, so an item with no template leaves any existing
        // description alone.
        String description = ErTripReimAutoWriteDescription.putTripInfoTogether(billInfo, reimDisc);
        if (description != null && !description.isEmpty()) {
            view.getModel().setValue("description", description);
        }

    }

    /**
     * Returns null for a null or empty template; otherwise replaces every occurrence of each
     * placeholder that has a value.
     */
    private static String putTripInfoTogether(Map<String, String> billInfo, String reimDisc) {
        //如果报销描述是空的，就直接返回
        if (reimDisc == null || reimDisc.isEmpty()) {
            logger.info("come in there one , description is nothing , there 4");
            return null;
        }
        String date = billInfo.get(ErTripReimAutoWriteDescription.getDATE());
        if (date != null) {
            if (reimDisc.contains(getDATE())) {
                reimDisc = reimDisc.replace(getDATE(), date);
            }
        }
        String expItemName = billInfo.get(ErTripReimAutoWriteDescription.getEXP_ITEM_NAME());
        if (expItemName != null) {
            if (reimDisc.contains(getEXP_ITEM_NAME())) {
                reimDisc = reimDisc.replace(getEXP_ITEM_NAME(), expItemName);
            }

        }
        String local = billInfo.get(ErTripReimAutoWriteDescription.getLOCAL());
        // The destination placeholder wins over the place placeholder: a template holding both
        // gets only the destination one filled, and the place one stays as written.
        if (local != null && reimDisc.contains(getLOCAL())) {
            reimDisc = reimDisc.replace(getLOCAL(), local);
        } else if (local != null && reimDisc.contains(getPLACE())) {
            reimDisc = reimDisc.replace(getPLACE(), local);
        } else {
            // Reached when there is no location or the template holds neither placeholder; both
            // are stripped, so "@费用项目 $地点" with item "Taxi" becomes "Taxi ".
            reimDisc = reimDisc.replace(getPLACE(), "");
            reimDisc = reimDisc.replace(getLOCAL(), "");
            logger.info("local is nothing");
        }
        return reimDisc;

    }
}
