/*
 * Matches fee standards to the rows of the expense entry "expenseentryentity" and derives each
 * row's standard amount, control amount, other-standard (wine) amount and over-standard flag.
 * Per-instance caches (dimensions, open flag, default reimburse level, rule info) are shared by
 * all helpers, so they must be reset with setOpenFeeStandNull once the company or business item
 * changes. fireRefreshFeeStandard marks rows as pending and queues a client callback named
 * "refreshFee:" plus a row index. commonCallBack later parses that name and runs refreshFeeStand,
 * which queries candidate standards, matches them in memory by dimension values and writes the
 * result fields. Control amounts are recomputed by calcControlAmt whenever the standard amount or
 * a variable of the standard's formula changes.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class AbstractFeeStandardControlFormPlugin extends AbstractBillPlugIn {
	
	private static Log logger = LogFactory.getLog(AbstractFeeStandardControlFormPlugin.class);
	// 查询当前单据单据头的维度和单据体的维度
	private List<String> dimensions = null;
	/**
	 * Tri-state cache: null means not yet evaluated. A false written while no company is selected
	 * stays cached until setOpenFeeStandNull is called.
	 */
	private Boolean openFeeStand = null;
	/**
	 * Primary key of the applier's reimburse level. It stays null both before the query and when
	 * the query finds nothing, so a failed lookup is retried on every call.
	 */
	private Object defaultReimlevel = null;
	// 规则的信息
	protected BillSettingRuleInfo ruleInfo = null;
	// 是否初始化过
	private boolean hasInit = false;
	protected static final String MEETTING = "meetting";
	/**
	 * Prefix of the client callback name. The row index follows it, for example "refreshFee:3", or
	 * "refreshFee:-1" for all rows.
	 */
	protected static final String REFRESHFEE = "refreshFee:";

	/**
	 * Loads the rule info at most once per reset. hasInit stops a null result from being queried
	 * again; setOpenFeeStandNull clears both fields so that the next call reloads.
	 */
	protected BillSettingRuleInfo getBillSettingRuleInfo() {
		if (this.ruleInfo == null && !hasInit) {
			ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(getModel());
			hasInit = true;
		}
		return this.ruleInfo;
	}

	protected DynamicObject getBizItem() {
		return (DynamicObject) getModel().getValue("bizitem");
	}

	/**
	 * 根据业务项收集维度，结果缓存
	 *
	 * @return
	 */
	protected List<String> getCurDimensions() {
		// Computed from the business item on first use and kept for the instance's lifetime.
		// setOpenFeeStandNull does not clear it.
		if (dimensions == null) {
			dimensions = FeeStandardHelper.collectDimension(getBizItem());
		}
		return dimensions;
	}

	/**
	 * 是否启用费用标准，未选公司时为否
	 *
	 * @return 是否启用费用标准
	 */
	protected Boolean getOpenFeeStand() {
		// Without a company the flag is forced to false, and that false is then cached. Selecting
		// a company later has no effect until the cache is reset with setOpenFeeStandNull.
		if (getModel().getValue("company") != null) {
			if (openFeeStand == null) {
				openFeeStand = FeeStandardHelper.isOpenFeeStand(getBizItem(),
						(Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
			}
		} else {
			openFeeStand = false;
		}
		return openFeeStand;
	}

	/**
	 * Resets only the open flag and the rule info. The dimension list and the default reimburse
	 * level keep their cached values.
	 */
	protected void setOpenFeeStandNull() {
		this.openFeeStand = null;
		this.ruleInfo = null;
		this.hasInit = false;
	}

	/**
	 * The business item number is taken from the custom param "bizitem", then from
	 * "reimbursetype", then from the current reimbursetype value, and finally defaults to
	 * "expense". When neither param is given and reimbursetype is null, "expense" is used.
	 */
	protected void commonAfterCreateNewData() {
		// 设置报销类型字段值
		String bizitemNum = (String) getView().getFormShowParameter().getCustomParam("bizitem");
		if (StringUtils.isBlank(bizitemNum)) {
			bizitemNum = (String) getView().getFormShowParameter().getCustomParam("reimbursetype");
		}
		// A number passed as a param is also written back to reimbursetype so that the combo shows
		// it.
		if (StringUtils.isNotBlank(bizitemNum)) {
			getModel().setValue("reimbursetype", bizitemNum);
		} else {
			String reimbursetype = (String) getModel().getValue("reimbursetype");
			bizitemNum = reimbursetype == null ? "expense" : reimbursetype;
		}
		// bizitem must be set before initreimburselevel, because getOpenFeeStand reads it.
		getModel().setValue("bizitem", FeeStandardHelper.queryBizItem(bizitemNum));
		initreimburselevel();
	}

	protected void initreimburselevel() {
		// Runs only when fee standards are on and the config switch
		// "feestand.cancel.initreimlevel" is not set.
		if (getOpenFeeStand() && !ErStdConfig.getBoolean("feestand.cancel.initreimlevel")) {
			// Precedence is the entry field's default, then the head field's default, then the
			// applier's level from the trip-standard service.
			Object reimburselevelHasDefaultVal = reimburselevelHasDefaultVal();
			if (reimburselevelHasDefaultVal != null) {
				getModel().setValue("reimburselevel_bill", reimburselevelHasDefaultVal);
				// 单据体上的报销等级与单据头同步
				changeEntryReimburseLevel(reimburselevelHasDefaultVal);
			} else {
				// Clears the cache so that the applier's level is queried again for the current
				// applier and company.
				defaultReimlevel = null;
				getModel().setValue("reimburselevel_bill", getDefaultReimlevel());
				changeEntryReimburseLevel(getDefaultReimlevel());
			}
		}
	}

	/**
	 * Writes the same level into every existing entry row, keeping the rows in line with the head.
	 */
	protected void changeEntryReimburseLevel(Object reimburselevel) {
		int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
		for (int i = 0; i < entryRowCount; i++) {
			getModel().setValue("reimburselevel", reimburselevel, i);
		}
	}

	/**
	 * Returns the "id" from the default value's function parameter. The entry-level default wins
	 * over the head-level default, and null means neither field has one.
	 */
	protected Object reimburselevelHasDefaultVal() {
		EntryProp property = (EntryProp) getModel().getDataEntityType().getProperty("expenseentryentity");

		BasedataProp reimburselevelProp = (BasedataProp) (property.getDynamicCollectionItemPropertyType()
				.getProperty("reimburselevel"));
		if (reimburselevelProp.getDefValue2() != null) {
			return getBasedataid(reimburselevelProp.getDefValue2());
		}
		BasedataProp reimburselevelBillProp = (BasedataProp) getModel().getDataEntityType()
				.getProperty("reimburselevel_bill");
		if (reimburselevelBillProp.getDefValue2() != null) {
			return getBasedataid(reimburselevelBillProp.getDefValue2());
		}
		return null;
	}

	/**
	 * Parses the default's function parameter as a JSON map. Any parse failure is logged and
	 * yields null, which lets the caller fall through to the next source.
	 */
	private Object getBasedataid(FieldDefValue defValue) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> basedataMap = SerializationUtils.fromJsonString(defValue.getFuncParameter(), Map.class);
			return basedataMap.get("id");
		} catch (Exception e) {
			logger.error("getBasedataid failed", e);
			return null;
		}
	}

	/**
	 * 单据体添加行，设置明细报销等级为单据头的报销等级
	 *
	 * @param afterAddEntryRowEventArgs
	 */
	protected void setDefaultReimburselevel(AfterAddRowEventArgs afterAddEntryRowEventArgs) {
		// Only rows added to the expense entry are handled. A new row with an empty level gets the
		// head level copied in, and a preset level is kept.
		if ("expenseentryentity".equals(afterAddEntryRowEventArgs.getEntryProp().getName())) {
			for (RowDataEntity row : afterAddEntryRowEventArgs.getRowDataEntities()) {
				if (getOpenFeeStand() && getModel().getValue("reimburselevel", row.getRowIndex()) == null) {
					getModel().setValue("reimburselevel", getModel().getValue("reimburselevel_bill"),
							row.getRowIndex());
				}
			}
		}
	}

	/**
	 * Same pattern as setDefaultReimburselevel: an empty feestandcurrency on a new row is filled
	 * from the head currency.
	 */
	protected void setDefaultFeeStandCurrency(AfterAddRowEventArgs afterAddEntryRowEventArgs) {
		if ("expenseentryentity".equals(afterAddEntryRowEventArgs.getEntryProp().getName())) {
			for (RowDataEntity row : afterAddEntryRowEventArgs.getRowDataEntities()) {
				if (getOpenFeeStand() && getModel().getValue("feestandcurrency", row.getRowIndex()) == null) {
					getModel().setValue("feestandcurrency", getModel().getValue("currency"), row.getRowIndex());
				}
			}
		}
	}

	/**
	 * 公共的绑定数据后面的操作
	 */
	protected void commonAfterBindData() {
		// The open flag is stored on the model as "openfeestand". Rows are matched at once only
		// when the data entity reports a push change; otherwise matching waits for a refresh
		// event.
		getModel().setValue("openfeestand", getOpenFeeStand());
		if (getOpenFeeStand() && getModel().getDataEntity().getDataEntityState().isPushChanged()) {
			refreshFeeStand();
		}

		// 设置报销类型的可选值
		setReimburseTypeCombo();
	}

	/**
	 * -1 stands for all rows.
	 */
	protected void fireRefreshFeeStandard() {
		fireRefreshFeeStandard(-1);
	}

	/**
	 * 重新匹配费用标准，rowIndex为-1时刷新全部行
	 */
	protected void fireRefreshFeeStandard(int rowIndex) {
		// The helper reports whether a refresh for this index has already been fired; if so, no
		// second callback is queued.
		if (FeeStandardHelper.firedRefreshEvent(rowIndex)) {
			return;
		}
		if (!getOpenFeeStand()) {
			return;
		}
		// Matching itself is deferred to the client callback, so meanwhile the rows show "..." and
		// a zero standard amount.
		getView().addClientCallBack(REFRESHFEE.concat(String.valueOf(rowIndex)));
		if (rowIndex == -1) {
			// The bulk reset runs between beginInit and endInit, and each cell is pushed to the
			// view explicitly with updateView.
			getModel().beginInit();
			for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
				getModel().setValue("feestandarddesc", "...", i);
				getModel().setValue("feestandardamt", BigDecimal.ZERO, i);
				getView().updateView("feestandarddesc", i);
				getView().updateView("feestandardamt", i);
			}
			getModel().endInit();
		} else {
			// A single-row refresh resets only that row and does not call updateView.
			getModel().setValue("feestandarddesc", "...", rowIndex);
			getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * 费用变化，收集要计算控制金额的行索引
	 *
	 * @param rowIndex 行索引，-1为全部,n的范围要限制在0-entryentry长度范围内
	 */
	protected List<Integer> varInCalcExpr(int rowIndex, String propName) {
		// Returns the rows whose matched standard has a formula variable equal to propName. These
		// are the rows whose control amount must be recomputed.
		List<Integer> indexs = null;
		if (rowIndex == -1) {
			// 遍历行，只收集引用了当前字段的公式
			int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
			indexs = Lists.newArrayListWithExpectedSize(entryRowCount);
			for (int i = 0; i < entryRowCount; i++) {
				collectIndex(i, propName, indexs);
			}
		} else {
			indexs = Lists.newArrayListWithExpectedSize(1);
			// For a single row, only a field of the expense entry qualifies; a head field yields
			// an empty list.
			IDataEntityProperty property = getModel().getProperty(propName);
			// 判断修改的字段是否属于当前分录
			if (property != null && property.getParent() != null
					&& "expenseentryentity".equals(property.getParent().getName())) {
				// 再判断公式中是否包含该字段
				collectIndex(rowIndex, propName, indexs);
			}
		}
		return indexs;
	}

	/**
	 * Rows without a matched standard are skipped. The index is added once for each matching entry
	 * in getVars, so a variable listed twice would add the row twice.
	 */
	private void collectIndex(int rowIndex, String propName, List<Integer> indexs) {
		DynamicObject feeStand = (DynamicObject) getModel().getValue("feestandid", rowIndex);
		if (feeStand != null) {
			String calcExpr = feeStand.getString("calcexpr");
			BOSExpression bosExpression = new BOSExpression(calcExpr);
			for (String var : bosExpression.getVars()) {
				if (var.equals(propName)) {
					indexs.add(rowIndex);
				}
			}
		}
	}

	/**
	 * 计算控制金额
	 *
	 * @param rowIndex
	 */
	protected void calcControlAmt(int rowIndex) {
		// With no matched standard the control amount is zero.
		DynamicObject feeStand = (DynamicObject) getModel().getValue("feestandid", rowIndex);
		if (feeStand != null) {
			String expr = feeStand.getString("calcexpr");
			getModel().setValue("controlamt", calcControlAmtByExpr(rowIndex, expr), rowIndex);
		} else {
			getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * Evaluates the standard's calcexpr with the target row as the active row, so the formula's
	 * field variables resolve to that row's values.
	 */
	private Object calcControlAmtByExpr(int rowIndex, String expr) {
		RowDataModel rowModel = new RowDataModel("expenseentryentity", getModel());
		ExpressionParameter calcParameter = new ExpressionParameter(expr, rowModel, (FunctionManage) null);
		calcParameter.setActiveRow(getModel().getEntryRowEntity("expenseentryentity", rowIndex));
		return CalcExprParser.getExpressionValue(calcParameter);
	}

	/**
	 * 精确匹配字段
	 *
	 * @param name
	 * @param queryDimensions
	 * @return
	 */
	protected boolean matchDimensions(String name, List<String> queryDimensions) {
		// Exact, case-sensitive name comparison; no prefix or partial match.
		for (String dimension : queryDimensions) {
			if (dimension.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 公共前端的回调
	 *
	 * @param e
	 */
	protected void commonCallBack(ClientCallBackEvent e) {
		// Parses the row suffix. isNumeric rejects the minus sign, so "refreshFee:-1" keeps
		// rowIndex at -1 and refreshes all rows, while "refreshFee:2" refreshes row 2.
		if (e.getName().startsWith(REFRESHFEE)) {
			int rowIndex = -1;
			String rowIndexStr = e.getName().replace(REFRESHFEE, "");
			if (StringUtils.isNumeric(rowIndexStr)) {
				rowIndex = Integer.parseInt(rowIndexStr);
			}
			if (rowIndex == -1) {
				refreshFeeStand();
			} else {
				refreshFeeStand(rowIndex);
			}
		}
	}

	/**
	 * 刷新所有费用匹标准
	 */
	protected void refreshFeeStand() {

		// The row count is re-read on each pass of the loop.
		for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
			refreshFeeStand(i);
		}

	}

	/**
	 * 刷新行费用标准
	 *
	 * @param rowIndex 行索引
	 */
	protected void refreshFeeStand(int rowIndex) {

		// 过滤掉行数为0时的情况
		if (getModel().getEntryRowCount("expenseentryentity") == 0) {
			return;
		}
		DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem", rowIndex);

		// 费用项目不受费用标准控制，不需要匹配
		if (expenseitem != null && !"3".equals(expenseitem.get("isreimburseamountctl"))) {
			// When an expense item is set and its isreimburseamountctl is not "3", the row is
			// cleared, labelled not controlled and marked not over. A null expense item still goes
			// on to the query.
			getModel().setValue("feestandid", null, rowIndex);
			getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
			getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
			getModel().setValue("feestandarddesc",
					ResManager.loadKDString("非费用标准控制", "FeeStandardControlFormPlugin_nofeestandcontrol",
							"fi-er-formplugin"),
					rowIndex);
			getModel().setValue("isover", false, rowIndex);
			return;
		}
		// Under head-currency control the row's feestandcurrency is used for the query; otherwise
		// the row's entrycurrency is used.
		DynamicObject company = (DynamicObject) getModel().getValue("company");
		DynamicObject currency = null;
		// 取单据头上的币别判断
		if (FeeStandardHelper.headCurrencyControl()) {
			currency = (DynamicObject) getModel().getValue("feestandcurrency", rowIndex);
		} else {
			// 取单据明细币种
			currency = (DynamicObject) getModel().getValue("entrycurrency", rowIndex);
		}
		DynamicObject bizItem = getBizItem();
		// Fetches candidate standards by company, currency, expense item and business item. The
		// dimension match below then narrows them down to one.
		Collection<DynamicObject> feeStandList = FeeStandardHelper.queryFeeStandard(company, currency, expenseitem,
				bizItem);
		if (!feeStandList.isEmpty()) {
			List<String> matchDimensions = getCurDimensions();
			// 维度字段
			Map<String, Object> dimensionMap = buildDimensionMap(matchDimensions, rowIndex);
			// Matches the row's dimension values in memory. This reads the company's primary key,
			// so a company must be selected.
			DynamicObject feeStand = FeeStandardHelper.matchFeeStandardInMemory(feeStandList, dimensionMap,
					(Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
			if (feeStand != null) {
				String standDesc = FeeStandardHelper.getDesc(feeStand);
				// 设置费用标准
				getModel().setValue("feestandid", feeStand, rowIndex);
				// 设置标准金额
				getModel().setValue("feestandardamt", feeStand.get("standardamount"), rowIndex);
				// 设置标准说明
				getModel().setValue("feestandarddesc", standDesc, rowIndex);
				// 计算是否超标
				calcIsOverStd(rowIndex);
				// Returning here skips the clearing block below, which handles both "no
				// candidates" and "no match".
				return;
			}
		}
		// Unlike the not-controlled branch, isover is not forced to false here; it is recomputed
		// by calcIsOverStd from the cleared values.
		getModel().setValue("feestandid", null, rowIndex);
		getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
		getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
		getModel().setValue("feestandarddesc",
				ResManager.loadKDString("未设置标准", "FeeStandardControlFormPlugin_nofeestandsetting",
						"fi-er-formplugin"),
				rowIndex);
		calcIsOverStd(rowIndex);
	}

	/**
	 * 计算是否超标
	 *
	 * @param rowIndex
	 */
	protected void calcIsOverStd(int rowIndex) {
		// The over-standard flag is computed by the helper from the model row.
		FeeStandardHelper.calcIsOverStd(rowIndex, getModel());
	}

	/**
	 * Maps each dimension name to its value on the given row. A dimension that is not a bill field
	 * aborts with KDBizException, whereas setDimensionValue skips such fields.
	 */
	private Map<String, Object> buildDimensionMap(List<String> matchDimensions, int rowIndex) {
		Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(matchDimensions.size());
		for (String dimension : matchDimensions) {
			IDataEntityProperty property = getModel().getProperty(dimension);
			if (property != null) {
				dimensionMap.put(dimension, getModel().getValue(dimension, rowIndex));
			} else {
				throw new KDBizException(dimension + "is not exist in billfield");
			}
		}
		return dimensionMap;
	}

	/**
	 * 获取申请人默认的报销等级，结果缓存
	 *
	 * @return
	 */
	protected Object getDefaultReimlevel() {
		// Requires both applier and company to be set; their primary keys are cast to Long.
		if (defaultReimlevel == null) {
			ErTripStdServiceImp tripStdService = new ErTripStdServiceImp();
			DynamicObject reimburseLevel = tripStdService.queryReimburseLevel(
					(Long) ((DynamicObject) getModel().getValue("applier")).getPkValue(),
					(Long) ((DynamicObject) getModel().getValue("company")).getPkValue(), null);
			if (reimburseLevel != null) {
				defaultReimlevel = reimburseLevel.getPkValue();
			}
		}
		return defaultReimlevel;
	}

	/**
	 * Empty and deprecated.
	 */
	@Deprecated
	protected void expenseItemFilterByStandType(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	/**
	 * The other standard applies only when the matched standard has "otherstand" set; otherwise
	 * all other-standard fields are cleared.
	 */
	protected void calcOtherStandAmt(int rowIndex) {
		// 根据费用标准的其他标准计算白酒、红酒份数对应的控制金额

		DynamicObject feeStand = (DynamicObject) getModel().getValue("feestandid", rowIndex);
		if (feeStand != null && feeStand.getBoolean("otherstand")) {
			// otherstandamount is written before getOtherControlAmt runs, because that method
			// reads it back from the model.
			getModel().setValue("otherstandamount", feeStand.get("otherstandamount"), rowIndex);
			// 格式化单位和金额
			getModel().setValue("otherstandarddesc", FeeStandardHelper.getOtherDesc(feeStand), rowIndex);
			getModel().setValue("othercontrolamt", getOtherControlAmt(rowIndex), rowIndex);

		} else {
			// 清空其他标准金额
			getModel().setValue("otherstandamount", null, rowIndex);
			// The entered other fee amount is cleared as well, and wineway is reset to "3".
			getModel().setValue("otherfeeamount", null, rowIndex);
			getModel().setValue("otherstandarddesc", null, rowIndex);
			getModel().setValue("othercontrolamt", null, rowIndex);
			getModel().setValue("wineway", "3", rowIndex);
		}
	}

	/**
	 * Integer division counts only whole servings. For example, whiteml 1200 and redml 1000 give
	 * 1200/500 = 2 plus 1000/750 = 1, so 3 servings; with otherstandamount 80 the control amount
	 * is 240.
	 */
	private Object getOtherControlAmt(int rowIndex) {
		// 白酒 500ml，红酒 750ml 为一份
		int whiteNum = (int) getModel().getValue("whiteml", rowIndex);
		int redNum = (int) getModel().getValue("redml", rowIndex);
		// 求总份数
		int totalNum = (whiteNum / 500) + (redNum / 750);
		// 其他标准金额
		BigDecimal otherStandAmt = (BigDecimal) getModel().getValue("otherstandamount", rowIndex);
		return otherStandAmt.multiply(new BigDecimal(totalNum));
	}

	/**
	 * 随业务引擎选项变化，页面面板显示规则
	 *
	 */
	protected void bizItemPanelPageRules() {
		// 是否显示
		boolean bizitemPanelVisible = bizItemPanelVisible();
		// Shows "biziteminfopanelap" only when the head has fields related to the business item.
		getView().setVisible(bizitemPanelVisible, new String[] { "biziteminfopanelap" });
	}

	/**
	 * 单据头存在相关字段时显示面板
	 *
	 * @return
	 */
	protected boolean bizItemPanelVisible() {
		return existHeadProp(getModel());
	}

	/**
	 * Static delegate so the check can be used without a plugin instance.
	 */
	public static boolean existHeadProp(IDataModel model) {
		return FeeStandardHelper.existHeadProp(model);
	}

	/**
	 * 触发控制金额计算的可能点：1、费用标准 2、公式变量字段的变化
	 *
	 * @param propName
	 * @param rowIndex
	 */
	protected void calcControlAmt(String propName, int rowIndex) {
		// A changed standard amount recomputes only its own row. Any other field recomputes every
		// row whose formula uses it; for rowIndex -1 that means a scan of all rows.
		if ("feestandardamt".equals(propName)) {
			calcControlAmt(rowIndex);
		} else {
			List<Integer> changeRowIndexs = varInCalcExpr(rowIndex, propName);
			if (!changeRowIndexs.isEmpty()) {
				for (Integer changeRowIndex : changeRowIndexs) {
					calcControlAmt(changeRowIndex);
				}
			}
		}
	}

	/**
	 * With a business item, the combo gets that item plus "asset" when the item's number is
	 * "expense". Without one, it gets "asset" then "expense". Nothing changes if the control is
	 * absent.
	 */
	private void setReimburseTypeCombo() {
		ComboEdit comboEdit = (ComboEdit) getControl("reimbursetype");
		DynamicObject bizItem = getBizItem();
		if (comboEdit != null) {
			List<ComboItem> comboItems = new ArrayList<>(2);
			if (bizItem != null) {
				ComboItem comboitem = new ComboItem();
				comboitem.setCaption(new LocaleString(bizItem.getLocaleString("name").getLocaleValue()));
				comboitem.setValue(bizItem.getString("number"));
				comboItems.add(comboitem);
				if ("expense".equals(bizItem.getString("number"))) {
					ComboItem assertComboitem = getComboByNum("asset");
					if (assertComboitem != null) {
						comboItems.add(assertComboitem);
					}
				}
			} else {
				ComboItem assertComboitem = getComboByNum("asset");
				if (assertComboitem != null) {
					comboItems.add(assertComboitem);
				}
				ComboItem expense = getComboByNum("expense");
				if (expense != null) {
					comboItems.add(expense);
				}
			}
			comboEdit.setComboItems(comboItems);
		}
	}

	/**
	 * Copies caption, value and image of the reimbursetype metadata item whose value equals
	 * comboNum. Returns null when the property or the item is absent.
	 */
	private ComboItem getComboByNum(String comboNum) {
		ComboProp reimbursetypeProp = (ComboProp) getModel().getDataEntityType().getProperty("reimbursetype");
		if (reimbursetypeProp != null) {
			List<ValueMapItem> comboItems = reimbursetypeProp.getComboItems();

			for (ValueMapItem valueMapItem : comboItems) {
				if (comboNum.equals(valueMapItem.getValue())) {
					ComboItem comboitem = new ComboItem();
					comboitem.setCaption(valueMapItem.getName());
					comboitem.setValue(valueMapItem.getValue());
					comboitem.setImageKey(valueMapItem.getImageKey());
					return comboitem;
				}
			}
		}
		return null;
	}

	public static boolean headProp(IDataModel model, String propName) {
		return FeeStandardHelper.headProp(model, propName);
	}

	/**
	 * Creates one entry row per standard primary key. newRows[i] is filled from feeStandPks[i], so
	 * both arrays keep the same order.
	 */
	protected void fastFillBill(Object[] feeStandPks) {
		Map<Long, List<Long>> enableExpItemMap = new HashMap<Long, List<Long>>();
		int[] newRows = getModel().batchCreateNewEntryRow("expenseentryentity", feeStandPks.length);
		DynamicObject bizitem = (DynamicObject) getModel().getValue("bizitem");
		List<String> collectDimension = FeeStandardHelper.collectDimension(bizitem);
		List<Long> relExpenseItems = null;
		for (int i = 0; i < feeStandPks.length; i++) {
			DynamicObject feeStand = BusinessDataServiceHelper.loadSingleFromCache(feeStandPks[i],
					"er_standard");
			DynamicObject row = getModel().getEntryRowEntity("expenseentryentity", newRows[i]);
			// Enabled expense items are cached per cost department (a null department is its own
			// key). The standard's expense item is set only if it is in that list.
			Long costDept = ErCommonUtils.getPk(row.getDynamicObject("entrycostdept"));
			// 同一部门，同一个主组织下是所有的费用承担部门下的费用项目，求一次就行了
			if ((relExpenseItems = enableExpItemMap.get(costDept)) == null) {
				enableExpItemMap.put(costDept, relExpenseItems = ExpenseItemServiceHelper.getAllEnableExpItemNoLeaf(row));
			}
			if (relExpenseItems.contains(ErCommonUtils.getPk(feeStand.get("expenseitem")))) {
				getModel().setValue("expenseitem", feeStand.get("expenseitem"), newRows[i]);
			}

			// 设置币别
			if (FeeStandardHelper.headCurrencyControl()) {
				// 费用标准范围确定在主组织和币别
				getModel().setValue("entrycurrency", getModel().getValue("currency"), newRows[i]);
			} else {
				getModel().setValue("entrycurrency", feeStand.get("currency"), newRows[i]);
				if (!FeeStandardHelper.equals(feeStand.get("currency"), getModel().getValue("currency"))) {
					getModel().setValue("iscurrency", true);
				}

			}
			// feestandcurrency always records the standard's own currency, whichever branch set
			// entrycurrency.
			getModel().setValue("feestandcurrency", feeStand.get("currency"), newRows[i]);
			setDimensionValue(collectDimension, feeStand, newRows[i]);
		}
	}

	/**
	 * Copies the standard's dimension values into the row for fields that exist on the model;
	 * dimensions without a field are skipped.
	 */
	private void setDimensionValue(List<String> collectDimension, DynamicObject feeStand, int rowIndex) {
		for (String dimension : collectDimension) {
			IDataEntityProperty property = getModel().getProperty(dimension);
			if (property != null) {
				getModel().setValue(dimension, feeStand.get(dimension), rowIndex);
			}
		}
	}

	/**
	 * With feestandid cleared, calcOtherStandAmt takes its clearing branch, so each row's
	 * other-standard fields are cleared too.
	 */
	protected void clearFeeStand() {

		for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
			getModel().setValue("feestandid", null, i);
			calcOtherStandAmt(i);
		}

	}

}
