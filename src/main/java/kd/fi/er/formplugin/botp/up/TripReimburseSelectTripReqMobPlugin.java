/*
 * Handles the mobile trip reimbursement form's pulling of trip requests and loan bills, along with
 * its write-off cards. Clicks open floating selection forms, and closedCallBack routes their
 * returns by action id: picked trip requests become a single draw, while the loan picker's map of
 * source entity to rows becomes one draw per entry. Drawn bills are pushed into the model. After a
 * loan pull, or after clearing rows are deleted, refreshClearLoan resolves loanchecktype,
 * recomputes the pay and receive amounts and totals the clearing amounts. The row-delete handlers
 * and writeOffApplyCardSetVisible keep the edit and done labels and the per-row delete buttons in
 * line with whether writeoffapply has rows.
 */
package kd.fi.er.formplugin.botp.up;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单拉单插件
 */
public class TripReimburseSelectTripReqMobPlugin extends AbstractMobFormPlugin implements RowClickEventListener {
	/**
	 * Passed to openUpBillList, but getSourceEntity ignores it, so its value does not affect the
	 * result.
	 */
	private static final String TRIPREIMBURSE = "TRIPREIMBURSE";
	/**
	 * Besides naming the loan selection form, this value becomes the close callback action id,
	 * because openUpBillList uses the form id; closedCallBack matches on the same string.
	 */
	private final static String fromId = "er_reimbursebill_upreq_mb";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] {"lab_delete_offapply", "lab_done_offapply", "flex_add_apply",
				"vectorap_add_apply", "deleteflex", "image_delete_apply"});
		// These keys drive the loan clearing entry: opening the loan picker and toggling its edit
		// and done state.
		this.addClickListeners(new String[] {"flex_arow11", "vectorap11", "lab_delete_writeoff", "lab_done_writeoff"});
		AbstractGrid entryentity = this.getControl("writeoffapply");
		// Row-click registration is skipped when the form has no writeoffapply control, so
		// entryRowClick then never fires.
		if (entryentity != null) {
			entryentity.addRowClickListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The form opens outside edit mode for both the write-off application cards and the
		// clearing entry.
		this.writeOffApplyCardSetVisible(false);
		InvoiceUtils.updateInvoiceLabel(this.getView());
		ErReimburseUpRequestMobPlugin.hiddenOrShow(this.getModel(), this.getView(), false, "clearloanentry",
				"lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// 报销拉取借款单
		if ("flex_arow11".equals(key) || "vectorap11".equals(key)) {
			// For a trip reimbursement whose billkind is "1", the loan picker opens only when
			// entryentity has at least one row; otherwise a tip is shown and the method returns.
			if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) //差旅报销不允许在没有出差明细的情况下反冲借款单
					&& "1".equals(this.getModel().getValue("billkind"))) {
				DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
				if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6dfb\u52a0\u201c\u5dee\u65c5\u660e\u7ec6\u201d\u3002","EM-W-422248", "fi-er-formplugin", new Object[0]));
					return;
				}
			}
			this.openUpBillList(TRIPREIMBURSE);
		} else if ("lab_delete_writeoff".equals(key)) {
			// 清借款明细编辑
			ErReimburseUpRequestMobPlugin.hiddenOrShow(this.getModel(), this.getView(), true, "clearloanentry",
					"lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");
		} else if ("lab_done_writeoff".equals(key)) {
			// 清借款明细编辑
			ErReimburseUpRequestMobPlugin.hiddenOrShow(this.getModel(), this.getView(), false, "clearloanentry",
					"lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");
		}

		// This switch runs after the if chain above for every click. None of the keys handled
		// there appear as cases, so no key is handled twice.
		switch (key) {
		case "lab_delete_offapply":
			this.writeOffApplyCardSetVisible(true);
			break;
		case "lab_done_offapply":
			this.writeOffApplyCardSetVisible(false);
			break;
		case "flex_add_apply":
		case "vectorap_add_apply": {
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("er_tripreq_selectbill_mb");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			// The action id "select_tripreq_bill" is what closedCallBack matches to process the
			// picked trip requests.
			showParameter.setCloseCallBack(new CloseCallBack(this, "select_tripreq_bill"));
			this.getView().showForm(showParameter);
			break;
		}
		case "deleteflex":
		case "image_delete_apply": {
			// A value of -1 means no current row, so nothing is deleted.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("writeoffapply");
			if (rowIndex > -1) {
				this.getModel().deleteEntryRow("writeoffapply", rowIndex);
			}
			break;
		}
		}
	}

	@Deprecated
	private void openUpBillList(String drawSourceType) {
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(fromId);

		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		Map<String, Object> customParams = new HashMap<>();
		// These custom parameters carry the header context to the picker: applier, org, currency,
		// company, loanchecktype, the source entities and the ids already cleared.
		Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
		customParams.put("applierId", ErCommonUtils.getPk(this.getModel().getValue("applier")));
		customParams.put("orgId", ErCommonUtils.getPk(this.getModel().getValue("org")));
		customParams.put("currency", ErCommonUtils.getPk(this.getModel().getValue("currency")));
		customParams.put("companyId", companyId);
		customParams.put("writeofftype", this.getModel().getValue("loanchecktype"));
		String sourceEntity = getSourceEntity(drawSourceType);
		customParams.put("drawSourceEntity", sourceEntity);
		customParams.put("ids", getexistids(sourceEntity));
		showParameter.setCustomParams(customParams);
		// Because the callback id is the form id, closedCallBack handles the return in its
		// "er_reimbursebill_upreq_mb" branch.
		showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
		this.getView().showForm(showParameter);

	}

	/**
	 * 获取分录中已存在的ids
	 */
	private List<Long> getexistids(String sourceEntity) {
		DynamicObjectCollection writeoffapplys = this.getModel().getEntryEntity("clearloanentry");
		// Collects one reqaccountentryid per clearloanentry row, in row order and with duplicates
		// kept; the sourceEntity argument is not used.
		return writeoffapplys.stream().map(e -> e.getLong("reqaccountentryid")).collect(Collectors.toList());
	}

	/**
	 * 获取拉单的源单实体标识
	 */
	private String getSourceEntity(String drawSourceType) {
		// Always returns both source entities joined by a comma, whatever drawSourceType is.
		return "er_dailyloanbill,er_tripreqbill";
	}

	// 申请核销分录行点击事件
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The card row index selects which row's applybillno and sourceapplybillid are read.
		int index = evt.getRow();
		if (evt.getSource() instanceof CardEntry) {
			if ("writeoffapply".equals(((CardEntry) evt.getSource()).getEntryKey())) {
				// 申请单明细点击编号触发事件
				String applyBillNo = (String) this.getModel().getValue("applybillno", index);
				String srcBillIdStr = (String) this.getModel().getValue("sourceapplybillid", index);
				QFilter qFilter = new QFilter("billno", "=", applyBillNo);
				// The id condition is added only when the stored source id is all digits. A null,
				// empty or non-numeric id falls back to matching by bill number alone.
				if (org.apache.commons.lang3.StringUtils.isNumeric(srcBillIdStr)) {
					qFilter.and("id", "=", Long.valueOf(srcBillIdStr));
				}
				DynamicObject applyBill = QueryServiceHelper.queryOne("er_tripreqbill", "id",
						new QFilter[] {qFilter});
				// When no trip request matches, the click does nothing.
				if (applyBill != null) {
					Map<String, Object> customParam = new HashMap();
					customParam.put("FormId", "er_tripreqbill_mob");
					customParam.put("Status", BillOperationStatus.VIEW.getValue());
					customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
					customParam.put("isDrawPreViewBill", Boolean.TRUE);
					customParam.put("billId", applyBill.getLong("id"));
					MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
					formShowParameter.setCustomParams(customParam);
					// The container form receives the trip request's mobile form id through the
					// FormId parameter and shows it read-only, with its toolbar hidden.
					formShowParameter.setFormId("er_dlbill_tabap_inh");
					formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
					formShowParameter.setCaption(ResManager.loadKDString("\u51fa\u5dee\u7533\u8bf7\u8be6\u60c5", "TripReimburseSelectTripReqMobPlugin_1", "fi-er-formplugin", new Object[0]));
					this.getView().showForm(formShowParameter);
				}
			}
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		int[] rowIndexs = e.getRowIndexs();
		switch (entryName) {
		case "writeoffapply":
			// For writeoffapply, the indexes of the rows about to go are handed to
			// CommonServiceHelper with the model and view; deletions in other entries pass through
			// untouched.
			CommonServiceHelper.tripReimburseDelWriteOffApply(this.getModel(), this.getView(), rowIndexs);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		if ("writeoffapply".equals(entryName)) {
			// 当申请核销分录行数为0时，隐藏手机端行删除和删除操作
			DynamicObjectCollection writeoffapply = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
			// With no application rows left, both the edit and done labels are hidden.
			if (writeoffapply.isEmpty()) {
				this.getView().setVisible(false, new String[] {"lab_delete_offapply", "lab_done_offapply"});
			}
		}
		if ("clearloanentry".equals(entryName)) {
			this.refreshClearLoan();
		}
	}

	private void refreshClearLoan() {
		// 需要获取一下单据上过滤借款规则选项，如果为空，获取默认过滤规则
		String loanType = (String) this.getModel().getValue("loanchecktype");
		// A blank loanchecktype is replaced by the company default and written back, so later
		// reads see it. With no company, the blank value is passed on as is.
		if (StringUtils.isBlank(loanType)) {
			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			if (companyId != null) {
				loanType = (String) ErCommonUtils.getLoanCheckType(companyId);
				this.getModel().setValue("loanchecktype", loanType);
			}
		}

		AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), loanType);
		AmountChangeUtil.refreshReceiveAmount(this.getView(),  this.getModel(), (BigDecimal) this.getModel().getValue("encashamount"), loanType);
		AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
		// Pay amount is computed again after loanClearEntryChange, so it reflects whatever that
		// step changed in the clearing entry.
		AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), loanType);
		// 清借款明细合计值
		BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(this.getModel(), "clearloanentry", "loanclearamount");
		// checkloanamount becomes the sum of loanclearamount over all clearloanentry rows.
		this.getModel().setValue("checkloanamount", totalClearLoanAmount);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		IDataModel model = this.getModel();
		String actionId = event.getActionId();
		if (org.apache.commons.lang3.StringUtils.equals(actionId, "select_tripreq_bill")) {
			ListSelectedRowCollection selectBill = (ListSelectedRowCollection) event.getReturnData();
			// A null or empty return means the picker was closed without a selection.
			if (selectBill == null || selectBill.isEmpty()) {
				return;
			}
			DynamicObjectCollection writeOffApply = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("writeoffapply");
			// 选择的申请单号去重
			Set<String> existApplyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno"))
					.collect(Collectors.toSet());
			Iterator<ListSelectedRow> iterator = selectBill.iterator();
			while (iterator.hasNext()) {
				ListSelectedRow curRow = iterator.next();
				// Removing through the iterator avoids a ConcurrentModificationException. Example:
				// picking A and B while A is already on the bill leaves only B to draw.
				if (existApplyBillNo.contains(curRow.getBillNo())) {
					// 删掉重复的
					iterator.remove();
				}
			}
			// When every pick was a duplicate, nothing is drawn.
			if (selectBill.isEmpty()) {
				return;
			}

			String billTypeNumber = ((DynamicObject) this.getModel().getValue("stdbilltype")).getString("number");
			String ruleId = null;
			// Bill type er_tripreimbursebill_BT_CLS uses one conversion rule; any other bill type
			// uses the other.
			if (org.apache.commons.lang3.StringUtils.equals(billTypeNumber, "er_tripreimbursebill_BT_CLS")) {
				ruleId = "1118640902613561344";
			} else {//一般为出差报销
				ruleId = "1123175223563535360";
			}
			DrawArgs args = BotpDrawServiceUtil.buildDrawArgs("er_tripreqbill",
					model.getDataEntityType().getName(), this.getView(), selectBill, ruleId);
			List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
			ConvertOperationResult result = ConvertServiceHelper.draw(args);
			// On failure resultList stays empty, so nothing is pushed, though the view is still
			// refreshed.
			if (result.isSuccess()) {
				BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) model.getDataEntityType());
			}
			for (DynamicObject bill : resultList) {
				((IBillModel) model).push(bill);
			}
			this.getView().updateView();
		}
		if (org.apache.commons.lang3.StringUtils.equals(actionId, "er_reimbursebill_upreq_mb")) {
			// 封装转换规则
			Map<String, ListSelectedRowCollection> resultMap = (Map<String, ListSelectedRowCollection>) event
					.getReturnData();
			// An empty map means no loan or request rows were chosen.
			if (resultMap == null || resultMap.size() == 0) {
				return;
			}
			Iterator<Map.Entry<String, ListSelectedRowCollection>> iterator = resultMap.entrySet().iterator();
			// 拉单
			List<DynamicObject> dataEntitysDyn = Lists.newArrayListWithExpectedSize(4);
			List<ConvertOperationResult> convertResults = new ArrayList<>(10);
			boolean existFail = false;
			// Holds the arguments of the last failed draw; the report still receives every result,
			// successful ones included.
			DrawArgs failArgs = new DrawArgs();
			while (iterator.hasNext()) {
				Map.Entry<String, ListSelectedRowCollection> next = iterator.next();
				DrawArgs args = new DrawArgs();
				args.setSourceEntityNumber(next.getKey());
				args.setTargetEntityNumber(this.getModel().getDataEntityType().getName());
				args.getSelectedRows().addAll(next.getValue());
				args.setTargetPageId(this.getView().getPageId());
				args.setRuleId(this.getRuleId(next.getKey()));
				args.setBuildConvReport(true);
				ConvertRuleElement loadRule = ConvertRuleCache.loadRule(args.getRuleId());
				// 保持和拉单操作一致，提示操作员，此转换关系未启用应用拉单
				if (!loadRule.isEnabled()) {
					this.getView().showErrorNotification(ResManager.loadKDString("\u9009\u62e9\u7684\u5355\u636e\u6ca1\u6709\u542f\u7528\u5bf9\u5e94\u7684\u4e0a\u62c9\u89c4\u5219\uff0c\u8bf7\u542f\u7528\u6216\u8005\u91cd\u65b0\u8bbe\u7f6e\u89c4\u5219\u3002",
							"TripReimburseSelectTripReqMobPlugin_0", "fi-er-formplugin", new Object[0]));
					// Returning here drops bills already drawn for earlier map entries, since they
					// are pushed only after the loop.
					return;
				}
				// 调用拉单方法
				ConvertOperationResult result = ConvertServiceHelper.draw(args);
				convertResults.add(result);
				if (result.isSuccess()) {
					// Loads the referenced base data into the target objects before they are read.
					IRefrencedataProvider refProvider = new IRefrencedataProvider() {
						@Override
						public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
							BusinessDataReader.loadRefence(dataEntitys, type);
						}
					};
					List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
							(BillEntityType) model.getDataEntityType());
					dataEntitysDyn.addAll(dataEntitys);
					// Releases the result once the target objects have been loaded.
					result.release(refProvider, (BillEntityType) model.getDataEntityType());
					continue;
				}
				// 记录失败的拉单参数，用于展示转换报告
				existFail = true;
				failArgs = args;
			}
			if (existFail) {
				// The report is shown even when other entries succeeded; those successful bills
				// are still merged and pushed below.
				ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults, failArgs, this.getView());
			}
			// 填充到目标界面
			if (!dataEntitysDyn.isEmpty()) {
				// Several drawn bills become one, so only the first bill's header reaches the
				// form, with its clearing rows extended.
				DynamicObject pushDyn = this.mergeResult(dataEntitysDyn);
				((IBillModel) this.getView().getModel()).push(pushDyn);
				
				String loanType = (String) this.getModel().getValue("loanchecktype");
				if (StringUtils.isBlank(loanType)) {
					Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
					if(companyId != null) {
						loanType = (String) ErCommonUtils.getLoanCheckType(companyId);
						this.getModel().setValue("loanchecktype", loanType);
					}
				}
				BigDecimal approveAmount = (BigDecimal)this.getModel().getValue("approveamount");
				if (BigDecimal.ZERO.compareTo(approveAmount) == 0) {
				}
				// Amounts are recomputed before the clearing entry and istravelers are redrawn, so
				// the refreshed view shows the new totals.
				this.refreshClearLoan();
				this.getView().updateView("clearloanentry");
				this.getView().updateView("istravelers");
				// 清借款明细编辑
				ErReimburseUpRequestMobPlugin.hiddenOrShow(this.getModel(), this.getView(), false, "clearloanentry",
						"lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");
			}
		}
	}

	/**
	 * The first bill is the base and must exist, so callers pass a non-empty list. Clearing rows
	 * from later bills are appended unless their reqaccountentryid and loanbillid pair already
	 * appears in the first bill or an earlier one.
	 */
	protected DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn) {
		DynamicObject result = dataEntitysDyn.get(0);
		Set<String> contains = new HashSet<>();
		DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("clearloanentry");
		for (DynamicObject clearRow : clearLoanEntry) {
			contains.add(clearRow.getString("reqaccountentryid") + clearRow.getString("loanbillid"));
		}
		// Starts at 1 because index 0 is the base bill whose keys are already in the set.
		for (int i = 1; i < dataEntitysDyn.size(); i++) {
			DynamicObject temp = dataEntitysDyn.get(i);
			DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("clearloanentry");
			for (DynamicObject tempClearRow : tempClearLoanEntry) {
				String conStr = tempClearRow.getString("reqaccountentryid") + tempClearRow.getString("loanbillid");
				// Set.add returns false for a key already seen, so a repeated pair inside the same
				// later bill is also added only once.
				if (contains.add(conStr)) {
					clearLoanEntry.add(tempClearRow);
				}
			}
		}
		return result;
	}

	private String getRuleId(String entityName) {
		if ("er_dailyloanbill".equals(entityName)) {
			// Only er_dailyloanbill gets this rule; any other key, er_tripreqbill included, gets
			// the other one.
			return "514160845400318976";
		} else {
			// er_tripreqbill
			return "514155471423153152";
		}
	}

	// 申请单明细分录显隐
	private void writeOffApplyCardSetVisible(boolean visible) {
		IDataModel model = this.getModel();
		// 当申请核销分录行数为0时，隐藏手机端行删除和删除操作
		DynamicObjectCollection writeoffapply = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
		CardEntry writeOffApplyCard = this.getControl("writeoffapply");
		// With no rows, both labels are hidden and the per-row loop is skipped. Otherwise
		// visible=true shows the done label and each row's deleteflex, and visible=false shows
		// only the edit label.
		if (writeoffapply.isEmpty()) {
			this.getView().setVisible(false, new String[] {"lab_delete_offapply", "lab_done_offapply"});
			return;
		} else {
			this.getView().setVisible(!visible, new String[] {"lab_delete_offapply"});
			this.getView().setVisible(visible, new String[] {"lab_done_offapply"});
		}
		for (int rowIndex = 0; rowIndex < writeoffapply.size(); ++rowIndex) {
			// Each card row's delete area follows the same flag as the done label.
			writeOffApplyCard.setChildVisible(visible, rowIndex, new String[] {"deleteflex"});
		}
	}
}
