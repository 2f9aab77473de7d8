/*
 * Keeps the detail rows (entryentity) under each trip row (tripentry) of a card-style expense form
 * in step with their trip, and extends the base trip-standard check with grouped sum control. Form
 * events copy trip area, travelers, day count and dates from a trip row down to its details, and
 * re-resolve trip areas from the destination city and the organisation field. The overridden base
 * hooks fall back to the trip row's travelers and area when a detail lacks them, and write them
 * back for bills created before the upgrade date. The over-standard check sums the reimbursed
 * amounts of details that share expense item and currency, compares the sum with standard amount
 * times days, and spreads the resulting isover flag across the group and up to the trip's
 * isoverstd flag.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 卡片式表单的差旅费用标准控制基类
 */
public abstract class AbstractTripStdCtrlForCardStylePlugin extends AbstractTripStdCtrlPlugin {

    /**
     * Shared logger for the standard calculation traces written at info and debug level below.
     */
    private static Log logger = LogFactory.getLog(AbstractTripStdCtrlForCardStylePlugin.class);
    /**
     * One key serves two lookups: the application cache first, then ErStdConfig, which holds the
     * upgrade timestamp in epoch milliseconds as a string.
     */
    private static final String stdCtrlUpgradeDate = "stdCtrlUpgradeDate1_0";

    /**
     * Memoised result of isOldBillOfStdCtrl for this plugin instance; null means not yet computed,
     * so the cache and config lookups run at most once per instance.
     */
    private Boolean isOldBillOfStdCtrl_result = null;

    /**
     * 【表单】标准导入后，子单据的信息冗余
     */
    public void afterBindData(EventObject e) {
        // Fills in the redundant detail fields before the base binding logic runs, so anything the
        // base class computes on bind already sees the filled trip area, travelers and isover
        // values.
        afterSrcConvert();
        super.afterBindData(e);
    }

    /**
     * 【表单】分录新增一行后布局成员信息
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only detail rows are handled; rows added to other entries keep whatever defaults the
        // model gives them.
        String entityName = e.getEntryProp().getName();
        if ("entryentity".equals(entityName))
        {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities)
            {
                // The parent row index locates the trip row that owns the new detail, and the
                // detail's own row index plus that parent index address the cell for each setValue
                // below.
                int tripEntryIndex = row.getParentRowIndex();
                DynamicObject tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                        .get(tripEntryIndex);

                int detailIndex = row.getRowIndex();
                // Trip-level values are copied onto the new detail so it starts with the same
                // travelers, area, day count and date range as its trip.
                DynamicObjectCollection travlers = tripEntry.getDynamicObjectCollection("travelers");
                getModel().setValue("trip2travelers", travlers, detailIndex, tripEntryIndex);
                // A missing traveler collection gives a count of 0 instead of failing on size().
                getModel().setValue("trip2travelerscount", travlers == null ? 0 : travlers.size(), detailIndex, tripEntryIndex);
                getModel().setValue("triparea", tripEntry.getDynamicObject("tripentryarea"), detailIndex, tripEntryIndex);
                getModel().setValue("daycount", tripEntry.getInt("tripday"), detailIndex, tripEntryIndex);
                getModel().setValue("trip2startdate", tripEntry.get("startdate"), detailIndex, tripEntryIndex);
                getModel().setValue("trip2enddate", tripEntry.get("enddate"), detailIndex, tripEntryIndex);
            }
        }
    }

    /**
     * 【本类】标准导入后，子单据的信息冗余
     */
    private void afterSrcConvert()
    {
        IDataModel model = getModel();
        // Returns at once unless the data entity's state reports a push change, so ordinary loads
        // of saved bills are left untouched.
        if (!model.getDataEntity().getDataEntityState().isPushChanged()) {
            return;
        }

        final DynamicObjectCollection tripEntryCollction = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < tripEntryCollction.size(); i++)
        {
            final DynamicObject tripEntry = tripEntryCollction.get(i);
            final DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
            DynamicObject tripEntryArea = tripEntry.getDynamicObject("tripentryarea");
            // A trip with no area gets one looked up from its destination city ("to") and the
            // organisation held in the field named by getTripAreaOrgType; the result, possibly
            // null, is written back to the trip row.
            if (tripEntryArea == null)
            {
                String orgType = ErCommonUtils.getTripAreaOrgType();
                DynamicObject org = (DynamicObject) model.getValue(orgType);
                IErTripStdService stdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), getModel().getDataEntity())
                        .getInstance();
                tripEntryArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(tripEntry.getDynamicObject("to")),
                        ErCommonUtils.getPk(org));
                model.setValue("tripentryarea", tripEntryArea, i);
            }

            // Each detail only receives values it lacks: travelers when its collection is empty,
            // area when null, and isover "0" when blank, so values already carried over from the
            // source bill are kept.
            final DynamicObjectCollection detailColl = tripEntryCollction.get(i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < detailColl.size(); j++)
            {
                DynamicObject detailEntry = detailColl.get(j);
                if (detailEntry.getDynamicObjectCollection("trip2travelers").isEmpty())
                {
                    model.setValue("trip2travelers", travelers, j, i);
                }
                if (detailEntry.getDynamicObject("triparea") == null)
                {
                    // Uses the area resolved above, so a trip whose area was just looked up also
                    // fills its details in the same pass.
                    model.setValue("triparea", ErCommonUtils.getPk(tripEntryArea), j, i);
                }
                if (StringUtils.isEmpty(detailEntry.getString("isover")))
                {
                    model.setValue("isover", "0", j, i);
                }

            }
        }
    }

    /**
     * 【表单】属性改变后，相关的信息冗余
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read; its row index is the trip row for trip
        // fields and the detail row (with parentRowIndex as the trip) for detail fields.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();

        switch (propName)
        {
            case "company":
                // A company change can alter which trip areas apply to every destination, so all
                // trip rows are re-resolved.
                refreshAllTripEntryTripArea();
                break;
            case "to":
                DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                // The current area key is passed on so setTripEntryTripArea can skip the write
                // when the new city maps to the same area.
                DynamicObject oldTripArea = tripEntryCollction.get(rowIndex).getDynamicObject("tripentryarea");
                Object oldPkValue = oldTripArea == null ? null : oldTripArea.getPkValue();
                setTripEntryTripArea(rowIndex, newValue, getCompanyId(), oldPkValue);
                break;
            // 行程地区/人员/天数/开始日期/结束日期，需要更新对应子单据
            case "tripentryarea":
                updateDetailPropertyOfTripEntry("triparea", newValue, rowIndex);
                break;
            case "travelers":
                updateDetailPropertyOfTripEntry("trip2travelers", newValue, rowIndex);
                break;
            case "tripday":
                updateDetailPropertyOfTripEntry("daycount", newValue, rowIndex);
                break;
            case "startdate":
                updateDetailPropertyOfTripEntry("trip2startdate", newValue, rowIndex);
                break;
            case "enddate":
                updateDetailPropertyOfTripEntry("trip2enddate", newValue, rowIndex);
                break;
            case "expenseitem":
                // The old value is the expense item the detail is leaving; the group it left may
                // no longer be over standard once this row is gone from it.
                repairIFSumGroupStdIsNotOver(true, (DynamicObject) oldValue, parentRowIndex, rowIndex);
                break;
            case "entrycurrency":
                // Same repair as for expense item, but driven by the currency the detail is
                // leaving.
                repairIFSumGroupStdIsNotOver(false, (DynamicObject) oldValue, parentRowIndex, rowIndex);
                break;
        }

    }

    /**
     * For bills older than the upgrade date this always answers false without consulting the base
     * rule; newer bills use the base rule unchanged.
     */
    @Override
    protected boolean isOnlySetTripStdShowInfoOfEntry(int parentEntryIndex, int curEntryIndex)
    {
        if (isOldBillOfStdCtrl()) {
            return false;
        }

        return super.isOnlySetTripStdShowInfoOfEntry(parentEntryIndex, curEntryIndex);
    }

    /**
     * 【表单】单据是否创建于费用标准控制升级日期之前
     */
    private boolean isOldBillOfStdCtrl()
    {
        // The first call fixes the answer for the life of this plugin instance, so later edits to
        // createtime are not reflected.
        if (isOldBillOfStdCtrl_result != null)
        {
            return isOldBillOfStdCtrl_result;
        }

        // Reads the upgrade date from the application cache and, on a miss, parses it from
        // ErStdConfig and caches it; when the config holds no value the date stays null and every
        // bill counts as new.
        Long upgradeDate = ErCommonUtils.getKeyValueFromAppCache(stdCtrlUpgradeDate, Long.class);
        if (upgradeDate == null)
        {
            String value = ErStdConfig.get(stdCtrlUpgradeDate);
            if (value != null)
            {
                upgradeDate = Long.valueOf(value);
                ErCommonUtils.putKeyValueToAppCache(stdCtrlUpgradeDate, upgradeDate);
            }
        }


        // An unsaved bill without createtime is treated as created now, so with an upgrade date of
        // 1000 and now at 2000 it is new, and it is old only if the upgrade date lies in the
        // future.
        Date createDate = getModel().getDataEntity().getDate("createtime");
        Long createTime;
        if (createDate == null)
        {
            createTime = System.currentTimeMillis();
        }
        else
        {
            createTime = createDate.getTime();
        }

        // Old means strictly created before the upgrade: upgrade 1000 with createtime 999 gives
        // true, while createtime 1000 gives false.
        if (upgradeDate != null && upgradeDate.compareTo(createTime) > 0)
        {
            isOldBillOfStdCtrl_result = Boolean.TRUE;
        }
        else
        {
            isOldBillOfStdCtrl_result = Boolean.FALSE;
        }

        return isOldBillOfStdCtrl_result;
    }

    /**
     * 【本类】子单据的人员信息为空的情况下，取父单据的人员。
     */
    protected Set<Long> getTravelersOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex)
    {
        // A detail with its own travelers is handled entirely by the base class.
        if (entry.getDynamicObjectCollection("trip2travelers").size() > 0)
        {
            return super.getTravelersOfEntry(entry, parentEntryIndex, curEntryIndex);
        }

        DynamicObject tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(parentEntryIndex);
        final DynamicObjectCollection tripEntryTravers = tripEntry.getDynamicObjectCollection("travelers");
        // Only old bills get the trip's travelers written into the empty detail; newer bills just
        // read them without changing the detail.
        if (tripEntryTravers.size() > 0 && isOldBillOfStdCtrl())
        {
            getModel().setValue("trip2travelers", tripEntryTravers, curEntryIndex, parentEntryIndex);
        }

        // Traveler ids come from fbasedataid_id, skipping rows with no linked fbasedataid;
        // collecting into a set drops duplicate travelers.
        return tripEntry.getDynamicObjectCollection("travelers").stream()
                .filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());
    }

    /**
     * 【本类】子单据的出差地区信息为空的情况下，取父单据的出差地区。
     */
    protected DynamicObject getTripAreaOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex)
    {
        // The base class answers first; the trip row's area is only consulted when the detail
        // yields none.
        DynamicObject tripArea = super.getTripAreaOfEntry(entry, parentEntryIndex, curEntryIndex);
        if (tripArea == null)
        {
            tripArea = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(parentEntryIndex)
                    .getDynamicObject("tripentryarea");

            if (tripArea != null)
            {
                // As with travelers, the fallback area is persisted into the detail only for bills
                // created before the upgrade date.
                if (isOldBillOfStdCtrl())
                {
                    getModel().setValue("triparea", tripArea, curEntryIndex, parentEntryIndex);
                }
            }
        }
        return tripArea;
    }

    /**
     * 【本类】刷新所有行程的出差地区信息
     */
    private void refreshAllTripEntryTripArea()
    {
        Long companyId = getCompanyId();
        // A company id of 0 stops the refresh, leaving every trip area as it is.
        if (companyId.compareTo(0L) == 0)
        {
            return;
        }
        DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry");
        logger.info("cacheTripArea");
        // Prefills the city-to-area cache before the loop, so each setTripEntryTripArea call below
        // can be served without a separate query per trip row.
        cacheTripArea(tripEntryCollction);
        logger.info("loopTripEntry size=" + tripEntryCollction.size());
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++)
        {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);

            DynamicObject oldTripArea = tripEntry.getDynamicObject("tripentryarea");
            Object oldPkValue = oldTripArea == null ? null : oldTripArea.getPkValue();
            // Re-resolves each trip from its current destination with the new company id, passing
            // the current area so unchanged areas are not rewritten.
            setTripEntryTripArea(tripEntryIndex, tripEntry.get("to"), companyId, oldPkValue);
        }
        logger.info("loopTripEntry finish");
    }

    /**
     * 【本类】将所有出差城市对应的出差地区缓存到ActionLocalCache中，减少重复查询
     */
    private void cacheTripArea(DynamicObjectCollection tripEntryCollction)
    {
        String orgType = ErCommonUtils.getTripAreaOrgType();
        Long orgId = ErCommonUtils.getPk((DynamicObject) getModel().getValue(orgType));
        // Trip entries without a destination are skipped here.
        Set<Object> toCityIds = tripEntryCollction.stream().filter(v -> v.getDynamicObject("to") != null).map(v -> v.getDynamicObject("to").getPkValue()).collect(Collectors.toSet());
        // Loads in one query every enabled trip area whose city entries include one of the
        // destinations, narrowed by the base data filter for the organisation when one is
        // returned.
        QFilter filter = new QFilter("entryentity.city.id", "in", toCityIds);
        filter.and(new QFilter("enable", "=", true));
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", orgId);
        if (null != baseFilter)
        {
            filter.and(baseFilter);
        }

        Map<String, DynamicObject> cityTripAreaMap = new HashMap<>();
        Map<Object, DynamicObject> tripAreas = BusinessDataServiceHelper.loadFromCache("er_triparea", "id,entryentity.city", new QFilter[] {filter});
        // Keys have the form "cityId,orgId", e.g. "100,200"; when several areas list the same
        // city, the first one iterated wins and later ones are ignored.
        for (DynamicObject tripArea : tripAreas.values())
        {
            DynamicObjectCollection tripAreaEntries = tripArea.getDynamicObjectCollection("entryentity");
            for (DynamicObject tripAreaEntry : tripAreaEntries)
            {
                Object cityId = tripAreaEntry.get("city");
                String key = String.format("%s,%s", ErCommonUtils.getPk(cityId), orgId);
                if (!cityTripAreaMap.containsKey(key))
                {
                    cityTripAreaMap.put(key, tripArea);
                }
            }
        }

        // Stored in the action-local cache under a key named after ErTripStdServiceImp, the
        // service class that setTripEntryTripArea queries through.
        ActionLocalCache.get().put("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.CITY_TRIP_AREA", cityTripAreaMap);
    }

    /**
     * 【本类】设置行程的出差地区信息
     */
    private void setTripEntryTripArea(int rowIndex, Object to, Long orgId, Object oldValuePk)
    {
        // Clearing the destination also clears the trip area.
        if (to == null)
        {
            getModel().setValue("tripentryarea", null, rowIndex);
            return;
        }
        // The cast assumes the city's primary key is a Long.
        Long toCityId = (Long) ((DynamicObject) to).getPkValue();
        String orgType = ErCommonUtils.getTripAreaOrgType();
        DynamicObject org = (DynamicObject) getModel().getValue(orgType);
        IErTripStdService stdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), getModel().getDataEntity())
                .getInstance();
        // The lookup uses the organisation field named by getTripAreaOrgType, not the orgId
        // argument, which only decides whether refreshAllTripEntryTripArea proceeds.
        DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(org));
        if (tripArea != null)
        {
            // Writes only when no area was set before or the resolved area differs, so
            // re-resolving to the same area triggers no value change.
            if (oldValuePk == null || (oldValuePk != null && !tripArea.getPkValue().equals(oldValuePk)))
            {
                getModel().setValue("tripentryarea", tripArea.getPkValue(), rowIndex);
            }
        }
        else
        {
            // A city with no matching area clears any area the trip had.
            getModel().setValue("tripentryarea", null, rowIndex);
        }
    }

    /**
     * 【本类】更新行程的出差地区/人员/天数/开始日期/结束日期
     */
    private void updateDetailPropertyOfTripEntry(String propName, Object newValue, final int tripEntryIndex)
    {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection tripColl = dataEntity.getDynamicObjectCollection("tripentry");
        // Propagation needs the trip row to exist and the bill's billkind to be "0"; otherwise the
        // details keep their values.
        if (tripColl.size() > tripEntryIndex && dataEntity.getString("billkind").equals("0"))
        {
            DynamicObjectCollection detailColl = tripColl.get(tripEntryIndex).getDynamicObjectCollection("entryentity");
            IDataModel model = getModel();
            for (int detailIndex = 0; detailIndex < detailColl.size(); detailIndex++)
            {
                //如果事项是月结，则不同步更新人员/日期/人数
                if (Arrays.asList("trip2travelers", "trip2startdate", "trip2enddate","trip2travelerscount").contains(propName) && SettlementTypeEnum.MONTH_SETTLEMENT.getCode()
                        .equals(detailColl.get(detailIndex).get("settlementtype")))
                {
                    continue;
                }
                // Each detail under the trip receives the new value, addressed by detail index and
                // trip index.
                model.setValue(propName, newValue, detailIndex, tripEntryIndex);
            }
        }
    }

    /**
     * 【本类】明细超标判断，开启汇总控制时再按费用项目、币别分组判断是否超标
     */
    @Override
    protected boolean checkAccdAllowanceEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex, StdPreCalContext stdPreCalContext)
    {
        logger.info(">>>>>>>checkAccdAllowanceEntryStdIsOver>>>>>>sart>>>>");
        boolean curEntryIsOver = false;
        // With only-sum checking on, the per-detail base check is skipped, so curEntryIsOver stays
        // false and only the group result counts.
        boolean tripStdNeedOnlySumCheck = SystemParamterUtil.getTripStdNeedOnlySumCheck(getCompanyId());
        logger.debug("tripStdNeedOnlySumCheck:" + tripStdNeedOnlySumCheck);
        if (!tripStdNeedOnlySumCheck)
        {
            curEntryIsOver = super.checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, curEntryIndex, stdPreCalContext);
        }

        // Starts from the detail's own result, so when the group check below does not apply the
        // method returns the detail's verdict.
        boolean stdSumIsOver = curEntryIsOver;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String billKind = dataEntity.getString("billkind");
        boolean sumcheck = SystemParamterUtil.getTripStdNeedSumCheck(getCompanyId());
        logger.debug("sumcheck:" + sumcheck);
        // Group control applies only to billkind "0" bills with sum checking on, to details not
        // flagged useroutstdctrl, and to details with a currency.
        if ("0".equals(billKind) && sumcheck && !entry.getBoolean("useroutstdctrl") && entry.getDynamicObject("entrycurrency") != null)
        {
            DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            if (tripEntryColl.size() > parentEntryIndex)
            {
                DynamicObjectCollection detailColl = tripEntryColl.get(parentEntryIndex)
                        .getDynamicObjectCollection("entryentity");
                // Grouping is by expense item and currency within this one trip row; details of
                // other trips are never summed together.
                stdSumIsOver = checkSumGroupStdIsOver(entry, detailColl, parentEntryIndex, curEntryIndex, stdPreCalContext, new String[] {"expenseitem", "entrycurrency"});
                String isOver = stdSumIsOver ? "1" : "0";
                //汇总控制，那么费用项目&币别一致的，超标标识一起
                for (int i = 0; i < detailColl.size(); i++)
                {
                    final DynamicObject detailEntry = detailColl.get(i);
                    if (entry.get("expenseitem").equals(detailEntry.get("expenseitem")) && entry.get("entrycurrency").equals(detailEntry.get("entrycurrency")))
                    {
                        // When the group is over, every other detail in it is marked over,
                        // including the tripstdsumupover flag; the current row is left for the
                        // caller, which receives the result.
                        if (stdSumIsOver && i != curEntryIndex)
                        {
                            getModel().setValue("tripstdsumupover", stdSumIsOver, i, parentEntryIndex);
                            getModel().setValue("isover", isOver, i, parentEntryIndex);
                        }
                        else if (!stdSumIsOver && i != curEntryIndex && "1".equals(detailEntry.getString("isover")))
                        {
                            //汇总不超标时，非仅汇总控制要再判断明细自身是否超标
                            if (!tripStdNeedOnlySumCheck)
                            {
                                // A sibling previously flagged "1" is cleared only if its own base
                                // check also passes; in only-sum mode it is cleared outright.
                                boolean result = super.checkAccdAllowanceEntryStdIsOver(detailEntry, parentEntryIndex, i, stdPreCalContext);
                                if (!result)
                                {
                                    getModel().setValue("isover", "0", i, parentEntryIndex);
                                }
                            }
                            else
                            {
                                getModel().setValue("isover", "0", i, parentEntryIndex);
                            }
                        }
                    }
                }
            }

        }
        // Example: in only-sum mode a detail within its own standard but in an over group returns
        // true; in mixed mode either an over detail or an over group returns true.
        return tripStdNeedOnlySumCheck ? stdSumIsOver : curEntryIsOver || stdSumIsOver;
    }

    /**
     * 【本类】分组控制：按费用项目、币别汇总报销金额与标准金额，判断是否超标
     */
    private boolean checkSumGroupStdIsOver(DynamicObject entryObject, DynamicObjectCollection entryColl, int cardIndex,
                                           int rowIndex, StdPreCalContext stdPreCalContext, String... groupPrppertyName)
    {
        boolean isOver = false;
        // Missing input, an empty entry collection, no group properties or an entry type lacking
        // them returns false, i.e. not over.
        if (entryObject == null || entryColl == null || entryColl.isEmpty() || ArrayUtils.isEmpty(groupPrppertyName)
        || !isHaveProperty(entryObject, groupPrppertyName))
        {
            return isOver;
        }

        // Only details whose type has every group property take part; the group of the checked
        // entry is looked up by its key and is empty when no sibling matches.
        Map<String, List<DynamicObject>> sumGroupEntry = entryColl.stream().filter(entry -> isHaveProperty(entry, groupPrppertyName))
                .collect(Collectors.groupingBy(entry -> fetchGroupKey(entry, groupPrppertyName)));
        List<DynamicObject> entryOfGroup = sumGroupEntry
        .getOrDefault(fetchGroupKey(entryObject, groupPrppertyName), new ArrayList<>());

        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumReimAmount = BigDecimal.ZERO;
        DynamicObject tripExp = entryObject.getDynamicObject("expenseitem");
        if (tripExp != null)
        {
            // The standard side uses the checked entry's day count once for the whole group, not a
            // sum of the day counts of the group's details.
            BigDecimal daycount = BigDecimal.valueOf(entryObject.getInt("daycount"));
            String attributeType = tripExp.getString("attribute");
            if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attributeType))
            {
                // 补贴类型，加上顺延天数
                daycount = daycount.add(getTripDelayDay(cardIndex, rowIndex, getCompanyId()));
            }

            // High-season days are zero unless high-season standards are on, in which case the
            // ordinary rate covers only the remaining days.
            BigDecimal highSeasonDays = getTripHighDays(entryObject);
            if (!entryOfGroup.isEmpty())
            {
                // Travelers are read from the trip row that is the entry's parent, not from the
                // detail's trip2travelers.
                DynamicObjectCollection travelers = ((DynamicObject) entryObject.getParent()).getDynamicObjectCollection("travelers");
                List<Long> userIds = travelers.stream().filter(traveler -> traveler.get("fbasedataid") != null)
                .map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
                String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(getCompanyId());
                // With no travelers, or no currency or area, no standard is found and sumStdAmount
                // stays zero, so any positive reimbursed sum in the group counts as over.
                TripStandardDetail tripStdDetail = getSumGroupStd(userIds, entryObject, mulTraStdCtrType, stdPreCalContext);
                if (tripStdDetail != null)
                {
                    //获取标准
                    BigDecimal tripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
                    BigDecimal highSeasonTripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO
                    : tripStdDetail.getHighSeasonStandardamount();
                    String attribute = entryObject.getDynamicObject("expenseitem").getString("attribute");
                    //住宿\人
                    if ("5".equals(attribute) && "max".equals(mulTraStdCtrType))
                    {
                        StringBuilder expenseItemAccommodationBuilder = new StringBuilder();
                        expenseItemAccommodationBuilder.append("tripSTDAmount before multiply:").append(tripSTDAmount).append(";")
                                .append("userIds.size():").append(userIds == null ? null : userIds.size()).append(";")
                                .append("highSeasonTripSTDAmount before multiply:").append(highSeasonTripSTDAmount).append(";")
                                .append("userIds.size():").append(userIds == null ? null : userIds.size()).append(";");

                        // Under the "max" control type for attribute "5", both rates scale by
                        // traveler count, e.g. a 300 rate with 2 travelers becomes 600.
                        tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                        highSeasonTripSTDAmount = highSeasonTripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                        expenseItemAccommodationBuilder.append("tripSTDAmount after multiply :").append(tripSTDAmount).append(";");
                        expenseItemAccommodationBuilder.append("highSeasonTripSTDAmount  after multiply :").append(highSeasonTripSTDAmount)
                        .append(";");
                        logger.debug(expenseItemAccommodationBuilder.toString());
                    }


                    StringBuilder sumStdAmountBuilderProcess = new StringBuilder();
                    sumStdAmountBuilderProcess.append("sumStdAmount:").append(sumStdAmount).append(";");
                    sumStdAmountBuilderProcess.append("tripSTDAmount:").append(tripSTDAmount).append(";");
                    sumStdAmountBuilderProcess.append("daycount:").append(daycount).append(";");
                    sumStdAmountBuilderProcess.append("highSeasonDays:").append(highSeasonDays).append(";");
                    sumStdAmountBuilderProcess.append("highSeasonTripSTDAmount:").append(highSeasonTripSTDAmount).append(";");
                    logger.debug(sumStdAmountBuilderProcess.toString());

                    // Standard total is rate × (days − high days) + high rate × high days; e.g.
                    // rate 300, 5 days, 2 high days at 400 gives 900 + 800 = 1700.
                    sumStdAmount = sumStdAmount.add(tripSTDAmount.multiply(daycount.subtract(highSeasonDays)))
                    .add(highSeasonTripSTDAmount.multiply(highSeasonDays));

                    logger.debug("sumStdAmount after calculate:" + sumStdAmount);

                }
                StringBuilder oriEntryAmountBuilder = new StringBuilder();
                for (final DynamicObject entry : entryOfGroup)
                {
                    // Reimbursed amounts (orientryamount) of all details in the group are added,
                    // e.g. 1000 + 800 = 1800.
                    sumReimAmount = sumReimAmount.add(entry.getBigDecimal("orientryamount"));
                    oriEntryAmountBuilder.append("orientryamount:").append(entry.getBigDecimal("orientryamount")).append(";")
                    .append("sumReimAmount:").append(sumReimAmount).append(";");

                }
                logger.debug(oriEntryAmountBuilder.toString());
            }
            StringBuilder builder = new StringBuilder();
            builder.append("sumReimAmount:").append(sumReimAmount).append(";").append("sumStdAmount:").append(sumStdAmount).append(";");
            logger.debug(builder.toString());
            // Over only when the reimbursed sum strictly exceeds the standard: 1800 against 1700
            // is over, while an equal sum is not.
            if (sumReimAmount.compareTo(sumStdAmount) > 0)
            {
                isOver = true;
            }
        }
        return isOver;
    }

    /**
     * 【表单】根据行程上是否有超标明细，同步行程的超标标识
     */
    @Override
    protected CheckEntryStdResult afterCheckEntryStdIsOver(boolean entryIsOver, int tripEntryIndex, int detailIndex)
    {
        // An over result from the base class forces isoverstd true; otherwise the trip is still
        // over if any of its details carries isover "1".
        CheckEntryStdResult result = super.afterCheckEntryStdIsOver(entryIsOver, tripEntryIndex, detailIndex);
        boolean isOver = result.isOver();
        //如果已超标，直接更新为超标
        if (!isOver)
        {
            DynamicObject tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
            .get(tripEntryIndex);
            DynamicObjectCollection detailColl = tripEntry.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < detailColl.size(); i++)
            {
                final DynamicObject detailEntry = detailColl.get(i);
                if ("1".equals(detailEntry.getString("isover")))
                {
                    isOver = true;
                    break;
                }
            }
            // The XOR writes isoverstd only when the computed flag differs from the stored one,
            // avoiding a redundant model change.
            if (isOver ^ tripEntry.getBoolean("isoverstd"))
            {
                getModel().setValue("isoverstd", isOver, tripEntryIndex);
            }
            return result;
        }
        getModel().setValue("isoverstd", isOver, tripEntryIndex);
        return result;
    }
    /**
     * 【本类】分组key
     *
     * @param entryObject
     * @param groupPrppertyName
     * @return
     */
    private static String fetchGroupKey(DynamicObject entryObject, String... groupPrppertyName)
    {
        // Concatenates the group values without a separator, using the primary key for base data
        // and the raw value otherwise, and skipping nulls; expense item 101 with currency 1 gives
        // "1011".
        StringBuilder sb = new StringBuilder();
        if (groupPrppertyName != null && groupPrppertyName.length > 0)
        {
            for (int i = 0; i < groupPrppertyName.length; i++)
            {
                Object property = entryObject.get(groupPrppertyName[i]);
                if (property instanceof DynamicObject)
                {
                    sb.append(((DynamicObject) property).getPkValue());
                }
                else
                {
                    if (property != null)
                    {
                        sb.append(property);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 【本类】是否包含全部分组属性
     *
     * @param entryObject
     * @param groupPrppertyName
     * @return
     */
    private boolean isHaveProperty(DynamicObject entryObject, String... groupPrppertyName)
    {
        // An empty name list means no grouping and yields false; otherwise every name must be a
        // property of the entry's entity type.
        if (ArrayUtils.isEmpty(groupPrppertyName))
        {
            return false;
        }

        boolean isHave = true;
        DataEntityPropertyCollection propertyCollection = entryObject.getDataEntityType().getProperties();
        for (int i = 0; i < groupPrppertyName.length; i++)
        {
            isHave = isHave && propertyCollection.containsKey(groupPrppertyName[i]);
        }
        return isHave;
    }

    /**
     * 【表单】旺季天数，未开启旺季标准时为0
     * @param entry
     * @return
     */
    protected BigDecimal getTripHighDays(DynamicObject entry)
    {
        // Returns zero when high-season standards are off, so the whole day count is priced at the
        // ordinary rate.
        if (!isOpenHighSeasonStd())
        {
            return BigDecimal.ZERO;
        }

        return entry.getBigDecimal("originhighseasondays");
    }

    /**
     * 【本类】汇总控制时，费用项目或币别变更后，原分组不再超标则重新判断该分组下已超标的明细
     */
    protected boolean repairIFSumGroupStdIsNotOver(boolean isExpenseItem, DynamicObject expenseItemOrentryCurrency, int parentEntryIndex, int curEntryIndex)
    {
        boolean sumcheck = SystemParamterUtil.getTripStdNeedSumCheck(getCompanyId());
        boolean result = false;
        Long expense = null;
        Long entryCurrency = null;
        DynamicObject expenseItem = null;
        // The changed field's old value comes from the argument, while the other half of the group
        // key is read from the row's current value, rebuilding the key of the group the row left.
        if (isExpenseItem)
        {
            expense = ErCommonUtils.getPk(expenseItemOrentryCurrency);
            expenseItem = expenseItemOrentryCurrency;
            entryCurrency = ErCommonUtils.getPk(getModel().getValue("entrycurrency", curEntryIndex, parentEntryIndex));
        }
        else
        {
            entryCurrency = ErCommonUtils.getPk(expenseItemOrentryCurrency);
            expenseItem = (DynamicObject) getModel().getValue("expenseitem", curEntryIndex, parentEntryIndex);
            expense = ErCommonUtils.getPk(expenseItem);
        }


        // Repair only runs when both keys are known and the expense item's attribute is one of
        // ACCD_ALLOWANCE_ATTRIBUTE.
        if (expense != null && entryCurrency != null && Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(expenseItem.getString("attribute")))
        {
            final DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            if (sumcheck && tripEntryColl.size() > parentEntryIndex)
            {
                DynamicObjectCollection detailColl = tripEntryColl.get(parentEntryIndex).getDynamicObjectCollection("entryentity");
                String[] keys = {"expenseitem", "entrycurrency"};
                Map<String, List<DynamicObject>> sumGroupEntry = detailColl.stream().filter(entry -> isHaveProperty(entry, keys)).collect(Collectors.groupingBy(entry -> fetchGroupKey(entry, keys)));
                StringBuilder sb = new StringBuilder();
                // Builds the key the same way fetchGroupKey does, so expense 101 with currency 1
                // looks up group "1011".
                sb.append(expense).append(entryCurrency);

                List<DynamicObject> entryOfGroup = sumGroupEntry.getOrDefault(sb.toString(), new ArrayList<>());
                if (entryOfGroup.size() > 0)
                {
                    // The group's first remaining detail is checked against the whole collection;
                    // if the old group is still over, nothing is cleared and false is returned.
                    boolean isOver = checkSumGroupStdIsOver(entryOfGroup.get(0), detailColl, parentEntryIndex, curEntryIndex, null, keys);
                    if (isOver)
                    {
                        return result;
                    }
                    for (int i = 0; i < detailColl.size(); i++)
                    {
                        DynamicObject entry = detailColl.get(i);
                        // Only details still flagged "1" with the same expense item and currency
                        // are rechecked individually, and one that passes its own base check is
                        // cleared to "0".
                        if ("1".equals(entry.getString("isover")) && expenseItem.equals(entry.getDynamicObject("expenseitem")) && entryCurrency.equals(ErCommonUtils.getPk(entry.getDynamicObject("entrycurrency"))))
                        {
                            //超标的明细重新判断下
                            boolean check = super.checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, i, null);
                            if (!check)
                            {
                                getModel().setValue("isover", "0", i, parentEntryIndex);
                                // Returns true when at least one detail had its over flag cleared.
                                result = true;
                            }
                        }
                    }
                }

            }

            return result;
        }
        return result;
    }

    /**
     * Marks in the action-local cache that detail rows are being deleted, so code later in the
     * same action can tell a deletion is under way.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e)
    {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "entryentity"))
        {
            ActionLocalCache.get().put("isDeleteEntryEntity", true);
        }
    }

    /**
     * After detail rows are removed, every standard is recalculated, trip over flags are rebuilt
     * from the remaining details and the detail grid is refreshed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e)
    {
        super.afterDeleteRow(e);
        String entityName = e.getEntryProp().getName();
        if ("entryentity".equals(entityName))
        {
            ActionLocalCache.get().put("isDeleteEntryEntity", true);
            updateAllStd(false, true);
            setTripOver();
            getView().updateView("entryentity");
        }
    }

    /**
     * 通过聚合分组查询标准
     */
    private TripStandardDetail getSumGroupStd(List<Long> userIds, DynamicObject entryObject,
                                              String mulTraStdCtrType, StdPreCalContext stdPreCalContext)
    {
        StringBuilder userIdsBuilder = new StringBuilder();
        userIdsBuilder.append("userIds == null : ").append(userIds == null).append(";")
        .append("userIds.size() : ").append(userIds.size()).append(";");
        logger.debug(userIdsBuilder.toString());
        // No travelers means no standard is looked up and null is returned.
        if (userIds == null || userIds.size() == 0)
        {
            return null;
        }
        DynamicObject entryCurrency = entryObject.getDynamicObject("entrycurrency");
        DynamicObject tripArea = entryObject.getDynamicObject("triparea");
        DynamicObject expenseItem = entryObject.getDynamicObject("expenseitem");
        // A detail area that is null or has key 0 falls back to the area of its parent trip row.
        if (tripArea == null || (Long) tripArea.getPkValue() == 0L)
        {
            tripArea = ((DynamicObject) entryObject.getParent()).getDynamicObject("tripentryarea");
        }

        // Tags the thread-local once with this class name and, when the grandparent entity has a
        // billno property, its bill number; a value already set by another caller is kept.
        if (TripStandardUtils.threadLocal.get() == null)
        {
            if (entryObject.getParent() != null && entryObject.getParent() instanceof DynamicObject
            && ((DynamicObject) entryObject.getParent()).getParent() instanceof DynamicObject
            && ((DynamicObject) ((DynamicObject) entryObject
            .getParent()).getParent()).containsProperty("billno"))
            {
                TripStandardUtils.threadLocal.set("AbstractTripStdCtrlForCardStylePlugin-----"
                + ((DynamicObject) ((DynamicObject) entryObject.getParent()).getParent()).get("billno"));
            }
            else
            {
                TripStandardUtils.threadLocal.set("AbstractTripStdCtrlForCardStylePlugin-----");
            }
        }

        TripStandardDetail tripStdDetail = null;
        if (entryCurrency != null && tripArea != null)
        {
            String parame = (String) TripStandardUtils.threadLocal.get();
            AbstractFormPlugin formPluginDe = this;
            // During a submit flagged by the thread-local tag, the standard lookup receives no
            // form plugin.
            if (parame != null && parame.contains("AbstractTripStdCtrlPlugin-submit"))
            {
                formPluginDe = null;
            }
            List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds, formPluginDe, mulTraStdCtrType,
            entryCurrency.getPkValue(), tripArea.getPkValue(),
            expenseItem, getExtMap(entryObject, -1, -1), stdPreCalContext);

            // Only the first standard returned is used; an empty or null list yields null.
            tripStdDetail = tripStdDetailList != null && !tripStdDetailList.isEmpty() ?
            tripStdDetailList.get(0) : null;
        }
        printStdDetail(tripStdDetail);
        return tripStdDetail;
    }

    /**
     * Writes each field of the matched standard to the debug log, or the null value when none was
     * found.
     */
    protected void printStdDetail(TripStandardDetail tripStdDetail)
    {
        if (tripStdDetail == null)
        {
            logger.debug("tripStdDetail:" + tripStdDetail);
        }
        else
        {
            StringBuilder stdDetailBuilder = new StringBuilder("tripStdDetail ^^^^^ ");
            stdDetailBuilder.append("tripStdDetail.getCurrency():").append(tripStdDetail.getCurrency()).append(";")
            .append("tripStdDetail.getTripstandardtype():").append(tripStdDetail.getTripstandardtype()).append(";")
            .append("tripStdDetail.getTripArea():").append(tripStdDetail.getTripArea()).append(";")
            .append("tripStdDetail.getUserOutStdCtrl():").append(tripStdDetail.getUserOutStdCtrl()).append(";")
            .append("tripStdDetail.getStandardamount():").append(tripStdDetail.getStandardamount()).append(";")
            .append("tripStdDetail.getHighSeasonStandardamount():").append(tripStdDetail.getHighSeasonStandardamount()).append(";")
            .append("tripStdDetail.getStdAndHighSeasonDetailDes():").append(tripStdDetail.getStdAndHighSeasonDetailDes()).append(";")
            .append("tripStdDetail.getStdDetailDes():").append(tripStdDetail.getStdDetailDes()).append(";");
            logger.debug(stdDetailBuilder.toString());
        }
    }

    /**
     * 计算行程的超标标识
     */
    protected void setTripOver()
    {
        // Rebuilds every trip's isoverstd from scratch: true when any of its details reads as
        // over, false otherwise, including trips with no details.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dataEntity.get("tripentry");
        for (int i = 0; i < dynamicObjectCollection.size(); i++)
        {
            DynamicObjectCollection entrys = dynamicObjectCollection.get(i)
            .getDynamicObjectCollection("entryentity");
            if (entrys != null && entrys.stream().anyMatch(m -> m.getBoolean("isover")))
            {
                getModel().setValue("isoverstd", true, i);
            }
            else
            {
                getModel().setValue("isoverstd", false, i);
            }
        }
    }

}
