/*
 * Runs a daily reimbursement bill form that pulls approved daily application bills into the
 * expense entries, lets the user attach travel orders to one selected expense row, and keeps the
 * loan, prepayment and withholding write-off entries in step with those sources. Toolbar and
 * operation events open modal pickers and pass them filters built from the bill's current header
 * values. closedCallBack tells the pickers apart by action id, converts and paints the application
 * selections through an IBotpDrawService, builds order rows for the order picker, then refreshes
 * entries and expands panels. Deleting an application row also removes write-off rows sourced from
 * loan bills downstream of it. Changing the cost company drops write-off rows whose source type
 * the company's draw range excludes.
 */
package kd.fi.er.formplugin.botp.up;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ReimburseUpAppQfilterUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.Recorder;
import kd.fi.er.formplugin.botp.up.service.BotpDrawServiceStdImpl;
import kd.fi.er.formplugin.botp.up.service.IBotpDrawService;
import kd.fi.er.formplugin.botp.up.service.ValidBillArg;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements RowClickEventListener so the application grid can register this plugin for row
 * clicks; hyperlink clicks on the three grids arrive in hyperLinkClick.
 */
public class ErDailyReimburseBotpUpPlugin extends ErAbstractBotpUpPlugin implements RowClickEventListener {

	private static final Log log = LogFactory.getLog(ErDailyReimburseBotpUpPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each grid lookup may return null when the form layout lacks that entry, so every
		// registration is guarded.
		AbstractGrid applyAbstractGrid = (AbstractGrid)this.getControl("writeoffapply");
		if(applyAbstractGrid != null){
			applyAbstractGrid.addRowClickListener(this);

			applyAbstractGrid.addHyperClickListener(this);
		}

		AbstractGrid clearLoanEntry = (AbstractGrid)this.getControl("writeoffmoney");
		if (clearLoanEntry != null) {
			clearLoanEntry.addHyperClickListener(this);
		}
		AbstractGrid withholdingentry = (AbstractGrid)this.getControl("withholdingentry");
		if(withholdingentry != null){
			withholdingentry.addHyperClickListener(this);
		}
		// Registers this toolbar so its item clicks reach beforeItemClick and itemClick below.
		this.addItemClickListeners(new String[] { "advcontoolbarap3" });
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof NewEntry) {
			NewEntry newEntry = (NewEntry) source;
			String operateKey = newEntry.getOperateKey();
			// The built-in new-entry operation is cancelled and replaced by the er_apply_draw
			// modal; the callback carries the same id so closedCallBack can recognise the returned
			// selections.
			if ("addapplycheck".equalsIgnoreCase(operateKey)) {
				// 拉取的申请单都对应到费用明细，即分录标识为 expenseentryentity
				args.setCancel(true);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("er_apply_draw");
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_apply_draw"));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> bills = (List<Map<String, Object>>) getBillList(true); // 获得可拉取的单据列表
				// Every candidate row is tagged with entrykey expenseentryentity so the dialog
				// knows which entry the drawn lines fill.
				Iterator<Map<String, Object>> iterator = bills.iterator();
				for (int i = 0; i < bills.size(); i++) {
					Map<String, Object> row = iterator.next();
					row.put("entrykey", "expenseentryentity");
				}
				formShowParameter.setCustomParam("billlist", bills);
				// writeofftype is true only when the page cache marks the current write-off type,
				// as computed by getWriteType.
				formShowParameter.setCustomParam("writeofftype", this.getWriteType());
				formShowParameter.setCustomParam("costorgusemode", this.getModel().getValue("costorgusemode"));
				this.getView().showForm(formShowParameter);
				
			}
		}
		// 删除分录事件
		else if (source instanceof DeleteEntry) {

			// The parent's delete handling runs for every DeleteEntry before the application-row
			// branch below.
			this.handleDeleteEvt(args, source);

			String operateKey = ((DeleteEntry) source).getOperateKey();
			if ("deleteapplyentry".equalsIgnoreCase(operateKey)) {

				// Only the current writeoffapply row is handled; the default delete is cancelled
				// so the row removal and the cleanup of related loan write-offs happen together
				// here.
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("writeoffapply");
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("writeoffapply", entryCurrentRowIndex);
				if (entryRowEntity != null) {
					args.setCancel(true);
					// The source application id is read before the row is deleted, because the row
					// is gone afterwards.
					Object sourceApplyBillId = entryRowEntity.get("sourceapplybillid");
					this.getModel().deleteEntryRow("writeoffapply", entryCurrentRowIndex);
					// 查找申请单下游的借款单，并删除对应的冲借款分录
					Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(
							"er_dailyapplybill",
							new Long[] { Long.valueOf((String) sourceApplyBillId) });
					// Only downstream er_dailyloanbill targets count; when the application has
					// none, the map yields null and only the application row is removed.
					HashSet<Long> hashSet = findTargetBills.get("er_dailyloanbill");
					if (hashSet != null) {
						Iterator<Long> iterator = hashSet.iterator();
						while (iterator.hasNext()) {
							// The variable is reused for each downstream loan bill id, and every
							// writeoffmoney row whose sourcebillid matches it is deleted.
							sourceApplyBillId = iterator.next();
							this.deleteEntryBySourceBillId("writeoffmoney", "sourcebillid", sourceApplyBillId);
						}
					}
					this.recalculateAmount();
				}
			}
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// The order picker needs exactly one selected expense row: no selection cancels with one
		// message, and two or more (for example rows 0 and 2, length 2) cancel with another.
		if ("chooseorder".equals(itemKey)) {
			int[] selectRows = this.getAssetSelectedRows();
			if (selectRows == null || selectRows.length < 1) {
				evt.setCancel(true);
				this.getView().showMessage(ResManager.loadKDString("请先选择一行费用明细。", "ErDailyReimburseBotpUpPlugin_1", "fi-er-formplugin"));
			}
			if ((selectRows != null) && (selectRows.length > 1)) {
				evt.setCancel(true);
				this.getView().showMessage(ResManager.loadKDString("只能选择一行费用明细。", "ErDailyReimburseBotpUpPlugin_2", "fi-er-formplugin"));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("chooseorder".equals(key)) {
			this.openChooseOrder();
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 如果是删除申请单
		if ("deleteapplyentry".equalsIgnoreCase(operateKey)) {
			
        }
	}
	
	/** 根据源单id 删除分录行 */
	private void deleteEntryBySourceBillId(String entryName, String sourcebillName, Object sourcebillid) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
		List<Integer> deleteIndex = Lists.newArrayList();
		for (int i = 0; i < entryEntity.size(); i++) {
			if (sourcebillid.toString().equals(entryEntity.get(i).get(sourcebillName))) {
				deleteIndex.add(i);
			}
		}
		if (!deleteIndex.isEmpty()) {
			this.getModel().deleteEntryRows(entryName, deleteIndex.stream().mapToInt(Integer::intValue).toArray());
		}
	}

	/**
	 * Opens the getFormId picker modally with the form id as callback action id, which
	 * closedCallBack compares to route the return. It passes the order numbers already chosen,
	 * applier, creator, company, the company's onlychoosetriporder parameter, and the application
	 * ids that getApplybillIds yields for that parameter.
	 */
	protected void openChooseOrder() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(this.getFormId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
		Map<String, Object> customParam = showParameter.getCustomParams();
		customParam.put("existOrderNums", this.getExistOrderNums()); //已选择订单的单号
		customParam.put("applier", ErCommonUtils.getPk(getModel().getValue("applier")));
		customParam.put("creator", ErCommonUtils.getPk(getModel().getValue("creator")));
		Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")), "onlychoosetriporder");
		customParam.put("reqbillIds", getApplybillIds(value));
		customParam.put("onlychoosetriporder", value);
		customParam.put("companyId", ErCommonUtils.getPk(getModel().getValue("company")));

		this.getView().showForm(showParameter);
	}

	/**
	 * The no-argument form filters by applier alone, without the project-owner alternative.
	 */
	protected Object getBillList(){
		return getBillList(false);
	};

	@SuppressWarnings("unchecked")
	protected Object getBillList(boolean includeApplierAndProjectOwer) {
		IBotpDrawService drawService = new BotpDrawServiceStdImpl(this.getModel(), this.getView());

		String selectFieds = "id as billid,billno,applier,org,company,description,bizdate,expenseentryentity.expenseitem as expenseitem,expenseentryentity.entrycurrency as entrycurrency,expenseentryentity.exchangerate as exchangerate,expenseentryentity.orgiexpebalanceamount as orgiexpebalanceamount,expenseentryentity.expebalanceamount as expebalanceamount,expenseentryentity.id as entryid,expenseentryentity.entrycostdept as costdept,expenseentryentity.std_entrycostcenter as costcenter,expenseentryentity.entrycostcompany as costcompany";

		QFilter qFilter = new QFilter("billstatus", "=", "E"); // 已审核
		qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));

		// Range "0" matches applier and company, "1" the department, "2" the company, "4" the
		// applier with no company limit; any other value adds no scope filter. With "4" and
		// includeApplierAndProjectOwer true, a bill whose project owner list holds the current
		// applier also matches.
		Object value = ErCommonUtils.getEMParameter(this.getCompany(), "relatapplybillfilterrange");
		switch (value.toString()) {
		case "0":
			if(includeApplierAndProjectOwer){
				qFilter.and(new QFilter("applier", "=", this.getApplier()).
						or("projectower.FBASEDATAID_id","in", Collections.singletonList(this.getApplier())));
			}else {
				qFilter.and(new QFilter("applier", "=", this.getApplier())); // 申请人 一样
			}
			qFilter.and(new QFilter("company", "=", this.getCompany())); // 公司一样
			
			break;
		case "1":
			qFilter.and(new QFilter("org", "=", this.getDept())); // 部门一样
			break;
		case "2":
			qFilter.and(new QFilter("company", "=", this.getCompany())); // 公司一样
			break;
		case "4":
			if(includeApplierAndProjectOwer){
				qFilter.and(new QFilter("applier", "=", this.getApplier()).
						or("projectower.FBASEDATAID_id","in", Collections.singletonList(this.getApplier())));
			}else {
				qFilter.and(new QFilter("applier", "=", this.getApplier())); // 申请人 一样
			}
			break;
		default:
			break;
		}
		// Candidate applications must carry the same currency as this bill.
		qFilter.and(new QFilter("currency", "=", ErCommonUtils.getPk(this.getModel().getValue("currency"))));

		if(this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("currency")) {
			Object currency = ErCommonUtils.getPk(this.getView().getModel().getValue("currency"));
			if (currency != null) {
				qFilter.and(new QFilter("currency", "=", currency));
			}
		}

		QFilter reimbursetypeQfilter = null;
		// On a bill of type expense, blank, asset or null, the filter accepts applications of type
		// expense, blank, otherexpenses or null; any other type requires an exact match. The type
		// filter goes through setBizitemFilter and is then and-ed in.
		if (this.getView().getModel().getProperty("reimbursetype") != null) {
			String reimbursetype = (String) this.getModel().getValue("reimbursetype");
			if ("expense".equals(reimbursetype) || " ".equals(reimbursetype) ||"asset".equals(reimbursetype) ||  reimbursetype ==null ) {
				reimbursetypeQfilter = new QFilter("reimbursetype", "=", "expense").or("reimbursetype", "=", " ").or("reimbursetype","=","otherexpenses").or("reimbursetype","=",null);

			}else{
				reimbursetypeQfilter =  new QFilter("reimbursetype", "=", this.getModel().getValue("reimbursetype"));
			}
			qFilter=ReimburseUpAppQfilterUtil.setBizitemFilter(getModel(),qFilter,reimbursetypeQfilter);
			qFilter.and(reimbursetypeQfilter);
		}
		log.info("---apply qFilter---", qFilter != null ? qFilter.toString() : "");
		ValidBillArg arg = new ValidBillArg("er_dailyapplybill", selectFieds, new QFilter[] { qFilter });
		return drawService.getValidBills(getExistPks(), arg);
	}

	/**
	 * Id of the order picker form, also used as its callback action id.
	 */
	protected  String getFormId() {
		return "er_travel_up_order";
	}

	/**
	 * 获取订单分录上已选择的订单号
	 */
	protected Set<String> getExistOrderNums() {
		// Blank order numbers are skipped, so only real numbers reach the picker's exclusion list.
		Set<String> ordernums = new HashSet<>(12);
		this.getEntryOrderNums(this.getView(), ordernums);
		return ordernums;
	}


	protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {

		DynamicObjectCollection orderEntry = view.getModel().getEntryEntity("orderentry");
		orderEntry.stream().forEach((m) -> {
			if(StringUtils.isNotBlank(m.getString("ordernumber"))){
				ordernums.add(m.getString("ordernumber"));
			}
		});

	}

	/**
	 * Returns the linked source bill ids from each writeoffapply row's link entries only when the
	 * parameter value is "1"; for "0" or null the set is empty.
	 */
	protected Set<Long> getApplybillIds(Object value) {
		Set<Long> applybillIds = new HashSet<>(2);

		if("1".equals(value)) {
			DynamicObjectCollection applyEntry = this.getModel().getEntryEntity("writeoffapply");
			applyEntry.forEach(e->
					e.getDynamicObjectCollection("writeoffapply_lk").forEach(m -> applybillIds.add(m.getLong("writeoffapply_lk_sbillid")))
			);
		}

		return applybillIds;
	}

	/**
	 * Groups existing application entry ids by source bill: two rows from bill 100 with entries 1
	 * and 2 give {100: [1, 2]}. An empty entry gives an empty map.
	 */
	private Map<Long, List<Long>> getExistPks() {
		Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("writeoffapply");
		if (entryEntity != null && entryEntity.size() >= 1) {
			for (DynamicObject row : entryEntity) {
				long sourcebillid = row.getLong("sourceapplybillid");
				List<Long> entryIds = result.get(sourcebillid);
				if (entryIds == null) {
					entryIds = new ArrayList<Long>();
					result.put(sourcebillid, entryIds);
				}
				entryIds.add(Long.valueOf(row.getLong("sourceapplyentryid")));
			}
			return result;
		}
		return result;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		// 拉取申请单的弹窗 ID 为 er_apply_draw
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		IBotpDrawService drawService = new BotpDrawServiceStdImpl(this.getModel(), this.getView());
		int expenseIndex = -1;
		if (actionId.equals("er_apply_draw")) {

			Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent
					.getReturnData();

			if (returnData != null) {

				List<DynamicObject> dataEntitysDyn = new ArrayList<>();

				List<ConvertOperationResult> convertResults = new ArrayList<>(10);
				// The recorder starts as a false flag with empty DrawArgs; draw can set it to
				// record a failed conversion and the arguments for the report.
				Recorder<Pair<Boolean, DrawArgs>> existFail = new Recorder<>(new Pair<>(false, new DrawArgs()));
				for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {

					// Each map entry holds the rows selected for one source bill type; drawn
					// entities and conversion results accumulate across all of them.
					List<DynamicObject> drawResult = drawService.draw(bill, convertResults, existFail);

					dataEntitysDyn.addAll(drawResult);
				}


				// The failure report is shown once for all conversions, even when some produced
				// entities.
				if (existFail.getRecord().getKey()) {
					ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults, existFail.getRecord().getValue(), this.getView());
				}

				// Painting happens only when at least one entity was produced.
				if (!dataEntitysDyn.isEmpty()) {
					drawService.paint(dataEntitysDyn);
				}
				// The withholding panel is refreshed and expanded only when the form has that
				// entry and it has rows.
				if((this.getModel().getProperty("withholdingentry")) != null && this.getModel().getEntryRowCount("withholdingentry") > 0){
					this.getView().updateView("withholdingentry");
					AdvContainer whadvconap = (AdvContainer) this.getView().getControl("whadvconap");
					if (whadvconap != null) {
						whadvconap.setCollapse(false);
					}
				}


			}
			// The expense entry is refreshed even when the dialog returned nothing.
			this.getView().updateView("expenseentryentity");

			// The write-off panel is expanded only when loan write-off rows exist after drawing.
			if ((this.getModel().getProperty("writeoffmoney") != null) && this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffmoney").size() > 0) {

				AdvContainer advContainer = (AdvContainer) this.getView().getControl("advconap");
				advContainer.setCollapse(false);
			}

		}



		if (this.getFormId().equals(closedCallBackEvent.getActionId())) {
			// The order picker returns its chosen rows under entryentity; their ids are queried
			// again as not-reimbursed orders for the bill's company.
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (map == null || map.size() == 0) {
				return;
			}
			List<DynamicObject> list = (List<DynamicObject>) map.get("entryentity");

			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			// A missing company is passed as 0.
			companyId = companyId == null ? Long.valueOf(0L) : companyId;
			Set<Long> ordernums = list.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
			List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(ordernums, companyId, false);
			if (orders.size() == 0) {
				log.info("未报销订单数为0return---------");
				return;
			}
			IFormView view = this.getView();
			IDataModel model = this.getModel();
			DynamicObject dynamicObject = this.getModel().getDataEntity(true);
			String formId = view.getFormShowParameter().getFormId();
			// New orders attach to the current expense row; with none current the index is -1 and
			// nothing is added.
			expenseIndex = model.getEntryCurrentRowIndex("expenseentryentity");
			if (expenseIndex == -1) {
				log.info("未取到当前选中费用明细行index return---------");
				return;
			}
			DynamicObject expenseEntry = dynamicObject.getDynamicObjectCollection("expenseentryentity").get(expenseIndex);
			DynamicObjectCollection orderEntries = dynamicObject.getDynamicObjectCollection("orderentry");
			DailyReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, expenseEntry, orderEntries, orders, true, null, null, formId, null);
		}
		IDataModel model = this.getModel();
		// For every expense row flagged isexistmonthly, ordernum is rebuilt from the orderentry
		// rows linked to that row's id; other rows keep their value.
		if (model.getProperty("orderentry") != null && model.getEntryRowCount("orderentry") > 0) {
			IFormView view = this.getView();
			DynamicObject dataEntity = model.getDataEntity(true);
			DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
			Iterator<DynamicObject> expenseIterator = expenseEntrys.iterator();

			while(expenseIterator.hasNext()) {
				DynamicObject expenseEntry = expenseIterator.next();
				 if (!expenseEntry.getBoolean("isexistmonthly")){
					continue;
				 }
				String odernumStr = DailyReimCreateOrderEntrysUtil.getAllOrderNumStr(model.getEntryEntity("orderentry"), expenseEntry.getLong("id"));
				expenseEntry.set("ordernum", odernumStr);
			}

			// Setting zero first makes restoring the saved amount a real change even when it is
			// unchanged, so its change handling runs again.
			BigDecimal monthsettleamount = dataEntity.getBigDecimal("monthsettleamount");
			model.setValue("monthsettleamount", 0);
			model.setValue("monthsettleamount", monthsettleamount);
			view.updateView("orderentry");
			view.updateView("expenseentryentity");
			int entryRowCount = model.getEntryRowCount("orderentry");
			AdvContainer advContainer = (AdvContainer) this.getView().getControl("order_advconap");
			EntryGrid entryGrid = (EntryGrid) this.getControl("expenseentryentity");
			// After the refresh, the panel is expanded and the expense row the orders were
			// attached to is selected again.
			if (entryRowCount > 0) {
				if (advContainer != null) {
					advContainer.setCollapse(false);
				}
				if (null == entryGrid || expenseIndex < 0) {
					return;
				}
				entryGrid.selectRows(new int[]{expenseIndex}, expenseIndex);	
			}
		}
	}

	/**
	 * Returns the selected row indexes of the expense grid for the single-row check.
	 */
	private int[] getAssetSelectedRows(){
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("expenseentryentity");
		return entryGrid.getSelectRows();
	}

	@Override
	protected Map<Long, List<Long>> getFilterBill() {
		Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("writeoffmoney");
		if (entryEntity != null && entryEntity.size() >= 1) {
			for (DynamicObject row : entryEntity) {
				long sourcebillid = row.getLong("sourcebillid");
				List<Long> entryIds = result.get(sourcebillid);
				if (entryIds == null) {
					entryIds = new ArrayList<Long>();
					result.put(sourcebillid, entryIds);
				}
				entryIds.add(Long.valueOf(row.getLong("sourceentryid")));
			}
			return result;
		}
		return result;
	}

	@Override
	protected void updateEntriesView() {
		this.getView().updateView("expenseentryentity");
		this.getView().updateView("withholdingentry");
		int entryRowCount = getModel().getEntryRowCount("withholdingentry");
		AdvContainer whadvconap = (AdvContainer) this.getView().getControl("whadvconap");
		if (entryRowCount > 0 && whadvconap!=null) {
			whadvconap.setCollapse(false);
		}
	}

	@Override
	protected String getOperateKey() {
		return "newaccentry";
	}

	@Override
	protected void recalculateAmount() {
		IDataModel dataModel = this.getModel();
		boolean modify = true;
		if (modify) {
			DynamicObjectCollection expense = dataModel.getDataEntity(true)
					.getDynamicObjectCollection("expenseentryentity");
			if (expense != null && expense.size() > 0) {
				//更新本位币金额
				BigDecimal approveCurrAmountOld = (BigDecimal)dataModel.getValue("expeapprovecurramount", 0);
				dataModel.beginInit();
				dataModel.setValue("expeapprovecurramount", 0, 0);
				dataModel.endInit();
				dataModel.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
			}
		}
		IBillView billView = (IBillView) this.getView();
		// 更新前台视图
		billView.updateView("advconap");
		billView.updateView("advconap21");
	}

	@Override
	protected String getRuleId(String entityName) {
		if ("er_dailyloanbill".equals(entityName)) {
			return "508550209765139456";
		} else {
			return  "509107801872743424";
		}
	}

	@Override
	protected boolean getWriteType() {
		return WriteOffTypeEnum.CURR_WO.getValue().equals(this.getPageCache().get("writeOffType"));
	}

	/** 费用承担公司 */
	@Override
	protected Long getCostCompany() {
		// Unset header values return 0 rather than null.
		DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
		return costCompany == null ? 0L : costCompany.getLong("id");
	}

	@Override
	protected Long getCompany() {
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		return company == null ? 0L : company.getLong("id");
	}

	@Override
	protected Long getDept() {
		DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
		return dept == null ? 0L : dept.getLong("id");
	}

	@Override
	protected Object getApplier() {
		// Unlike the other header getters, an unset applier returns null.
		DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
		return applier == null ? null : applier.getPkValue();
	}

	@Override
	protected String getDetailType() {
		return "";
	}

	@Override
	protected DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn) {
		DynamicObject result = dataEntitysDyn.get(0);
		Set<String> contains = new HashSet<String>();
		//冲借款分录
		DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("writeoffmoney");
		for (DynamicObject clearRow : clearLoanEntry) {
			contains.add(clearRow.getString("sourceentryid") + clearRow.getString("sourcebillid"));
		}
		for (int i = 1; i < dataEntitysDyn.size(); i++) {
			DynamicObject temp = dataEntitysDyn.get(i);
			DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("writeoffmoney");
			for (DynamicObject tempClearRow : tempClearLoanEntry) {
				String conStr = tempClearRow.getString("sourceentryid") + tempClearRow.getString("sourcebillid");
				if (!contains.contains(conStr)) {
					clearLoanEntry.add(tempClearRow);
				}
			}
		}
		return result;
	}

	@Override
	protected String getDelelteOperateKey() {
		return "deleteaccentry";
	}

	/**
	 * The clicked field decides which columns hold the bill id and type: loanbillnov1 uses
	 * sourcebillid and srcbilltype, applybillno uses sourceapplybillid, and withholdingbillno uses
	 * whsrcbillid and whsrcbilltype.
	 */
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String openBillId = null;
		String openBillType = null;
		int rowIndex = hyperLinkClickEvent.getRowIndex();

		if ("loanbillnov1".equals(hyperLinkClickEvent.getFieldName())) {
			openBillId = (String) this.getModel().getValue("sourcebillid", rowIndex);
			openBillType = (String) this.getModel().getValue("srcbilltype", rowIndex);
		} else if ("applybillno".equals(hyperLinkClickEvent.getFieldName())) {
			openBillId = (String) this.getModel().getValue("sourceapplybillid", rowIndex);
		}else if("withholdingbillno".equals(hyperLinkClickEvent.getFieldName())){
			openBillId = Long.toString((Long)this.getModel().getValue("whsrcbillid", rowIndex));
			openBillType = (String) this.getModel().getValue("whsrcbilltype", rowIndex);
		}
		if (openBillId != null && !openBillId.isEmpty()) {
			// When no type column is filled, as for applybillno, the type is looked up from the
			// id.
			if(StringUtils.isEmpty(openBillType)){
				openBillType = getOpenBillType(openBillId);
			}
		} else {
			// An empty id means the conversion rule did not carry the source id, so an error
			// notification is shown.
			this.getView().showErrorNotification(
					ResManager.loadKDString("业务转换规则配置有误：业务转换规则中未配置上游单据ID。请联系管理员。", "ErDailyReimburseBotpUpPlugin_0", "fi-er-formplugin"));
		}
		if (openBillType != null && !openBillType.isEmpty()) {
			this.openLinkedForm(openBillId, openBillType);
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Only a change of costcompany is handled; every other property is ignored here.
		switch (propName) {
		case "costcompany":
			this.clearLoanEntry();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the company's draw-range parameters. Loan range "1" removes write-off rows from
	 * er_dailyloanbill and er_tripreqbill. Public bill range "1" or "4" removes er_prepaybill
	 * rows.
	 */
	private void clearLoanEntry() {
		Long companyId = this.getCompany();
		String loaRangeType = SystemParamterUtil.getLoanDrawRange(companyId);
		DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffmoney");
		if (StringUtils.equals(loaRangeType, "1")) {
			RefObject<int[]> refObject = this.getIndexs(collection, Arrays.asList("er_dailyloanbill", "er_tripreqbill"));
			if (refObject.getValue() != null && refObject.getValue().length > 0) {
				this.getModel().deleteEntryRows("writeoffmoney", refObject.getValue());
			}
		}

	    String  publicupbillrange=	SystemParamterUtil.getPublicupbillrange(companyId);
		if("1".equals(publicupbillrange)||"4".equals(publicupbillrange)){
			RefObject<int[]> refObject = this.getIndexs(collection, Collections.singletonList("er_prepaybill"));
			if (refObject.getValue() != null && refObject.getValue().length > 0) {
				this.getModel().deleteEntryRows("writeoffmoney", refObject.getValue());
			}
		}
	}



	/**
	 * Returns the indexes of rows whose srcbilltype is in the list, or a RefObject holding null
	 * when none match. Types [loan, prepay, loan] against list [loan] give [0, 2].
	 */
	private RefObject<int[]> getIndexs(DynamicObjectCollection collection, List list) {
		RefObject<int[]> refObject=new RefObject<>();
		List<Integer> arr = new ArrayList<>(5);
		for (int i = 0; i < collection.size(); i++) {
			if(list.contains(collection.get(i).get("srcbilltype"))){
				arr.add(i);
			}
		}
		if(arr.size()>0){
			int[] a = new int[arr.size()];
			int index=0;
			for (Integer i : arr) {
				a[index++]=i;
			}
			refObject.setValue(a);
		}
		return refObject;
	}
}
