/*
 * Builds the reimbursement (target bill) from trip request rows during a bill conversion, filling
 * one trip entry's expense detail rows in three passes. The first pass reads each conversion row
 * and, when the company's needcarryvehicle parameter is "1", adds one detail row per vehicle code,
 * with the expense item resolved for that vehicle. The second pass runs only on push and adds the
 * company's default trip expense items. The third pass appends rows for the requests'
 * not-reimbursed trip orders. Shared state passes between the passes: tripExpenseItemSet keeps
 * expense items from repeating, and the writeOffEntryId array in targetBillIdMap decides whether
 * write-off relation rows are created.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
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
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 单据转换插件</p>
 */
public class TripReqBillToGridStyleReimburseConvertPlugin extends
		AbstractTripBillToReimburseBotpPlugin {

	/**
	 * Written to by genOrderEntrys, for an expense item's service type and for entry currencies
	 * that cannot be read.
	 */
	private static final Log logger = LogFactory.getLog(TripReqBillToGridStyleReimburseConvertPlugin.class);
	
	/**
	 * Runs super first, then adds the route, date, currency, rate, traveler and reimbursement type
	 * fields to the source query, so the conversion rows carry these values for the later steps.
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// super 执行结束，添加需要查询的源单字段
		e.addSrcField("from");
		e.addSrcField("to");
		e.addSrcField("startdate");
		e.addSrcField("enddate");
		e.addSrcField("tripcurrency");
		e.addSrcField("tripexchangerate");
		e.addSrcField("travelers");
		e.addSrcField("tripreimbursetype");

	}

	/*
	 * @see kd.fi.er.formplugin.botp.tripbill.
	 * 	AbstractTripBillToReimburseBotpPlugin
	 * 	#initDefaultTargetEntryData(DynamicObject, Map, List, Map)
	 */
	@Override
	protected void initDefaultTargetEntryData(DynamicObject targetBill,
											  Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows, Map<String, Object> targetBillIdMap) {
		// 转化默认分录
		DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
		// Leaves exactly one trip entry. An empty collection gets a new entry with seq 1. A larger
		// one is trimmed from the end, so with 3 entries index 2 and then index 1 are removed and
		// index 0 is kept. Every later pass writes into this single entry.
		DynamicObject targetTripEntry = null;
		if(targetTripEntrys.size() < 1) {
			targetTripEntry = targetTripEntrys.addNew();
			targetTripEntry.set("seq", 1);
		}else {
			if(targetTripEntrys.size() > 1) {
				while (targetTripEntrys.size() > 1) {
					targetTripEntrys.remove(targetTripEntrys.size()-1);
				}
			}
			targetTripEntry = targetTripEntrys.get(0);
		}

		// Expense item primary keys already placed from source rows; the default-item pass adds
		// only keys this set does not yet hold.
		Set<Object> tripExpenseItemSet = new HashSet<>();
		DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");

		// Requires company and applier to be set on the target bill, because their primary keys
		// are read directly here and below.
		Long companyId = (Long) targetBill.getDynamicObject("company").getPkValue();
		Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));
		this.initTargetEntryDataByOriBill(targetBill, companyId, currencyId, entryentitys, srcfldPro, convertSourceBillRows,tripExpenseItemSet, targetBillIdMap);

		Object userId = targetBill.getDynamicObject("applier").getPkValue();

		// The operation name is compared with "push" ignoring case; for any other operation no
		// default expense items are added.
		String opKey = this.getOpType().name();

		// 下推时才构造默认差旅费用项目
		boolean isPush = StringUtils.equalsIgnoreCase(opKey, "push");

		// 下推，则初始化默认差旅费用项目
		if (isPush) {
			List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getDefaultTripExpenseItems(companyId);
			this.initTargetEntryDataByDefaultTripExp(targetBill, userId, companyId, currencyId, entryentitys, tripExpenseItems,tripExpenseItemSet, targetBillIdMap);
		}
		// Order rows are appended to the same entryentity collection after the manual and default
		// rows.
		this.genOrderEntrys(targetBill, targetTripEntry, companyId, srcfldPro, convertSourceBillRows);

		// 重置差旅报销单序号
		entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
		// Sets seq again to 1..n in row order, whatever values the passes wrote earlier. For
		// example, four rows end up numbered 1, 2, 3 and 4.
		for (int i = 0; i < entryentitys.size(); i++) {
			DynamicObject entry = entryentitys.get(i);
			entry.set("seq", (i+1));
		}

	}

	/**
	 * <p>（根据出差申请转换结果）初始化报销-差旅报销的默认分录信息，费用项目、行程信息以及出差人。</p>
	 *
	 * @param targetBill 单据转换目标单上面的相关单据实体
	 * @param tripExpenseItemSet 单据转换配置得出的报销费用项目
	 */
	private void initTargetEntryDataByOriBill(DynamicObject targetBill, Long companyId,Long currencyId, DynamicObjectCollection entryentitys,
											  Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows, Set<Object> tripExpenseItemSet, Map<String, Object> targetBillIdMap) {
		// A detail row's offset flag is true only if the system parameter, the taxpayer
		// deductibility check and the item's own isoffset flag are all true.
		boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
		boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
		configOffset = configOffset&&isOrgOffset;
		// Resolves every distinct vehicle code across all conversion rows in one go, so the
		// per-row loop only does map lookups keyed by the vehicle string.
		Map<String, DynamicObject> tripExpItemFromVehicle = getTripExpenseItemByVehicles(companyId, srcfldPro,
				convertSourceBillRows);
		DynamicObject sourceBillDynamicObject = null;
		// srcTripEntryIndex points at the source bill trip entry for the current row. The loop
		// treats the next N conversion rows as one source bill, where N is that bill's trip entry
		// count.
		int srcTripEntryIndex = 0;
		// 当前源单剩余未处理的行程分录数
		int peekSize = 0;
		Integer entrySeq = 1;
		// 核销行序号
		int writeOffEntryIndex = 0;
		// Conversion row ids seen so far, used to move writeOffEntryIndex forward.
		Set<Long> ids = new HashSet<>(1);
		// 查询所有的源单，用作后续明细差旅标准设置到明细信息中
		Map<Object, DynamicObject> srcBillMap = this.getAllSrcBill(srcfldPro,convertSourceBillRows);
		List<DynamicObject> entryListTemp = new ArrayList<>();
		//是否携带车型数据
		String needCarryVehicle = (String) ErCommonUtils.getEMParameter(companyId, "needcarryvehicle");
		// Only the exact string "1" turns on vehicle rows. When it is null or any other value,
		// this pass creates no detail rows and only the write-off handling below runs.
		boolean needCarry = needCarryVehicle != null && needCarryVehicle.equals("1");
		for (int i = 0; i < convertSourceBillRows.size(); i++) {
			//1、判断一个源单转换到多少条目标分录数
			if (peekSize == 0) {
				// A new source bill is fetched when the previous one's rows are used up. Example:
				// bill A has 2 trip entries and bill B has 1. At i=0 A is loaded and peekSize goes
				// from 2 to 1, with index 0. At i=1 peekSize goes to 0, with index 1. At i=2 B is
				// loaded and the index is reset to 0.
				sourceBillDynamicObject = srcBillMap.get(srcfldPro.get("id").getValue(convertSourceBillRows.get(i)));
				peekSize = sourceBillDynamicObject.getDynamicObjectCollection("tripentry").size();
				//重置源单行程分录索引
				srcTripEntryIndex = 0;
			}
			// Counts off the current row against the loaded bill's trip entries.
			peekSize = peekSize - 1;

			// 获取当前转换行对应源单领差旅分录的多选基础资料字段
			Map<String, DynamicObjectCollection> multFieldData = this.getSrcMulSelectFieldData(sourceBillDynamicObject,srcTripEntryIndex++, i);

			// The route, dates, currency, rate and quote type come from the flat conversion row,
			// not from the loaded source bill.
			Object from = srcfldPro.get("from").getValue(convertSourceBillRows.get(i));
			Object to = srcfldPro.get("to").getValue(convertSourceBillRows.get(i));
			Date startDate = (Date) srcfldPro.get("startdate").getValue(convertSourceBillRows.get(i));
			Date endDate = (Date) srcfldPro.get("enddate").getValue(convertSourceBillRows.get(i));
			Object entryCurrency = srcfldPro.get("tripcurrency").getValue(convertSourceBillRows.get(i));
			Object entryExChangerate = srcfldPro.get("tripexchangerate").getValue(convertSourceBillRows.get(i));
			Object tripquotetype = srcfldPro.get("tripquotetype").getValue(convertSourceBillRows.get(i));
			if(needCarry){//如果带车型
				//根据车型带出差旅费用项目
				String vehicles = String.valueOf(srcfldPro.get("vehicles").getValue(convertSourceBillRows.get(i)));
				//去除空白项
				List<String> collect = Arrays.stream(vehicles.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
				// One detail row per non-blank comma-separated vehicle code. For example, the
				// value "a,,b" yields two rows.
				for (int j = 0; j < collect.size(); j++) {
					String vehicle = collect.get(j);
					// When no expense item is mapped to the vehicle, the value is null. The row is
					// still created with route and date data, but with no expense item, icon,
					// offset, tax rate or computed day count.
					DynamicObject tripexpenseItem = tripExpItemFromVehicle.get(String.valueOf(vehicle));
					DynamicObject entry = entryentitys.addNew();
					entryListTemp.add(entry);
					//当前转换源单对应费用项目的申请天数
					int tripDay = (Integer) srcfldPro.get("tripday").getValue(convertSourceBillRows.get(i));
					if(tripexpenseItem != null){
						Object pic = tripexpenseItem.get("expenseitemicon");
						// The day count defaults to the lodging days between the dates. Items
						// whose attribute is "1" use the subsidy day count for the company
						// instead.
						BigDecimal calDaycount = CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
						// 当前费用id 对应的费用属性为补助，则按补助方式计算天数
						if(tripexpenseItem.getString("attribute").equals("1")){
							calDaycount = CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate,companyId);
						}

						// Recording the key here stops the push-time default pass from adding the
						// same item again.
						tripExpenseItemSet.add(tripexpenseItem.getPkValue());

						entry.set("expenseitem_id", tripexpenseItem.getPkValue());
						entry.set("pic", pic);
						entry.set("offset", Boolean.valueOf(configOffset&&tripexpenseItem.getBoolean("isoffset")));
						entry.set("taxrate",tripexpenseItem.get("taxrate"));
						entry.set("caldaycount", calDaycount);
					}
					// 汇率
					entry.set("exchangerate", entryExChangerate);
					entry.set("entrycurrency_id" , entryCurrency);
					entry.set("detailquotetype" , tripquotetype);
					entry.set("isdefault" , Boolean.TRUE);
					entry.set("trip2startdate", startDate);
					entry.set("trip2enddate", endDate);
					entry.set("trip2from_id", ErCommonUtils.getPk(from));
					entry.set("trip2to_id", ErCommonUtils.getPk(to));
					//区域标准需要取行程到(即目的地)
					IErTripStdService stdService = new ErTripStdServiceImp();
					// The area standard is looked up from the destination city and the company.
					DynamicObject  tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), companyId);
					entry.set("triparea", tripArea);
					entry.set("daycount",tripDay);
					entry.set("itemfrom", ItemFrom.Manual.getValue());
					entry.set("settlementtype", "1");

					// A row whose currency differs from the header currency is marked
					// multi-currency. A null row currency leaves the flag untouched.
					if (entryCurrency != null && ErCommonUtils.getPk(entryCurrency).compareTo(currencyId) != 0) {
						// 其他币种的时候，多币种置为"是"
						entry.set("isMulticurrency", Boolean.TRUE);
					}

					// 转化多选基础资料字段
					this.convertMulSelectField(multFieldData, i, "travelers", "trip2travelers", entry);
					this.convertMulSelectField(multFieldData, i, "mulwayto", "trip2mulwayto", entry);
					entry.set("seq", entrySeq++);
				}
			}


			// A missing or empty writeOffEntryId array means no write-off relation rows. The
			// continue only skips the rest of this iteration.
			long[] writeOffEntryIdArray = (long[]) targetBillIdMap.get("writeOffEntryId");
			if(writeOffEntryIdArray == null || writeOffEntryIdArray.length == 0){
				// 无须核销
				continue;
			}else{
				// 转化审批单核销信息
				DynamicObjectCollection writeOffTripRelate = targetBill.getDynamicObjectCollection("writeofftriprelate");

				// 核销关联行（核销关联分录-支出的差旅行分录核销关系表）
				DynamicObject relateRow = writeOffTripRelate.addNew();
				// 支出行，支持多条
				if(needCarry){//如果支持多条，主键需要重新计算
					// entryListTemp holds every vehicle row created so far across rows. Each one
					// without an id gets a generated global id and is marked push-changed.
					// expenseid is set for each in turn, so it ends up holding the last row's id.
					for (int j = 0; j < entryListTemp.size(); j++) {
						DynamicObject entry = entryListTemp.get(j);
						if (entry.getLong("id") == 0L) {
							entry.set("id",DBServiceHelper.genGlobalLongId());
						}
						entry.getDataEntityState().setPushChanged(true);
						relateRow.set("expenseid", entry.getPkValue());
					}
				}
				// The relation row gets its own generated id.
				relateRow.set("id", DBServiceHelper.genGlobalLongId());
				// The index moves forward by one for each new conversion row id, except the first.
				// Example: row ids 10, 10, 11 map to write-off indexes 0, 0, 1. The array needs
				// one element per distinct id.
				if(!ids.contains(convertSourceBillRows.get(i).getLong("id"))){
					writeOffEntryIndex =  ids.isEmpty() ? writeOffEntryIndex : writeOffEntryIndex+1;
					ids.add(convertSourceBillRows.get(i).getLong("id"));
				}
				relateRow.set("writeoffentryid", writeOffEntryIdArray[writeOffEntryIndex]);
				relateRow.getDataEntityState().setPushChanged(true);
			}
		}
	}

	/**
	 * @Description 获取所有的差旅申请单
	 * @param srcfldPro 字段属性
	 * @param convertSourceBillRows 数据包
	 * @Return java.util.Map<java.lang.Object,kd.bos.dataentity.entity.DynamicObject>
	 */
	private Map<Object,DynamicObject> getAllSrcBill(Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows) {
		// Distinct source bill ids from the rows are loaded in one call, using the source main
		// type.
		Object[] sourceBills = convertSourceBillRows.stream().map(l->srcfldPro.get("id").getValue(l)).distinct().collect(Collectors.toList()).toArray();
		DynamicObject[] srcBills = BusinessDataServiceHelper.load(sourceBills, this.getSrcMainType());
		Map<Object,DynamicObject> result;
		// Null results are dropped. On a duplicate primary key the first bill is kept.
		if(srcBills.length > 0){
			// 按主键去重
			result = Arrays.asList(srcBills).stream()
					.filter(bill-> bill != null )
					.collect(Collectors.toMap(k->k.getPkValue(),v-> v,(a,b)->a));
		}else
			result = new HashMap<Object,DynamicObject>();
		return  result;
	}

	/**
	 * <p>（下推时）初始化报销-差旅报销的默认分录信息，费用项目以及出差人。</p>
	 *
	 * @param targetBill 单据转换目标单上面的相关单据实体
	 * @param userId 申请人
	 * @param companyId 公司
	 * @param tripExpenseItems 报销费用默认的费用项目
	 * @param tripExpenseItemSet 单据转换配置得出的报销费用项目
	 */
	private void initTargetEntryDataByDefaultTripExp(DynamicObject targetBill, Object userId, Long companyId,Long currencyId, DynamicObjectCollection entryentitys, List<DynamicObject> tripExpenseItems, Set<Object> tripExpenseItemSet, Map<String, Object> targetBillIdMap) {

		// Numbering starts at the current row count. The caller renumbers all rows afterwards.
		Integer entrySeq = entryentitys.size();

		// Each default row gets the applier as its only traveler.
		List<Object> mulTraversList = new ArrayList<>(1);
		mulTraversList.add(userId);

		boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);

		boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
		configOffset = configOffset&&isOrgOffset;

		DynamicObjectCollection writeOffTripRelate = targetBill.getDynamicObjectCollection("writeofftriprelate");

		for (DynamicObject tripexpenseItem : tripExpenseItems) {
			// 非重复费用项目
			if (tripExpenseItemSet.add(tripexpenseItem.getPkValue())) {
				DynamicObject entry = entryentitys.addNew();

				entry.set("expenseitem_id", tripexpenseItem.getPkValue());
				entry.set("offset", Boolean.valueOf(configOffset&&tripexpenseItem.getBoolean("isoffset")));
				entry.set("taxrate",tripexpenseItem.get("taxrate"));
				// Default rows use the header currency, an exchange rate of 1 and quote type "0".
				entry.set("entrycurrency_id" , currencyId);
				entry.set("exchangerate", BigDecimal.valueOf(1l));
				entry.set("detailquotetype" , "0");
				entry.set("seq", entrySeq++);
				entry.set("itemfrom", ItemFrom.Manual.getValue());
				// 结算方式默认为 个人垫付
				entry.set("settlementtype", "1");
				this.initMulTravlersForDefaultEntry(entry, mulTraversList);

				// Every default row is related to the first write-off entry only.
				long[] writeOffEntryIdArray = (long[]) targetBillIdMap.get("writeOffEntryId");
				if(writeOffEntryIdArray == null || writeOffEntryIdArray.length == 0){
					// 无须核销
					continue;
				}else{

					// 核销关联行（核销关联分录-支出的差旅行分录核销关系表）
					DynamicObject relateRow = writeOffTripRelate.addNew();
					DBServiceHelper.genGlobalLongId();

					// 支出行生成主键
					entry.set("id", DBServiceHelper.genGlobalLongId());
					entry.getDataEntityState().setPushChanged(true);
					// 支出行，目前只有一条（分录不能多行选择）
					relateRow.set("writeoffentryid", writeOffEntryIdArray[0]);
					relateRow.set("expenseid", entry.getPkValue());
					relateRow.getDataEntityState().setPushChanged(true);
				}
			}

		}
	}

	/**
	 * <p>初始化差旅费用项目默认【规则】页签的分录中【出差人】信息.</p>
	 *
	 * @param entry
	 * 分录信息
	 * @param mulTraversList
	 * 出差人列表
	 */
	private void initMulTravlersForDefaultEntry(DynamicObject entry, List<Object> mulTraversList) {
		// Adds one trip2travelers row per id, storing the id in fbasedataid_id.
		DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
		for (Object pkValue : mulTraversList) {
			DynamicObject tripTravler = tripTravlerColl.addNew();
			tripTravler.set("fbasedataid_id", pkValue);
		}
	}

	/**
	 * Collects the distinct non-blank vehicle codes of all conversion rows, then resolves them in
	 * a single lookup.
	 */
	private Map<String,DynamicObject> getTripExpenseItemByVehicles(Long companyId,
		Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows) {
		List<String> vhList = new ArrayList<>();
		for (int i = 0; i < convertSourceBillRows.size(); i++) {
			String vehicles = String.valueOf(srcfldPro.get("vehicles").getValue(convertSourceBillRows.get(i)));
			//去除空白项
			List<String> collect = Arrays.stream(vehicles.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
			vhList.addAll(collect);
		}
		vhList = vhList.stream().distinct().collect(Collectors.toList());
		return getTripExpenseItemByVehicles(companyId, vhList);
	}

	/**
	 * <p>
	 * 根据出差用车申请单，获取对应用车类型，查询对应费用项目.</p>
	 *
	 * @param vhList
	 *            出差用车申请单对应的用车类型
	 *
	 * @return 差旅费用项目
	 */
	private Map<String,DynamicObject> getTripExpenseItemByVehicles(Long companyId, List<String> vhList) {
		// Keyed by vehicle code. An empty code list returns an empty map with no query.
		Map<String, DynamicObject> resultMap = new HashMap<>(vhList.size());
		if (vhList == null || vhList.isEmpty()) {
			return resultMap;
		}

		// Holds item id to vehicle code, so a later code that resolves to the same item replaces
		// the earlier one. Example: if "x" and "y" both resolve to id 5, the result maps only "y",
		// and a lookup of "x" returns null.
		Map<Long, String> tripExpItemVhMap = new HashMap<>(vhList.size());
		for (String vh : vhList) {
			Long tripItemId = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vh);
			if (tripItemId != null) {
				tripExpItemVhMap.put(tripItemId, vh);
			}
		}

		// All resolved items are loaded in one query, then filed back under their vehicle codes.
		QFilter qf = new QFilter("id", "in", tripExpItemVhMap.keySet());
		List<DynamicObject> tripExpenseItemList = CoreBaseBillServiceHelper.loadTripItems(new QFilter[]{qf});
		for (DynamicObject item : tripExpenseItemList) {
			Long pkValue = (Long)item.getPkValue();
			resultMap.put(tripExpItemVhMap.get(pkValue),item);
		}
		return resultMap;
	}

	/**
	 * <p>根据【ID】作为关联字段转换两张单据之间的多选基础资料字段.</p>
	 *
	 * @param multFieldData 源单单据实体的相关多选基础资料字段
	 * @param convertRowIndex 单据转换的行索引
	 * @param srcMulFieldKey 源单中对应转换的字段key
	 * @param tarMulFieldKey 目标单中对应转换的字段key
	 * @param targetEntry 目标单中的相关分录实体
	 */
	private void convertMulSelectField(Map<String, DynamicObjectCollection> multFieldData, int convertRowIndex,
											  String srcMulFieldKey,
			String tarMulFieldKey, DynamicObject targetEntry) {
		// The lookup key is the field key plus the row index, for example "travelers" + 3 gives
		// "travelers3". Existing target rows are cleared first, so the result replaces them rather
		// than merging.
		DynamicObjectCollection srcFieldRows = multFieldData.get(srcMulFieldKey + convertRowIndex);
		DynamicObjectCollection tarFieldRows = targetEntry.getDynamicObjectCollection(tarMulFieldKey);
		// 清空旧数据
		tarFieldRows.clear();
		// Only the referenced id is copied into new items of the target field's collection item
		// type. Any other data on the source items is not carried over.
		MulBasedataProp srcgetFieldProp = (MulBasedataProp)this.getSrcMainType().findProperty(srcMulFieldKey);
		MulBasedataProp targetFieldProp = (MulBasedataProp)this.getTgtMainType().findProperty(tarMulFieldKey);
		for (DynamicObject srcRow : srcFieldRows) {
			DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
			targetFieldProp.getRefIdProp().setValue(targetFieldRow, srcgetFieldProp.getRefIdProp().getValue(srcRow));
			tarFieldRows.add(targetFieldRow);
		}

	}

	/**
	 * <p>获取源单单据字段中的多选基础资料字段集合（以转换行索引命名）.</p>
	 *
	 * @param sourceBillObject 源单对象
	 * @param srcTripEntryRowIndex 当前转换目标行对应源单领差旅分录的行索引
	 * @param convertDataRowIndex 转换数据行索引
	 * @return 多选基础资料字段的代号以及字段数据映射关系
	 */
	private Map<String, DynamicObjectCollection> getSrcMulSelectFieldData(DynamicObject sourceBillObject, int srcTripEntryRowIndex, int convertDataRowIndex) {
		// When the index is past the bill's trip entries, the map is returned empty. Otherwise it
		// holds the travelers and mulwayto collections under keys ending in convertDataRowIndex.
		DynamicObjectCollection sourceBillTripentrys = sourceBillObject.getDynamicObjectCollection("tripentry");
		DynamicObject srcEntry = null;
		// 当前源单后续领差旅分录个数不够，跳过。
		Map<String, DynamicObjectCollection> srcEntryRowResult = new HashMap<>();
		if (srcTripEntryRowIndex < sourceBillTripentrys.size()) {
			srcEntry = sourceBillTripentrys.get(srcTripEntryRowIndex);
			srcEntryRowResult.put("travelers" + convertDataRowIndex, srcEntry.getDynamicObjectCollection("travelers"));
			srcEntryRowResult.put("mulwayto" + convertDataRowIndex, srcEntry.getDynamicObjectCollection("mulwayto"));
		}

		return srcEntryRowResult;
	}

	/**
	 * 根据申请单下未报销的行程订单生成订单分录，并更新多币种及单据头金额
	 * @param targetBill
	 * @param targetTripEntry
	 * @param companyId
	 * @param srcfldPro
	 * @param convertSourceBillRows
	 */

	private void genOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
			Long companyId, Map<String, DynamicProperty> srcfldPro,
							 List<DynamicObject> convertSourceBillRows) {

		// One id and one bill number per conversion row, so a request split over several rows
		// appears several times.
		List<Long> reqBillIds = new ArrayList<>(convertSourceBillRows.size());
		List<String> reqBillNos = new ArrayList<>(convertSourceBillRows.size());

		for(int i =  0 ; i < convertSourceBillRows.size() ; i ++) {
			Long reqbillId = (Long) srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
			String reqbillNo = (String) srcfldPro.get("billno").getValue(convertSourceBillRows.get(i));
			reqBillIds.add(reqbillId);
			reqBillNos.add(reqbillNo);
		}

		// 	获取出差申请单下未报销的行程订单列表
		List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId);
		// With no not-reimbursed orders the method returns here, so the multi-currency flag and
		// header amounts are not updated by this method.
		if (notReimbursedOrderList.isEmpty()) {
			return;
		}

		//  获取行程订单下对应的出差人
		boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);
		// Traveler ids taken from each order are passed on to the order entry builder.
		Set<Long> travelerIdSet= new HashSet<>(4);

		notReimbursedOrderList.stream().forEach(tripOrder -> {
			Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
			travelerIdSet.add(sourcetravelerId);
		});

		// Appends the order rows to targetTripEntry's entryentity. The loop below then fills in
		// their route and date data.
		TripReimCreateOrderEntrysUtil.initOrderEntrys(
				targetBill, targetTripEntry, travelerIdSet,
				notReimbursedOrderList, isShowInvoiceEntry, null, null, null
		);

		// Orders keyed by order number. Collectors.toMap throws IllegalStateException if two
		// orders share the same number.
		Map<String, DynamicObject> waitHandleOrderMap = notReimbursedOrderList.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v));

		DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");

		//差旅区域标准取的使用组织
		String orgType = ErCommonUtils.getTripAreaOrgType();
		DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);

		Object value = SystemParamterUtil.getTripReimburseType(companyId);


		// Rows without an order number, which are the manual and default rows, are skipped. For a
		// comma-separated value only the first number is used.
		for (DynamicObject entry : entryentitys) {
			String ordernum = entry.getString("ordernum");
			if(StringUtils.isEmpty(ordernum)){
				continue;
			}
			ordernum = ordernum.split(",")[0];
			DynamicObject order = waitHandleOrderMap.get(ordernum);
			if(null == order){//过滤找不到订单的分录
				continue;
			}
			// The order's tripid is matched against each row's source trip entry id. The first
			// match supplies dates, route and day count, then the inner loop stops.
			String tripId = order.getString("tripid");

			for (int i = 0; i < convertSourceBillRows.size(); i++) {
				String sourcetripentryid = String.valueOf(srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i)));
				if (!StringUtils.equals(tripId,sourcetripentryid)) {
					continue;
				}
				//行程目的地或出发地
				Object from = srcfldPro.get("from").getValue(convertSourceBillRows.get(i));
				Object to = srcfldPro.get("to").getValue(convertSourceBillRows.get(i));
				Date startDate = (Date) srcfldPro.get("startdate").getValue(convertSourceBillRows.get(i));
				Date endDate = (Date) srcfldPro.get("enddate").getValue(convertSourceBillRows.get(i));
				//当前转换源单对应费用项目的申请天数
				int tripDay = (Integer) srcfldPro.get("tripday").getValue(convertSourceBillRows.get(i));
				// 住宿 不带入
				if(!"er_hotelbill".equals(entry.getString("orderformid"))) {
					// Hotel orders keep their own dates and do not take the trip's start and end
					// dates.
					entry.set("trip2startdate", startDate);
					entry.set("trip2enddate", endDate);
				}
				//用车订单带行程地
				if("er_vehiclebill".equals(entry.getString("orderformid"))) {
					// Only vehicle orders take the trip's origin, destination and destination
					// area.
					entry.set("trip2from_id", ErCommonUtils.getPk(from));
					entry.set("trip2to_id", ErCommonUtils.getPk(to));
					IErTripStdService stdService = new ErTripStdServiceImp();
					DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), ErCommonUtils.getPk(areaUseOrg));
					entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
				}
				entry.set("daycount", tripDay);
				break;
			}

			//栅格版差旅报销处理订单明细
			if(value != null && "grid".equals(value.toString())){
				// 把订单信息先转换成Map
				Map<String, String> paramMap = this.constructParamMap(order, entry);
				// 增加区分差旅报销标准栅格版本
				paramMap.put("formId","er_tripreimbill_grid");

				// Grid reimbursement mode only. An expense item whose operationtype contains "7"
				// has its dates, cities and area cleared, and the continue skips the order date
				// handling for that row.
				Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
				if(expenseitemId != null){
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseitemId, "er_tripexpenseitem");
					String operationtype = dynamicObject.getString("operationtype");
					logger.info("Line 459 当前差旅项目服务类型" + operationtype +"当前差旅项目:" + dynamicObject.get("longnumber"));
					if(operationtype.contains("7")){
						entry.set("trip2startdate", "");
						entry.set("trip2enddate", "");
						entry.set("trip2to_id", 0l);
						entry.set("trip2from_id", 0l);
						entry.set("triparea_id", 0l);
						continue;
					}
				}



				// For orders other than vehicle orders, the dates and cities are set from the
				// order parameters, then the area is looked up again from the row's trip2to and
				// the area-standard org.
				if (!"er_vehiclebill".equals(entry.getString("orderformid"))){
					// 处理订单的日期信息
					TripReimCreateOrderEntrysUtil.dealOrderBillDetailMsg(paramMap, entry);
					IErTripStdService stdService = new ErTripStdServiceImp();
					DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(
							ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
					entry.set("triparea_id", ErCommonUtils.getPk(tripArea));

				}



			}

		}

		// The header currency plus each non-null, non-zero row currency. Example: header 1 with
		// rows 1, 1, 2 gives {1, 2}, so iscurrency is set to true.
		Set<Long> currencySet =  new HashSet<>();
		Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));

		if( null != headCurrencyId ) {
			currencySet.add(headCurrencyId);
		}

		// 获取分录中币种
		DynamicObjectCollection entryentity = targetTripEntry.getDynamicObjectCollection("entryentity");

		for(DynamicObject entry:entryentity) {
			Long curryid;
			try {
				// A row whose currency cannot be read is logged and left out of the count.
				curryid = ErCommonUtils.getPk(entry.get("entrycurrency_id"));
			} catch (Exception e) {
				logger.info("TripReqBillToGridStyleReimburseConvertPlugin get entrycurrency error", e);
				continue;
			}

			if ( null != curryid && 0 != curryid) {
				currencySet.add(curryid);
			}
		}
		// 设置多币种
		if (currencySet.size() > 1) {
			// 多币种设置为“是”
			targetBill.set("iscurrency", Boolean.TRUE);
		}

		// 更新单据头
		TripReimburseServiceHelper.updateBillHeadAmount(targetBill);


	}

	/**
	 * Builds the order parameters for the date handling from the row's order form id. Train,
	 * plane, hotel and meal orders supply city and start/end values, and any other form id gets
	 * only orderFormId. Meal orders use mealtime for both dates.
	 */
	private Map<String, String> constructParamMap(DynamicObject order, DynamicObject entry) {

		Map<String, String> paramMap = new HashMap<>(8);
		String orderformid = entry.getString("orderformid");
		paramMap.put("orderFormId",orderformid);
		switch (orderformid){
			case "er_trainbill":
				paramMap.put("sourceCity",order.getString("departcity"));
				paramMap.put("targetCity",order.getString("arrivecity"));
				paramMap.put("startDate",order.getString("departtime"));
				paramMap.put("endDate",order.getString("arrivetime"));
				break;
			case "er_planebill":
				paramMap.put("startDate",order.getString("takeofftime"));
				paramMap.put("endDate",order.getString("landingtime"));
				paramMap.put("sourceCity",order.getString("fromcityname"));
				paramMap.put("targetCity",order.getString("tocityname"));
				break;
			case "er_hotelbill":
				paramMap.put("targetCity",order.getString("cityname"));
				// 去年份
				paramMap.put("startDate",order.getString("checkindate").substring(5,10));
				paramMap.put("endDate",order.getString("checkoutdate").substring(5,10));
				break;
			case "er_mealbill":
				paramMap.put("targetCity",order.getString("mealcityname"));
				paramMap.put("startDate",order.getString("mealtime"));
				paramMap.put("endDate",order.getString("mealtime"));
			default:
				break;
		}
		return paramMap;
	}
}
