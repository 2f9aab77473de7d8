/*
 * Converts trip request bills into a trip reimbursement bill, and limits which request bills can
 * be picked for it. When the pick list is drawn, a filter keeps request bills linked to the
 * applier that are in status E, are not loans, use the target's currency and are not already
 * chosen. Under one company parameter, it also drops bills already tied to a reimbursement. After
 * field mapping, each target bill gets its traveler flag, cost owner on each trip row and summary
 * data on the write-off rows. It also gets expense detail rows built from unreimbursed orders, the
 * vehicles, travelers and multi-way destinations of the source trip rows, and default expense
 * items for each trip. Every step matches target trip rows to source trip rows through the source
 * trip entry id, and later steps read rows that earlier ones filled, so the call order matters.
 */
package kd.fi.er.formplugin.botp.up;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 差旅申请单下推差旅报销单 选单页面插件
 */

public class TripReqToTripReimburseSelectBillPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Adding the source trip entry id to the query is what lets afterFieldMapping read
        // "tripentry.id" from each converted source row and tie it to the target trip row that
        // carries the same tripentrysourceid.
        e.addSrcField("tripentry.id");
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs event) {
        DynamicObject targetBill = event.getTargetDataEntity();
        // The filter is built from the target bill as it stands when the pick list opens, so its
        // applier, write-off rows, currency and company decide which request bills are offered.
        QFilter qFilter = tripReqSelectBillSetFilter(targetBill);
        event.setPlugFilter(qFilter);
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // Only a bill that is not yet flagged is checked here; the flag can be raised from a
            // linked request bill but is never cleared by this code.
            boolean isTravelers = targetBill.getBoolean("istravelers");

            if (!isTravelers) {
                DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("writeoffapply");
                // Blank source ids are dropped before Long.valueOf, so write-off rows with no
                // source request bill do not throw NumberFormatException.
                Set<Long> idSet = entry.stream().map(row -> row.getString("sourceapplybillid"))
                        .filter(StringUtils::isNotBlank)
                        .map(Long::valueOf)
                        .collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", idSet);
                qFilter.and("istravelers", "=", Boolean.TRUE);
                // True as soon as any one of the linked request bills has istravelers set.
                boolean upBillIsTravelers = QueryServiceHelper.exists("er_tripreqbill", new QFilter[]{qFilter});
                if (upBillIsTravelers) {
                    targetBill.set("istravelers", upBillIsTravelers);
                }
            }
            // Every trip row takes the header cost department and cost company, replacing whatever
            // field mapping wrote to those row fields.
            DynamicObjectCollection tripEntry = targetBill.getDynamicObjectCollection("tripentry");
            for (DynamicObject row : tripEntry) {
                row.set("entrycostdept", targetBill.get("costdept"));
                row.set("entrycostcompany", targetBill.get("costcompany"));
            }
            DynamicObjectCollection writeOffApplyEntity = targetBill.getDynamicObjectCollection("writeoffapply");
            List<String> billNumbers = new LinkedList<>();
            for (DynamicObject row : writeOffApplyEntity) {
                billNumbers.add(row.getString("applybillno"));
            }
            // setMobShowData fills the summary columns of each write-off row from its request bill
            // before the relate count is updated with the same bill numbers.
            setMobShowData(writeOffApplyEntity, billNumbers);
            CommonServiceHelper.updateRelateCount(billNumbers, writeOffApplyEntity);
            // Each element is one source row as returned by the conversion query; genOrderEntrys
            // and the loop below read this same list, the loop by position.
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

            // Order entries are generated before travelers are copied from the source trip rows,
            // so the traveler sets read inside genOrderEntrys are the ones field mapping left on
            // the target rows.
            genOrderEntrys(billDataEntity, e.getFldProperties(), targetBill);

            // distinct() makes each source bill load only once even when several of its trip rows
            // were converted; that also keeps source trip entry ids unique for the toMap call in
            // tripEntrySetVehicleAndTravlerForDraw.
            Object[] sourceBills = convertSourceBillRows.stream().map(l -> srcfldPro.get("id").getValue(l)).distinct().collect(Collectors.toList()).toArray();
            DynamicObject[] sourceBillCollection = BusinessDataServiceHelper.load(sourceBills, getSrcMainType());
            tripEntrySetVehicleAndTravlerForDraw(sourceBillCollection, targetBill);
            setTripMulWayTo(sourceBillCollection, targetBill);
            // i is the position of the converted source row and is passed on as the fallback
            // target trip row. For example, the third source row gives i = 2, and target trip row
            // 2 is used if no row carries its source trip id.
            for (int i = 0; i < convertSourceBillRows.size(); i++) {
                // 费用承担单位（公司）
                Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
                // 根据源单行的id加载源单
                DynamicObject sourceBillDynamicObject = BusinessDataServiceHelper.loadSingle(srcfldPro.get("id").getValue(convertSourceBillRows.get(i)), getSrcMainType().getName(),
                        "id,tripentry.id,tripentry.vehicle,tripentry.vehicles,tripentry.travelers,tripentry.mulwayto");
                // 按行程区分要设置到费用明细列表的费用项目
                Map<String, List<DynamicObject>> tripExpenseItemMap = getTripExpenseItemInfosMap(companyId, sourceBillDynamicObject);
                // 当前行关联的差旅申请单行程id
                Long tripentrysourceid = (Long) srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i));
                // 设置默认的费用明细数据
                initDefaultTargetEntryData(tripExpenseItemMap, targetBill, tripentrysourceid, i);
            }
        }
    }

    /**
     * 区分行程的数据--这里需要区分开这个行程他是关联了哪些费用明细模板去设置到费用明细列表里面去
     *
     * @return
     */
    protected Map<String, List<DynamicObject>> getTripExpenseItemInfosMap(Long companyId, DynamicObject sourceBillDynamicObject) {
        Map<String, List<DynamicObject>> tripExpenseItemMap = new HashMap<>();
        // 差旅申请行程分录
        DynamicObjectCollection sourceTripEntrys = sourceBillDynamicObject.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < sourceTripEntrys.size(); i++) {
            DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
            String vehicles = sourceTripEntry.getString("vehicles");
            // The key is the trip entry pk as a string, the same form initDefaultTargetEntryData
            // uses for its lookup; only the first occurrence of an id computes its item list.
            String sourceTripEntryId = String.valueOf(sourceTripEntry.getPkValue());
            if (tripExpenseItemMap.get(sourceTripEntryId) == null) {
                // 第一次进来，那么就将他的交通工具设置到费用明细列表里面
                List<String> collect = Arrays.stream(vehicles.split(","))
                        .filter(e -> org.apache.commons.lang.StringUtils.isNotBlank(e)).collect(Collectors.toList());
                // 获取默认的费用项目list
                List<DynamicObject> tripExpenseItemInfos = getDefaultExpenseItems(companyId, collect);
                tripExpenseItemMap.put(sourceTripEntryId, tripExpenseItemInfos);
            }
        }
        return tripExpenseItemMap;
    }


    /**
     * 根据当前企业和对应差旅申请行程设置的交通工具（设置关联票据的时候自动添加一个交通工具行程对应的费用项目到费用明细，并设置为默认选择）
     *
     * @param companyId
     * @param vehicle
     * @return
     */
    private List<DynamicObject> getDefaultExpenseItems(Long companyId, String vehicle) {
        List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getTripExpenseItems(companyId);
        // Collectors.toMap throws IllegalStateException if two expense items share a pk.
        Map<Object, DynamicObject> tripExpItemMaps = tripExpenseItems.stream().filter(e -> e != null)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e));
        // 当前交通工具设置的费用项目
        Long vehicleItem = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle);
        DynamicObject vehicleExpenseItem = tripExpItemMaps.get(vehicleItem);
        List<DynamicObject> defaultList = tripExpenseItems
                .stream()
                .filter(item -> (item.getBoolean("isdefault") == true))
                .collect(Collectors.toList());
        if (vehicleExpenseItem != null) {
            defaultList.remove(vehicleExpenseItem);
            defaultList.add(0, vehicleExpenseItem);
        }
        return defaultList;
    }

    /**
     * Starts from the company's trip expense items marked isdefault. When the company parameter
     * needcarryvehicle is "1", the expense item of each listed vehicle is then moved to the front.
     */
    private List<DynamicObject> getDefaultExpenseItems(Long companyId, List<String> vehicles) {
        List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getTripExpenseItems(companyId);
        // Lets a vehicle's expense item id from the helper be turned back into the full item
        // object; ids with no entry here are ignored.
        Map<Object, DynamicObject> tripExpItemMaps = tripExpenseItems.stream().filter(e -> e != null)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e));

        List<DynamicObject> defaultList = tripExpenseItems
                .stream()
                .filter(item -> (item.getBoolean("isdefault") == true))
                .collect(Collectors.toList());

        // Any value other than "1", or no value, leaves only the default items in their original
        // order.
        String needCarryVehicle = (String) ErCommonUtils.getEMParameter(companyId, "needcarryvehicle");
        if (needCarryVehicle != null && needCarryVehicle.equals("1")) {
            for (int i = 0; i < vehicles.size(); i++) {
                String vehicle = vehicles.get(i);

                // 当前交通工具设置的费用项目
                Long vehicleItem = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle);
                DynamicObject vehicleExpenseItem = tripExpItemMaps.get(vehicleItem);
                // Each match is removed and reinserted at index 0, so the last vehicle ends first.
                // For example, defaults [X, A] with vehicles a→A and b→B become [A, X] and then
                // [B, A, X]. An item not marked default is still added, because remove simply
                // finds nothing.
                if (vehicleExpenseItem != null) {
                    defaultList.remove(vehicleExpenseItem);
                    defaultList.add(0, vehicleExpenseItem);
                }

            }
        }
        return defaultList;
    }

    /**
     * Adds one expense detail row per expense item listed for the source trip id to the matching
     * target trip row, then sorts that row's details. index must be a valid row position when no
     * target row carries the source trip id.
     */
    private void initDefaultTargetEntryData(Map<String, List<DynamicObject>> tripExpenseItemMap,
                                            DynamicObject targetBill, Long tripentrysourceid, int index) {
        // 行程分录
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        // 按来源行程id定位目标行程行，找不到时沿用传入的序号
        for (int i = 0; i < targetTripEntrys.size(); i++) {
            DynamicObject targetTripEntry = targetTripEntrys.get(i);
            // The first row whose tripentrysourceid equals the source trip id wins, and index is
            // overwritten with its position.
            if (tripentrysourceid.equals(targetTripEntry.get("tripentrysourceid"))) {
                index = i;
                break;
            }
        }
        // 当前行程id对应的行
        DynamicObject targetTripEntry = targetTripEntrys.get(index);
        // 获取当前费用承担对象（公司）id
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));

        // 到达城市
        DynamicObject to = targetTripEntry.getDynamicObject("to");

        // The trip area is looked up from the destination city and company, and is set only when
        // both the city and an area are found; otherwise the row keeps its earlier value.
        if (null != to) {

            Long toCityId = (Long) to.getPkValue();
            IErTripStdService stdService = new ErTripStdServiceImp();
            DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, companyId);
            if (tripArea != null) {
                targetTripEntry.set("tripentryarea", tripArea);
            }


        }

        // 表头币别
        Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));

        // 当前行程交通工具对应的费用项目
        Long currentTripEntryTripItemId = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, targetTripEntry.getString("vehicle"));
        // 行程开始日期
        Date startDate = (Date) targetTripEntry.get("startdate");
        // 行程结束日期
        Date endDate = (Date) targetTripEntry.get("enddate");
        // 行程币别id
        Long tirpCurrencyId = ErCommonUtils.getPk(targetTripEntry.get("tripcurrency"));
        // 当前行程对应的费用明细列表
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");

        // 根据当前行程id拿到上一步的费用项目数据
        List<DynamicObject> tripExpenseItemInfos = tripExpenseItemMap.get(String.valueOf(tripentrysourceid));
        // The area above has already been set, so a trip with no item list still gets its area,
        // only without detail rows.
        if (tripExpenseItemInfos == null) {
            return;
        }

        // 获取手工费用的进项税入组参数
        boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        // 组织本身是否是进项抵扣的
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        // 综合两个值
        configOffset = configOffset && isOrgOffset;
        // 费用明细列表里面的序号
        Integer entrySeq = 0;
        for (DynamicObject tripExpenseItemInfo : tripExpenseItemInfos) {
            // 填充费用明细信息
            // 在费用明细列表里面增加行数据
            DynamicObject entry = entryentitys.addNew();
            // 设置费用项目
            entry.set("expenseitem_id", tripExpenseItemInfo.getPkValue());
            // 设置汇率
            entry.set("exchangerate", targetTripEntry.getBigDecimal("tripexchangerate"));
            // 设置币别
            entry.set("entrycurrency", targetTripEntry.getDynamicObject("tripcurrency"));
            //设置报销标准维度字段
            entry.set("detailquotetype", (String) targetTripEntry.get("tripquotetype"));
            // 现在主币别和费用的币别不一致，说明是多币别
            if (tirpCurrencyId != null && tirpCurrencyId.compareTo(currencyId) != 0) {
                // Set only when the trip currency is present and differs from the header currency,
                // for example trip 2 against header 1; equal ids leave the field at its default.
                entry.set("isMulticurrency", Boolean.TRUE);
            }
            // 设置费用项目图标
            entry.set("pic", tripExpenseItemInfo.get("expenseitemicon"));
            // 只有能抵扣进项税的费用项目才设置为“抵扣的”，否则是“不抵扣的”
            entry.set("offset", configOffset && tripExpenseItemInfo.getBoolean("isoffset"));
            // The tax rate comes from the expense item. The seq set next runs 1, 2, 3, ... because
            // entrySeq += 1 yields the increased value.
            entry.set("taxrate", tripExpenseItemInfo.get("taxrate"));
            // 设置序号
            entry.set("seq", entrySeq += 1);
            // 行程的天数设置到费用明细里面的天数
            entry.set("daycount", targetTripEntry.get("tripday"));
            // Calculated days default to live days between the trip dates; items whose attribute
            // is "1" replace this with subsidy days from the company's rule.
            BigDecimal calDaycount = CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
            // attribute = 1 代表补助费用，按补助天数计算
            if (tripExpenseItemInfo.getString("attribute").equals("1")) {
                calDaycount = CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate, companyId);
            }
            entry.set("caldaycount", calDaycount);
            // 费用明细的开始日期和结束日期取行程的日期
            entry.set("trip2startdate", startDate);
            entry.set("trip2enddate", endDate);
            // 设置是否是默认行
            if (Objects.equals(tripExpenseItemInfo.getPkValue(), currentTripEntryTripItemId)) {
                // Only the item that matches the expense item of the trip row's own vehicle is
                // marked default; all other new rows keep the field's default.
                entry.set("isdefault", Boolean.TRUE);
            }
            // Rows created here are marked as manual items and given settlement type "1"; the
            // whole list is reordered afterwards by the shared ordering helper.
            entry.set("itemfrom", ItemFrom.Manual.getValue());
            // 结算类型设置默认值
            entry.set("settlementtype", "1");
        }



        // 费用明细列表排序
        TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(entryentitys);
    }


    /***
     * 将差旅申请单关联的未报销订单生成到对应行程的费用明细
     * @param billDataEntity
     * @param srcfldPro
     * @param targetBill
     */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro,
                                  DynamicObject targetBill) {

        // The same converted source rows as in afterFieldMapping; request bill ids and numbers are
        // gathered pairwise, by position, to query their orders.
        List<DynamicObject> sourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

        List<Long> reqBillIds = new ArrayList<>(sourceBillRows.size());
        List<String> reqBillNos = new ArrayList<>(sourceBillRows.size());
        for (int i = 0; i < sourceBillRows.size(); i++) {
            Long reqbillId = (Long) srcfldPro.get("id").getValue(sourceBillRows.get(i));
            String reqbillNo = (String) srcfldPro.get("billno").getValue(sourceBillRows.get(i));
            reqBillIds.add(reqbillId);
            reqBillNos.add(reqbillNo);
        }
        // 查询差旅申请单关联的未报销订单
        Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        // Returns early when there is nothing to place, which leaves the trip rows and header
        // amounts untouched.
        List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId);
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return;
        }

        // This is the same list object, not a copy. Removing matched orders from it below leaves
        // only orders whose trip id matches no target trip row, and those go to the first trip row
        // at the end.
        List<DynamicObject> noTripIdNotReimbursedOrderList = notReimbursedOrderList;

        // 按行程id分组的订单
        Map<String, List<DynamicObject>> notReimbursedOrderTripIdMap = notReimbursedOrderList.stream()
                .collect(Collectors.groupingBy(
                        v -> v.getString("tripid"),
                        Collectors.mapping(v -> v, Collectors.toList())));

        // Whether invoice entries are shown is read once per company and passed to every order
        // placement.
        boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);

        // 目标单下推生成的行程明细
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");

        // currentTripOrders holds the order list of the previous source trip while the loop moves
        // on. Consecutive target rows with the same source trip id share one list, and each row
        // consumes the orders whose travelers it matches.
        List<DynamicObject> currentTripOrders = null;
        // 当前行程的出行人id
        Set<Long> travelerIdSet;
        List<DynamicObject> successInitOrderBills;
        for (int i = 0; i < targetTripEntrys.size(); i++) {

            DynamicObject targetTripEntry = targetTripEntrys.get(i);

            // 来源行程id
            String currentSourcetripid = targetTripEntry.getString("tripentrysourceid");

            travelerIdSet = getTargetTravelerIdSet(targetTripEntry);

            // When the source trip id changes from the previous row, orders of the previous trip
            // that no row took are forced onto that previous row before the next trip's list is
            // picked up.
            if (i > 0 && currentTripOrders != null) {
                // 因为一开始 currentTripOrders 为 null
                // 与上一行的来源行程不同时
                if (!currentSourcetripid.equals(targetTripEntrys.get(i - 1).getString("tripentrysourceid"))) {
                    // 上一行程剩余未匹配出行人的订单设置到上一行程
                    initMappingNotExistTravlerOrders(targetBill, targetTripEntrys.get(i - 1), currentTripOrders, isShowInvoiceEntry);
                }
            }

            // 获取当前行程关联的订单
            currentTripOrders = notReimbursedOrderTripIdMap.get(currentSourcetripid);

            // A row with no orders for its trip is skipped; currentTripOrders is then null, so the
            // next row does not flush anything for it.
            if (currentTripOrders == null || currentTripOrders.size() < 1) {
                continue;
            }
            // Removes this trip's orders from the shared list so they are not later given to the
            // first row as orders with no trip.
            noTripIdNotReimbursedOrderList.removeAll(currentTripOrders);

            // 当前行程关联的订单设置到当前行程
            successInitOrderBills = TripReimCreateOrderEntrysUtil.initOrderEntrys(
                    targetBill,
                    targetTripEntry,
                    travelerIdSet,
                    currentTripOrders,
                    isShowInvoiceEntry, null, null, null);
            // Only orders placed on this row are removed, so the rest remain for later rows of the
            // same trip or for the flush.
            if (!successInitOrderBills.isEmpty()) {
                // 移除已成功设置到费用明细的订单
                currentTripOrders.removeAll(successInitOrderBills);
            }
        }

        // 最后一个行程剩余的订单设置到最后一行，其余订单设置到第一行
        DynamicObject lastTargetTripEntry = targetTripEntrys.get(targetTripEntrys.size() - 1);
        // The loop never flushes the last trip, so its leftovers go to the last row here; when the
        // last row had no orders this list is null and nothing happens.
        initMappingNotExistTravlerOrders(targetBill, lastTargetTripEntry, currentTripOrders, isShowInvoiceEntry);

        DynamicObject firstTargetTripEntry = targetTripEntrys.get(0);
        // Orders whose trip id matched no target trip row go to the first row. The code assumes at
        // least one trip row, since both get calls index into the collection.
        initMappingNotExistTravlerOrders(targetBill, firstTargetTripEntry, noTripIdNotReimbursedOrderList, isShowInvoiceEntry);

        // Header amounts are recalculated after all order detail rows have been added.
        TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
    }

    /**
     * 将订单连同订单出行人一起设置到指定行程的费用明细
     *
     * @param targetBill
     * @param lastTargetTripEntry
     * @param tripOrders
     * @param isShowInvoiceEntry
     */
    private void initMappingNotExistTravlerOrders(DynamicObject targetBill, DynamicObject lastTargetTripEntry, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry) {
        // Null or empty lists are ignored, which is what lets the callers pass a possibly null
        // currentTripOrders.
        if (tripOrders == null || tripOrders.isEmpty()) {
            return;
        }
        Set<Long> finalTravelerIdSet;
        Set<Long> travelerIdSet;
        // getTargetTravelerIdSet returns a new set, so adding each order's own traveler changes
        // only this local set, not the row. Because every order's traveler is in the set, every
        // order can be placed on the row.
        travelerIdSet = getTargetTravelerIdSet(lastTargetTripEntry);
        finalTravelerIdSet = travelerIdSet;
        tripOrders.stream().forEach(tripOrder -> {
            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
            finalTravelerIdSet.add(sourcetravelerId);
        });

        TripReimCreateOrderEntrysUtil.initOrderEntrys(
                targetBill,
                lastTargetTripEntry,
                finalTravelerIdSet,
                tripOrders,
                isShowInvoiceEntry, null, null, null);

    }


    /**
     * 获取行程明细的出行人id集合
     * @param targetTripEntry
     */
    private Set<Long> getTargetTravelerIdSet(DynamicObject targetTripEntry) {
        // Reads traveler ids from the row's multi-value travelers field, using the fbasedataid_id
        // value of each element; an absent or empty field gives an empty, modifiable set.
        DynamicObjectCollection travelers = targetTripEntry.getDynamicObjectCollection("travelers");
        if (travelers == null || travelers.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> travelerIdSet = new HashSet<>(travelers.size());
        Long travelerId;
        for (DynamicObject traveler : travelers) {
            travelerId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
            travelerIdSet.add(travelerId);
        }
        return travelerIdSet;
    }


    /**
     * 生成选单页面过滤条件
     *
     * @param targetBill
     * @return
     */
    public static QFilter tripReqSelectBillSetFilter(DynamicObject targetBill) {
        DynamicObjectCollection tripEntry = targetBill.getDynamicObjectCollection("tripentry");
        List<DynamicObject> travelerList = new ArrayList<>();
        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObjectCollection travelers = tripEntry.get(i).getDynamicObjectCollection("travelers");
            travelerList.addAll(travelers);
        }
        RequestContext.get().getCurrUserId();
        DynamicObjectCollection writeOffApplyEntry = targetBill.getDynamicObjectCollection("writeoffapply");
        List<String> selectBillNumbers = writeOffApplyEntry.stream().map(bill -> bill.getString("applybillno")).collect(Collectors.toList());

        Set<Long> travelerIdSet = travelerList.stream().map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // Candidate bills are those returned by getTripReqBillIds for the header applier.
        Long applierId = ErCommonUtils.getPk(targetBill.get("applier"));

        travelerIdSet.add(applierId);
        Set<Long> billId = getTripReqBillIds(applierId);

        // The base conditions are: the id is one of those candidates, billstatus is "E" and isloan
        // is false.
        QFilter qFilter = new QFilter("id", "in", billId);
        qFilter.and("billstatus", "=", "E");
        qFilter.and("isloan", "=", false);

        // Queried before the bill number and currency conditions are added, so bills holds every
        // base candidate, including ones already picked.
        DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "billno,id", new QFilter[]{qFilter});
        // Already chosen request bills, taken by number from the write-off rows, are left out, and
        // only bills in the target's currency are kept.
        qFilter.and("billno", "not in", selectBillNumbers);
        DynamicObject currency = targetBill.getDynamicObject("currency");
        qFilter.and("currency", "=", ErCommonUtils.getPk(currency));
        DynamicObject company = targetBill.getDynamicObject("company");
        String reqBillToReimburseCount = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "reqbilltoreimbursecount");
        // The extra exclusion runs only when the company parameter reqbilltoreimbursecount is
        // exactly "0" and there is at least one base candidate.
        if (org.apache.commons.lang.StringUtils.equals("0", reqBillToReimburseCount) && bills.size() > 0) {
            Set<Long> idSet = bills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // One placeholder per id; for example three ids give "?,?,?", bound to idSet.toArray
            // in the same order.
            String params = Stream.generate(() -> "?").limit(idSet.size()).collect(Collectors.joining(","));
            String sql = String.format("SELECT fsbillid FROM t_er_reimbclearapplyentry_lk WHERE FSBILLID IN (%s);", params);
            // Collects candidate ids that appear as source bill ids in the clearing apply link
            // table; the next query does the same for the reimbursement link table.
            Set<Long> fsbillidUp = DB.query(DBRoute.of("er"), sql, idSet.toArray(new Long[idSet.size()]), resultSet -> {
                Set<Long> sBillIds = new HashSet<>(3);
                while (resultSet.next()) {
                    sBillIds.add(resultSet.getLong("fsbillid"));
                }
                return sBillIds;
            });

            sql = String.format("SELECT fsbillid FROM T_ER_ReimburseBill_lk WHERE FSBILLID IN (%s);", params);
            Set<Long> fsbillidPush = DB.query(DBRoute.of("er"), sql, idSet.toArray(new Long[idSet.size()]), resultSet -> {
                Set<Long> sBillIds = new HashSet<>(3);
                while (resultSet.next()) {
                    sBillIds.add(resultSet.getLong("fsbillid"));
                }
                return sBillIds;
            });
            // The union of both link tables is the default exclusion set, used as is if no trip
            // reimbursement is found downstream.
            fsbillidPush.addAll(fsbillidUp);
            Long[] allIds = fsbillidPush.stream().toArray(Long[]::new);

            Map<String, HashSet<Long>> exitsPushBill = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", allIds);
            // When trip reimbursement bills are recorded as targets of these requests, the
            // exclusion set is rebuilt from them.
            if (exitsPushBill != null && exitsPushBill.containsKey("er_tripreimbursebill")) {
                // Only target reimbursement bills whose billstatus is not "H" are kept.
                QFilter qF = new QFilter("billstatus", "!=", "H");
                qF.and("id", "in", exitsPushBill.get("er_tripreimbursebill"));
                DynamicObjectCollection notDisCardBill = QueryServiceHelper.query("er_tripreimbursebill", "id,billstatus", new QFilter[]{qF});
                Set<Long> notDisCardIds = notDisCardBill.stream().map(v -> ErCommonUtils.getPk(v.getLong("id"))).collect(Collectors.toSet());
                Map<String, HashSet<Long>> excludeBill = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill", notDisCardIds.stream().toArray(Long[]::new));
                // The exclusion set becomes the request bills that are sources of those remaining
                // reimbursement bills, replacing the link-table union.
                fsbillidPush = excludeBill.get("er_tripreqbill");
            }
            qFilter.and("id", "not in", fsbillidPush);
        }

        return qFilter;
    }

    /**
     * Fills the summary columns of each write-off row from its request bill: first trip's cities
     * and dates, the bill's rvehicle and the union of travelers across the loaded trip rows.
     */
    public static void setMobShowData(DynamicObjectCollection writeOffApplyEntity, List<String> billNumbers) {
        if (writeOffApplyEntity == null || writeOffApplyEntity.isEmpty()) {
            return;
        }
        // Bills are loaded by number with the condition tripentry.seq = 1, so the first trip entry
        // read below is the one with seq 1.
        DynamicObject[] selectBills = BusinessDataServiceHelper.load("er_tripreqbill",
                "billno, rvehicle,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate,tripentry.travelers",
                new QFilter[]{
                        new QFilter("billno", "in", billNumbers).and("tripentry.seq", "=", 1)
                });
        // Indexed by bill number so each write-off row finds its bill through applybillno.
        Map<String, DynamicObject> billNoMap = new HashMap<>(selectBills.length);
        for (DynamicObject bill : selectBills) {
            billNoMap.put(bill.getString("billno"), bill);
        }
        for (DynamicObject row : writeOffApplyEntity) {
            DynamicObject bill = billNoMap.get(row.getString("applybillno"));
            DynamicObject tripEntry = bill.getDynamicObjectCollection("tripentry").get(0);
            row.set("applyfromcity", tripEntry.get("from"));
            row.set("applytocity", tripEntry.get("to"));
            row.set("applystartdate", tripEntry.get("startdate"));
            row.set("applyenddate", tripEntry.get("enddate"));
            row.set("applyrvehicle", bill.get("rvehicle"));
            DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
            // Traveler ids from all loaded trip rows are merged into one set, so a person on
            // several trips appears once.
            Set<Long> ids = Sets.newHashSetWithExpectedSize(tripentry.size());
            for (DynamicObject ite : tripentry) {
                Set<Long> traveler = ite.getDynamicObjectCollection("travelers")
                        .stream()
                        .map(v -> (Long) v.get("fbasedataid_id")).collect(Collectors.toSet());
                ids.addAll(traveler);
            }
            DynamicObjectCollection targetApplyTravers = row.getDynamicObjectCollection("applytravelers");
            // The list is cleared before it is refilled, so repeated calls replace the travelers
            // instead of adding duplicates.
            targetApplyTravers.clear();
            for (Long id : ids) {
                DynamicObject trav = targetApplyTravers.addNew();
                trav.set("fbasedataid_id", id);
            }
            row.set("applytravelers", targetApplyTravers);
        }
    }

    /**
     * Copies vehicles and appends travelers from each source trip row to the target trip row
     * carrying its id in tripentrysourceid.
     */
    private void tripEntrySetVehicleAndTravlerForDraw(DynamicObject[] sourceBillObject, DynamicObject targetBill) {
        BillEntityType srcMainType = getSrcMainType();
        BillEntityType tgtMainType = getTgtMainType();
        List<DynamicObject> srcTripEntry = Arrays.stream(sourceBillObject)
                .flatMap(l -> l.getDynamicObjectCollection("tripentry").stream()).collect(Collectors.toList());
        DynamicObjectCollection targetTripEntry = targetBill.getDynamicObjectCollection("tripentry");

        // Each new element is built with the target property's own item type, and only the
        // referenced id is copied across from the source element.
        MulBasedataProp targetFieldProp = ((MulBasedataProp) tgtMainType.findProperty("travelers"));
        MulBasedataProp sourceFieldProp = ((MulBasedataProp) srcMainType.findProperty("travelers"));

        // toMap throws IllegalStateException on duplicate trip entry ids; the caller loads
        // distinct bills.
        Map<Long, DynamicObject> srcIdMappingEntry = srcTripEntry.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        for (DynamicObject tgtRow : targetTripEntry) {
            DynamicObject srcRow = srcIdMappingEntry.get(tgtRow.getLong("tripentrysourceid"));
            // Target rows with no matching source row, such as rows added by other means, are left
            // as they are.
            if (srcRow == null) {
                continue;
            }

            tgtRow.set("vehicles", srcRow.get("vehicles"));

            DynamicObjectCollection srcMulField = srcRow.getDynamicObjectCollection("travelers");
            DynamicObjectCollection targetMulField = tgtRow.getDynamicObjectCollection("travelers");
            // Travelers are appended without clearing, so any travelers mapped earlier remain
            // alongside them.
            for (DynamicObject srcElement : srcMulField) {
                DynamicObject targetElement = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
                targetFieldProp.getRefIdProp().setValue(targetElement, sourceFieldProp.getRefIdProp().getValue(srcElement));
                targetMulField.add(targetElement);
            }
        }
    }

    /**
     * Rebuilds each target trip row's multi-valued mulwayto field from its source trip row,
     * copying only the referenced ids.
     */
    private void setTripMulWayTo(DynamicObject[] srcBills, DynamicObject tagetBill) {
        // Source rows with a null id are skipped, and on duplicate ids the first row is kept.
        Map<Long, DynamicObject> idMapEntry = Arrays.stream(srcBills)
                .flatMap(l -> l.getDynamicObjectCollection("tripentry").stream())
                .filter(card -> card.get("id") != null)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        DynamicObjectCollection targetBillTripentrys = tagetBill.getDynamicObjectCollection("tripentry");
        MulBasedataProp targetFieldProp = ((MulBasedataProp) getTgtMainType().findProperty("mulwayto"));
        MulBasedataProp sourceFieldProp = ((MulBasedataProp) getSrcMainType().findProperty("mulwayto"));
        for (int i = 0; i < targetBillTripentrys.size(); i++) {
            DynamicObject targetBillTripentry = targetBillTripentrys.get(i);
            DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection("mulwayto");
            // Cleared for every target row, even one with no matching source row, which is left
            // with an empty mulwayto.
            targetFieldRows.clear();
            DynamicObject sourceBillTripentry = idMapEntry.get(targetBillTripentry.getLong("tripentrysourceid"));
            if (sourceBillTripentry == null) {
                continue;
            }
            DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection("mulwayto");
            for (DynamicObject srcFieldRow : sourceFieldRows) {
                DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
                targetFieldProp.getRefIdProp().setValue(targetFieldRow, sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
                targetFieldRows.add(targetFieldRow);
            }
        }
    }

    /**
     * Collects the ids of request bills in status E that are linked to the applier. A bill counts
     * when its applier is the applier or one of the applier's consignors, when the applier is a
     * partner on any of its trip rows, or when the applier is listed in its owner table.
     */
    public static Set<Long> getTripReqBillIds(Long applierId) {
        // 获取被委托关联的申请人id
        Set<Long> EntrustId = EntrustReimburseUtils.addConsignor(applierId, "er_tripreqbill");
        // The applier's own id is added to the consignor ids so one query covers both.
        EntrustId.add(applierId);
        // One placeholder per person id, for example applier plus two consignors gives "?,?,?".
        String params = Stream.generate(() -> "?").limit(EntrustId.size()).collect(Collectors.joining(","));
        String sql = String.format("select fid from T_ER_ReqBill WHERE fapplierid IN (%s) and fbillstatus='E';", params);
        Set<Long> reqBillIds = DB.query(DBRoute.of("er"), sql, EntrustId.toArray(new Long[EntrustId.size()]), resultSet -> {
            Set<Long> billIds = new HashSet<>(3);
            while (resultSet.next()) {
                billIds.add(resultSet.getLong("fid"));
            }
            return billIds;
        });
        // 下面是获取参与人数据，根据差旅申请单上参与人和申请人查询
        // 差旅申请参与人在明细中
        sql = String.format("select e.fid as fid from T_ER_ReqBill r left join t_er_reqtripentry e on e.fid=r.fid left join t_er_reqbillpartner p on e.fentryid = p.fentryid  where p.fbasedataid = "+applierId+" and r.fbillstatus = 'E';");
        reqBillIds.addAll(DB.query(DBRoute.of("er"), sql, resultSet -> {
            Set<Long> billIds = new HashSet<>(3);
            while (resultSet.next()) {
                billIds.add(resultSet.getLong("fid"));
            }
            return billIds;
        }));
        // The same match is done against the t_er_tripreqower table joined on the bill id.
        sql =String.format("select e.fid as fid from  T_ER_ReqBill e left join t_er_tripreqower p on e.fid = p.fid  where p.fbasedataid = "+applierId+" and e.fbillstatus='E' ;");
        reqBillIds.addAll(DB.query(DBRoute.of("er"), sql, resultSet -> {
            Set<Long> billIds = new HashSet<>(3);
            while (resultSet.next()) {
                billIds.add(resultSet.getLong("fid"));
            }
            return billIds;
        }));
        // The three result sets are merged into one set, so a bill found by more than one query
        // appears once.
        return reqBillIds;
    }

}
