/*
 * Fills the travel-expense order entries of a trip reimbursement bill pushed down from trip
 * request bills. The query hook adds two source fields. genOrderEntrys reads the request bills'
 * ids and numbers, fetches their not-yet-reimbursed orders and builds one
 * OrderExpenseDetailContext (exchange rates, expense items, area filters) before any order entry
 * is created. It then walks the target trip entries and matches orders by source trip id.
 * Leftovers go through meal-bill matching by city and date, then to the last entry, and the rest
 * to the first entry. Finally it recomputes the header amount and flags bills that carry more than
 * one currency.
 */
package kd.fi.er.formplugin.botp.tripbill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRateDataObject;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataObject;
import kd.fi.er.business.trip.context.data.TripItems;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单下推出差报销单转换插件
 */
public class TripreqbillToTripreimbursebillConverPlugin extends AbstractTripDefaultToReimburseConvertPlugin {

    /**
     * Used only for the timing summary written at the end of genOrderEntrys.
     */
    private static final Log logger = LogFactory.getLog(TripreqbillToTripreimbursebillConverPlugin.class);
    
	/**
	 * 追加源单查询字段
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// The parent's query fields are kept; the two added source fields supply the per-trip
		// source id and travelers that genOrderEntrys and getTargetTravelerIdSet read under the
		// same names on each target trip entry.
		super.afterBuildQueryParemeter(e);
		
		e.addSrcField("tripentrysourceid");
		e.addSrcField("travelers");
	}

	/**
	 * 出差申请单下推出差报销单-差旅消费分录生成逻辑
	 */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro, DynamicObject targetBill) {
    	
    		// Start of the overall timing; the later timestamps split the elapsed time into the
    		// matching loop, the meal pass and the two leftover passes logged below.
    		Long time = System.currentTimeMillis();
    	
    	// 源单
        List<DynamicObject> sourceBillRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
        
        // Ids and numbers are filled in step, so index i of both lists belongs to the same source
        // row; together with the target company they select the not-reimbursed orders.
        List<Long> reqBillIds = new ArrayList<>(sourceBillRows.size());
		List<String> reqBillNos = new ArrayList<>(sourceBillRows.size());
		
        for (int i = 0; i < sourceBillRows.size(); i++) {
        		Long reqbillId = (Long)srcfldPro.get("id").getValue(sourceBillRows.get(i));
        		String reqbillNo = (String)srcfldPro.get("billno").getValue(sourceBillRows.get(i));
        		reqBillIds.add(reqbillId);
        		reqBillNos.add(reqbillNo);
        }
        
        // 目标单公司
        Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
    	
		//已申请差旅消费
		List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId);
		// With no orders nothing is matched, and the method returns before the header amount
		// update and the currency flag.
		if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
		    return;
		}
		
		//构建差旅消费汇率
		OrderExpenseDetailContext orderExpenseDetailContext = new OrderExpenseDetailContext();
		// This context is passed to every initOrderEntrys call below, so it must be complete
		// before the matching loop starts.
		buildExchangeRates(orderExpenseDetailContext, notReimbursedOrderList, targetBill);
		buildTripItems(orderExpenseDetailContext, targetBill);
		
		//构建管控地区过滤条件
		buildTripareaOrgCtrlFilter(orderExpenseDetailContext, targetBill);

		// Not a copy: this is the same list object as notReimbursedOrderList. The removeAll calls
		// in the loop and in dealMealOrderBill shrink it, so at the end it holds only orders whose
		// tripid matched no entry and that are not meal bills.
		List<DynamicObject> noTripIdNotReimbursedOrderList = notReimbursedOrderList;
		
		// Each group is a new list holding the same order objects, e.g. orders with tripid A, A, B
		// give {A:[o1,o2], B:[o3]}; removing from a group does not touch the shared list above.
		Map<String, List<DynamicObject> > notReimbursedOrderTripIdMap = notReimbursedOrderList.stream()
				.collect(Collectors.groupingBy(v -> v.getString("tripid"),
						Collectors.mapping(v -> v, Collectors.toList())));
		
        // Read once for the company and handed unchanged to every entry-creation call.
        boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry"); // 目标行程分录
        
        // Runs before the loop, so the indices and neighbour comparisons below see the entries as
        // they are after this call.
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);
        
        // Carries over between iterations: it holds the previous entry's group with already
        // created orders removed, so leftovers can be flushed when the trip id changes.
        List<DynamicObject> currentTripOrders = null;
        Long forStartTime = System.currentTimeMillis();
        // 遍历目标行程分录单据分录，推拉取申请单消费信息
        for (int i = 0; i < targetTripEntrys.size(); i++) {
            DynamicObject targetTripEntry = targetTripEntrys.get(i);
            String currentSourcetripid = targetTripEntry.getString("tripentrysourceid"); // 行程id
            Set<Long> travelerIdSet = getTargetTravelerIdSet(targetTripEntry);
            
            // 如果匹配行程id相同的就一起初始化分录；如果行程id不同，列表还有消费信息就把剩余的消费信息初始化
            if (i > 0 && currentTripOrders != null
                    && !(currentSourcetripid.equals(targetTripEntrys.get(i-1).getString("tripentrysourceid")))) {
            	
                // Flushes the previous trip's leftovers onto the previous entry once the trip id
                // changes, with the orders' own travelers added. For entries with trip ids A, A, B
                // nothing is flushed at the second entry and A's leftovers go to the second entry
                // at the third.
                initMappingNotExistTravlerOrders(targetBill, targetTripEntrys.get(i-1), 
                		currentTripOrders, isShowInvoiceEntry, orderExpenseDetailContext);
            }
            
            // 匹配当前tripid的消费信息
            currentTripOrders = notReimbursedOrderTripIdMap.get(currentSourcetripid);
            // No orders for this trip id; currentTripOrders is now null, so the next iteration
            // performs no flush for this entry.
            if (null == currentTripOrders || currentTripOrders.size() < 1) {
                continue;
            }
            
            // Removing an already removed group again, as happens for consecutive entries with the
            // same trip id, leaves the shared list unchanged.
            noTripIdNotReimbursedOrderList.removeAll(currentTripOrders);
            // 有问题的消费信息在此处不匹配，继续下次循环处理
            List<DynamicObject> successInitOrderBills = TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, 
            		targetTripEntry, travelerIdSet, currentTripOrders, isShowInvoiceEntry, null, null, orderExpenseDetailContext);
            
            // Accepted orders leave the group; rejected ones stay for the next entry with the same
            // trip id or for the flush with the widened traveler set.
            if (!successInitOrderBills.isEmpty()) {
                currentTripOrders.removeAll(successInitOrderBills);
            }
        }
        // End of the matching loop for the timing log.
        Long forEndTime = System.currentTimeMillis();
        // 处理餐补申请单
        dealMealOrderBill(targetBill, noTripIdNotReimbursedOrderList, targetTripEntrys, isShowInvoiceEntry, orderExpenseDetailContext);

        Long mealOrderEndTime = System.currentTimeMillis();
        // 最后一个行程剩余未匹配的消费信息继续处理
        DynamicObject lastTargetTripEntry = targetTripEntrys.get(targetTripEntrys.size()-1);
        // After the loop currentTripOrders holds the last entry's leftovers, or null if the last
        // entry had no orders, which initMappingNotExistTravlerOrders ignores.
        initMappingNotExistTravlerOrders(targetBill, lastTargetTripEntry, 
        		currentTripOrders, isShowInvoiceEntry, orderExpenseDetailContext);
        Long travlerOrdersFirstEndTime = System.currentTimeMillis();
        
        // 将所有暂未匹配的申请单消费，均匹配到第一个行程分录
        DynamicObject firstTargetTripEntry = targetTripEntrys.get(0);
        // Orders without a matching trip entry that are not meal bills all land on the first trip
        // entry.
        initMappingNotExistTravlerOrders(targetBill, firstTargetTripEntry, 
        		noTripIdNotReimbursedOrderList, isShowInvoiceEntry, orderExpenseDetailContext);
        Long travlerOrdersSecondEndTime = System.currentTimeMillis();
        
        // 更新差旅费金额
        TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
        
        // Logs total, loop, meal pass, last-entry pass and first-entry pass durations in
        // milliseconds.
        logger.info("TripreqbillToTripreimbursebillConverPlugin.genOrderEntrys 出差申请单下推耗费 {}," 
        		+ "spend1:{},spend2:{},spend3:{},spend:{}",
        		System.currentTimeMillis() - time,
        		forEndTime - time,
        		mealOrderEndTime - forEndTime,
        		travlerOrdersFirstEndTime - mealOrderEndTime,
        		travlerOrdersSecondEndTime - travlerOrdersFirstEndTime
        		);
        
        // 判断单据是否存在多个币别
       Set<Long> currencySet = new HashSet<Long>();
       // Head currency plus each entry's tripcurrency are counted; e.g. head 1 with entries 1 and
       // 2 gives {1,2}, size 2, so iscurrency is set. The flag is only ever set to true here,
       // never cleared.
       Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));
       if (null != headCurrencyId) {
    	   currencySet.add(headCurrencyId);
       }
       
       for (DynamicObject entry : targetTripEntrys) {
    	   Long curryid = ErCommonUtils.getPk(entry.get("tripcurrency"));
    	   if (null != curryid) {
    		   currencySet.add(curryid);
    	   }
       }
       
       if (currencySet.size() > 1) {
    	   targetBill.set("iscurrency",Boolean.TRUE);
       }
    }
    
    
    /**
     * 构建币别汇率缓存
     * @param orderList
     * @param targetBill
     */
    private void buildExchangeRates(OrderExpenseDetailContext orderExpenseDetailContext,List<DynamicObject> orderList,DynamicObject targetBill) {
    	
    	// Missing inputs leave the context's rates unchanged.
    	if(null == orderList || orderList.isEmpty() || null == targetBill) {
    		return;
    	}
    	
        DynamicObject company = targetBill.getDynamicObject("company");
        // Missing company, currency, order currency or cost company fall back to id 0 in the cache
        // key, and a missing bizdate to the current time.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        Object tripReimCurrency = targetBill.getDynamicObject("currency");
        Long tripReimCurrencyId = tripReimCurrency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(tripReimCurrency);
        Object bizDate = targetBill.get("bizdate");
        Date bizDateDate = bizDate == null ? new Date() : (Date)bizDate;
    	
    	ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
    	
    	for (DynamicObject order : orderList) {
    		
    	    Object orderCurrency = order.get("currency");
    	    Long orderCurrencyId = orderCurrency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(orderCurrency);
    		
    	    Object costCompany = order.get("expcommitcomnum");
    	    Long costCompanyId = costCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);
    	    
    	    // The key combines target company, cost company, both currencies and date; orders
    	    // sharing all five reuse one entry, e.g. ten orders in two currencies with one cost
    	    // company cause two lookups.
    	    ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId, costCompanyId, orderCurrencyId,
    				tripReimCurrencyId, bizDateDate);
    	    
    	    if (!exchangeRates.exist(exchangeRateDataKey)) {
    	        // The lookup is given the raw cost-company object and bizdate value, while the key
    	        // uses their ids and the defaulted date.
    	        Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany,orderCurrencyId, tripReimCurrencyId, bizDate);
    	    	ExchangeRateDataObject exchangeRateDataObject = new ExchangeRateDataObject(exchangeRateDataKey, exchangeMap);
    	    	exchangeRates.put(exchangeRateDataObject);
	        }
		}
    }
    
    /**
     * 构造tripItems缓存
     */
    private void buildTripItems(OrderExpenseDetailContext orderExpenseDetailContext,DynamicObject targetBill) {
        if(null == targetBill) {
        	return;
        }
        
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        
    	// Expense items are fetched for the target company only; a null result leaves the context
    	// without TripItems.
    	DynamicObject[] tripItemDyObjs = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(companyId);
    	if (tripItemDyObjs != null) {
            List<TripItemDataObject> tripItemlist = new ArrayList<TripItemDataObject>(tripItemDyObjs.length);
            
            for (DynamicObject tripItem : tripItemDyObjs) {
            	String operationType = tripItem.getString("operationtype");
            	// A null operationtype becomes an empty string, which splits into a set holding
            	// one empty string; "a,b" gives {"a","b"}.
            	operationType = (operationType == null) ? "" : operationType;
                Set<String> operationTypeSet = new HashSet<String>();
                Collections.addAll(operationTypeSet, operationType.split(","));
                
                TripItemDataObject tripItemDataObject = new TripItemDataObject(operationTypeSet,tripItem);
                
            	tripItemlist.add(tripItemDataObject);
            }
            
            Map<Long, List<TripItemDataObject>> orgTripItemMap = new HashMap<Long, List<TripItemDataObject>>();
            // The map carries only one key, the target company.
            orgTripItemMap.put(companyId, tripItemlist);
            
            TripItems TripItems = new TripItems(orgTripItemMap);
            orderExpenseDetailContext.setTripItems(TripItems);
        }
    }
    
    /**
     * 构造管控地区过滤条件
     */
	private void buildTripareaOrgCtrlFilter(OrderExpenseDetailContext orderExpenseDetailContext,
			DynamicObject targetBill) {
		if (null == targetBill) {
			return;
		}

		DynamicObject company = targetBill.getDynamicObject("company");
		Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
		// Names the field on the target bill that holds the organization using trip areas.
		String orgType = ErCommonUtils.getTripAreaOrgType();
		DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
		Long areaUseOrgId = areaUseOrg == null ? Long.valueOf(0L) : ErCommonUtils.getPk(areaUseOrg);
		
		Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<Long, QFilter>();

		// Same organization: one filter. Different organizations: one filter per organization,
		// keyed by its id, so both can be looked up from the context.
		if (Long.compare(companyId, areaUseOrgId) == 0) {
			QFilter baseFilter = BaseDataServiceHelper
					.getBaseDataProFilter("er_triparea", companyId, "id");
			tripAreaOrgCtrlFilterMap.put(companyId, baseFilter);
		} else {
			QFilter companyIdBaseFilter = BaseDataServiceHelper
					.getBaseDataProFilter("er_triparea", companyId, "id");
			QFilter areaUseOrgIdBaseFilter = BaseDataServiceHelper
					.getBaseDataProFilter("er_triparea", areaUseOrgId, "id");

			tripAreaOrgCtrlFilterMap.put(companyId, companyIdBaseFilter);
			tripAreaOrgCtrlFilterMap.put(areaUseOrgId, areaUseOrgIdBaseFilter);
		}

		orderExpenseDetailContext.setTripAreaOrgCtrlFilterMap(tripAreaOrgCtrlFilterMap);
	}

    /**
     * 初始化 没有来源行程id和此次申单单匹配到的差旅消费
     * @param targetBill 目标单据
     * @param lastTargetTripEntry 最后一个行程分录
     * @param tripOrders 当次循环的行程id相关的差旅消费
     * @param isShowInvoiceEntry 是否显示发票
     */
    private void initMappingNotExistTravlerOrders(DynamicObject targetBill, DynamicObject lastTargetTripEntry, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry,OrderExpenseDetailContext orderExpenseDetailContext) {
        // 如果当次循环的行程id有相关的差旅消费未匹配，则放入行程分录里
        if (tripOrders != null && !tripOrders.isEmpty()) {
            // getTargetTravelerIdSet returns a fresh set, so adding order travelers here widens
            // the set passed to initOrderEntrys without changing the entry. The main loop passes
            // only the entry's own travelers.
            Set<Long> travelerIdSet = getTargetTravelerIdSet(lastTargetTripEntry);
            Set<Long> finalTravelerIdSet = travelerIdSet;
            tripOrders.stream().forEach(tripOrder -> {
                Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                finalTravelerIdSet.add(sourcetravelerId);
            });
            
            // 有问题的消费信息在此处不匹配
            TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, lastTargetTripEntry,
                    finalTravelerIdSet, tripOrders, isShowInvoiceEntry, null, null, orderExpenseDetailContext);
        }
    }

    /**
     * 获取目标单据分录的出差人id
     *
     * @param targetTripEntry
     * @return
     */
    private Set<Long> getTargetTravelerIdSet(DynamicObject targetTripEntry) {
        // 获取当前的目标旅客id集合
        DynamicObjectCollection travelers = targetTripEntry.getDynamicObjectCollection("travelers");
        // A new mutable set is returned even when empty, since initMappingNotExistTravlerOrders
        // adds to it.
        if (travelers == null || travelers.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> travelerIdSet = new HashSet<>(travelers.size());
        for (DynamicObject traveler : travelers) {
            // Each traveler row's fbasedataid_id value becomes one id; duplicates collapse in the
            // set.
            Long travelerId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
            travelerIdSet.add(travelerId);
        }
        return travelerIdSet;
    }

    /**
     * 处理餐补申请单，将餐补与行程分录按城市、日期匹配
     */
    private void dealMealOrderBill(DynamicObject targetBill, List<DynamicObject> tripOrders, DynamicObjectCollection targetTripEntrys, boolean isShowInvoiceEntry, OrderExpenseDetailContext orderExpenseDetailContext) {
        // Without remaining orders there are no meal bills to place.
        if (CollectionUtils.isEmpty(tripOrders)) {
            return;
        }
        List<DynamicObject> mealOrderBills = Lists.newArrayListWithCapacity(16);
        for (DynamicObject orderBill : tripOrders) {
            // Meal bills are recognised by their entity type name er_mealbill, compared
            // case-insensitively; all other orders stay in tripOrders.
            String orderFormId = orderBill.getDynamicObjectType().getName();
            if (!StringUtils.equalsIgnoreCase(orderFormId,"er_mealbill")){
                continue;
            }
            mealOrderBills.add(orderBill);
        }
        // 从申单消费里移除餐补
        tripOrders.removeAll(mealOrderBills);
        // 将餐补和行程分录做一个匹配
        Map<Long, List<DynamicObject>> entryAndOrderBillMap = new HashMap<>(16);
        // 不匹配的单子
        List<DynamicObject> notFitBills = Lists.newArrayListWithCapacity(16);
        // Per meal bill the best entry is chosen: the first entry matching both city and date
        // stops the scan; otherwise the last city-only match wins over the last date-only match,
        // since later puts overwrite. Entries E1 city-only, E2 date-only, E3 city-only pick E3.
        for (DynamicObject mealOrderBill : mealOrderBills) {
            Map<String,Long> allMatchMap = new HashMap<>(2);
            Map<String,Long> cityMatchMap = new HashMap<>(2);
            Map<String,Long> dateMatchMap = new HashMap<>(2);
            // 获取餐补时间
            Date happendDate = mealOrderBill.getDate("happenddate");
            // 获取餐补地点
            String mealCityName = mealOrderBill.getString("mealcityname");
            // 餐补申请单号
            String orderNum = mealOrderBill.getString("ordernum");
            for (DynamicObject targetTripEntry : targetTripEntrys) {
                // An entry without a destination city gets an empty name.
                DynamicObject toCity = (DynamicObject) targetTripEntry.get("to");
                String toCityName = "";
                if (toCity != null) {
                    toCityName = toCity.getLocaleString("name").getLocaleValue();
                }
                Date startDate = targetTripEntry.getDate("startdate");
                Date endDate = targetTripEntry.getDate("enddate");
                // The key is the entry's source trip id, not the entry's own id; it is used later
                // to find the entry again.
                Long pk = targetTripEntry.getLong("tripentrysourceid");
                // 开始匹配城市
                boolean fitCity = judgeCity(mealCityName, toCityName);
                // 开始匹配日期
                boolean fitDate = judgeDate(startDate, endDate, happendDate);
                if (fitCity && fitDate) {
                    allMatchMap.put(orderNum,pk);
                    break;
                }
                if (fitCity) {
                    cityMatchMap.put(orderNum,pk);
                    continue;
                }
                if (fitDate) {
                    dateMatchMap.put(orderNum,pk);
                }
            }
            // Priority order is both, then city, then date; bills with no match at all are
            // collected separately.
            if (allMatchMap.containsKey(orderNum)) {
                putDataToMap(allMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else if (cityMatchMap.containsKey(orderNum)) {
                putDataToMap(cityMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else if (dateMatchMap.containsKey(orderNum)) {
                putDataToMap(dateMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else {
                notFitBills.add(mealOrderBill);
            }
        }
        //处理未匹配的单子
        if(CollectionUtils.isNotEmpty(notFitBills)){
            // Meal bills matching no entry go to the first trip entry with their travelers added.
            initMappingNotExistTravlerOrders(targetBill, targetTripEntrys.get(0), notFitBills, isShowInvoiceEntry, orderExpenseDetailContext);
        }
        // 开始初始化分录
        Set<Map.Entry<Long, List<DynamicObject>>> entries = entryAndOrderBillMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
        	Long pk = entry.getKey();
            // The key came from one of these entries, so a match exists; if several entries share
            // the source id, the first one receives the bills. HashMap iteration gives no fixed
            // order among entries.
            DynamicObject tripEntry = targetTripEntrys.stream().filter(dynamicObject -> Objects.equals(dynamicObject.getLong("tripentrysourceid"), pk)).findFirst().get();
            initMappingNotExistTravlerOrders(targetBill, tripEntry,entryAndOrderBillMap.get(pk), isShowInvoiceEntry, orderExpenseDetailContext);
        }
    }
    
    /**
     * 将匹配到的单子放入到map里
     * @param pk 行程分录id
     * @param mealOrderBill 餐补申请单
     * @param entryAndOrderBillMap 行程和单子的map(key:行程分录id ; value:餐补申请单集合)
     */
    private void putDataToMap(Long pk, DynamicObject mealOrderBill, Map<Long, List<DynamicObject>> entryAndOrderBillMap) {
        // Creates the list on first use for this pk; later bills are appended in arrival order.
        if (!entryAndOrderBillMap.containsKey(pk)) {
            List<DynamicObject> bills = Lists.newArrayListWithCapacity(16);
            bills.add(mealOrderBill);
            entryAndOrderBillMap.put(pk, bills);
            return;
        }
        List<DynamicObject> dynamicObjects = entryAndOrderBillMap.get(pk);
        dynamicObjects.add(mealOrderBill);
        entryAndOrderBillMap.put(pk, dynamicObjects);
    }

    /**
     * 判断日期是否匹配
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param happendDate 匹配日期
     * @return true = 匹配; false = 不匹配
     */
    private boolean judgeDate(Date startDate, Date endDate, Date happendDate) {
        // Bounds are exclusive: a meal date equal to the start or end date does not match.
        if (happendDate.before(endDate) && happendDate.after(startDate)) {
            return true;
        }
        return false;
    }

    /**
     * 判断城市是否匹配(简单匹配，目前只支持末尾单位的删除)
     * @param mealCityName 餐补申请单 city
     * @param toCityName 差旅 city
     * @return true = 匹配; false = 不匹配
     */
    private boolean judgeCity(String mealCityName, String toCityName) {
        // A name ending in one of the configured suffixes loses its last character before
        // comparison, so "X市" and "X" compare equal.
        if (judgeCityName(mealCityName)) {
            mealCityName = mealCityName.substring(0, mealCityName.length() - 1);
        }
        if (judgeCityName(toCityName)) {
            toCityName = toCityName.substring(0, toCityName.length() - 1);
        }
        return StringUtils.equals(mealCityName, toCityName);
    }

    /**
     * 判断字符串并判断是否以地址单位结尾
     * @param cityName 地址名
     * @return true = 以地址单位结尾; false = 不以地址单位结尾
     */
    private static boolean judgeCityName(String cityName) {
        // The suffixes come from ResManager resources, so the characters checked are whatever
        // those resource keys load.
        if (cityName.endsWith(ResManager.loadKDString("市","CitySuffix_0","fi-er-business")) || cityName.endsWith(ResManager.loadKDString("区","CitySuffix_1","fi-er-business")) || cityName.endsWith(ResManager.loadKDString("县","CitySuffix_2","fi-er-business")) || cityName.endsWith(ResManager.loadKDString("自治区","CitySuffix_3","fi-er-business"))) {
            return true;
        }
        return false;
    }


}
