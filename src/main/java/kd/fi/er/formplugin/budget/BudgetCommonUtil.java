/*
 * Fills budget display fields on expense bill forms by asking a remote budget service for
 * balances. In the entry paths the bill is cloned and its rows are cut down to those that carry an
 * expense item; in the header path the live bill is sent. The clone goes to
 * BgControlService.queryBalance through queryBudgetAmount, which returns JSON text, and the parsed
 * array is matched back to form rows either by entry sequence or by dimension values in
 * verifyProp. Matched balances are formatted with a currency sign and precision and written into
 * entry fields, whose names come from getBudgetAmountField and getBudgetField, or into a header
 * label. getExpenseSign and isTripReimGrid pick which entry and expense item fields apply to the
 * current bill type. Page-cache flags are kept as "true"/"false" strings through matching set and
 * get pairs.
 */
package kd.fi.er.formplugin.budget;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class BudgetCommonUtil {

	private static Log logger = LogFactory.getLog(BudgetCommonUtil.class);

	/**
	 * Page-cache key read by getIsQueryBudgetFlag; the value is stored as String.valueOf(boolean).
	 */
	public static final String isQueryBudgetFlag = "isQueryBudgetFlag";

	private static final String isQueryEASBudgetFlag = "isQueryEASBudgetFlag";

	private static final String isQueryEASBgByShare = "isQueryEASBgByShare";

	private static final String isTripReqShowExpenseitemFlag = "isTripReqShowExpenseitemFlag";

	/**
	 * Name of an IscHelper setting that holds organization numbers separated by semicolons; it is
	 * read by getEASBgExcludeOrg.
	 */
	private static final String EASBgExcludeOrgNumber = "QueryEASBgExcludeOrgNumber";

	private static final String isBudgetStatusFlag = "isBudgetStatusFlag";

	private static Boolean isAddRow;

	public static final String viewBudgetBtn = "viewbudget";

	public static final String isQueryBudgetField = "isquerybudget";

	public static final String budgetAmountField = "budgetamount";

	/**
	 * Empty amount text written by the row paths when the service reports failure or returns
	 * nothing for a row; it differs from the localized text returned by getMsgNoBudgetControlStr.
	 */
	public static final String noBudgetControlStr = "";

	//预算提示标签
	public static final String budgetAmountLabel = "lab_budgetbalance";

	//预算信息 费用明细字段
	public static final String entryBudgetAmount = "entrybudgetamount";

	//预算信息标题
	public static final String budgetAmountFlex = "flex_budget";

	/**
	 * Control key checked by buildBudgetAmountFieldByHead: when the form has no such control, the
	 * label text gets the balance prefix added.
	 */
	public static final String budgetAmountMobTitle = "lab_bugettitle";

	//预算详细信息字段
	public static final String budgetMsgField = "budgetmsg";

	/**
	 * Entry-level detail field that getBudgetField returns in place of budgetMsgField when
	 * isTripReimGrid is true.
	 */
	public static final String entryBudgetMsgField = "entrybudgetmsg";

	/**
	 * Page-cache key under which setBudgetMsgIsVisible stores the display mode value.
	 */
	public final static String BUDGETMSG_CONTROL = "budgetmsgcontrol";

	/**
	 * 获取 ISC 不查询预算的组织ID
	 *
	 * @return
	 */
	public static Set<Long> getEASBgExcludeOrg () {
		// A blank or missing setting returns null rather than an empty set, so callers must check
		// for null.
		String excludeOrgNumber = IscHelper.getISCSettingValue(EASBgExcludeOrgNumber);
		if (excludeOrgNumber == null || excludeOrgNumber.isEmpty()) {
			return null;
		}
		// Each part of the split becomes one value of the "in" filter. For example, "A01;B02"
		// matches organizations numbered A01 or B02, and numbers that match no organization add
		// nothing.
		DynamicObjectCollection excludeOrg = QueryServiceHelper.query("bos_org",
				"id",
				new QFilter[] { new QFilter("number", "in", excludeOrgNumber.split(";")) });

		// Ids are collected into a set, so repeated numbers in the setting give one id each.
		return excludeOrg.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * 返回无预算控制的描述字符串
	 */
	public static String getMsgNoBudgetControlStr() {
		return ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin", new Object[0]);
	}

	/**
	 * 获取预算字段
	 */
	public static String getBudgetAmountField(IFormView view) {
		// In trip reimbursement grid mode the balance belongs on the nested entryentity rows, so
		// the field name switches.
		if (isTripReimGrid(view)) {
			return entryBudgetAmount;
		} else {
			return budgetAmountField;
		}
	}

	/**
	 * 设置标志值,是否查询预算信息
	 */
	public static void setIsQueryBudgetFlag(IPageCache pageCache, boolean isQueryBudget) {
		// Stored as text; the getter compares it case-insensitively with "true".
		pageCache.put(isQueryBudgetFlag, String.valueOf(isQueryBudget));
	}

	/**
	 * 获取是否查询预算标识
	 *
	 * @param pageCache
	 * @return
	 */
	public static boolean getIsQueryBudgetFlag(IPageCache pageCache) {
		String flag = pageCache.get(isQueryBudgetFlag);

		// A missing key, an empty value or any text other than "true" reads as false.
		if (StringUtils.isNotEmpty(flag) && "true".equalsIgnoreCase(flag)) {
			return true;
		}

		return false;
	}

	/**
	 * 设置是否查询EAS预算标识
	 *
	 * @param pageCache
	 * @param isQueryBudget
	 */
	public static void setIsQueryEASBudgetFlag(IPageCache pageCache, boolean isQueryBudget) {
		pageCache.put(isQueryEASBudgetFlag, String.valueOf(isQueryBudget));
	}

	/**
	 * 获取是否查询EAS预算标识
	 */
	public static boolean getIsQueryEASBudgetFlag(IPageCache pageCache) {
		String flag = pageCache.get(isQueryEASBudgetFlag);

		if (StringUtils.isNotEmpty(flag) && "true".equalsIgnoreCase(flag)) {
			return true;
		}

		return false;
	}

	/**
	 * 设置是否按分摊查询EAS预算标识
	 *
	 * @param pageCache
	 * @param flag
	 */
	public static void setIsQueryEASBgByShare(IPageCache pageCache, boolean flag) {
		pageCache.put(isQueryEASBgByShare, String.valueOf(flag));
	}

	/**
	 * 获取是否按分摊查询EAS预算标识
	 *
	 * @param pageCache
	 * @return
	 */
	public static Object getIsQueryEASBgByShare(IPageCache pageCache) {
		// Three outcomes: Boolean true or false for recognized text, otherwise the raw string,
		// which is null when never set. Callers must check the returned type.
		String flag = pageCache.get(isQueryEASBgByShare);

		if (StringUtils.isNotEmpty(flag)) {
			if ("true".equalsIgnoreCase(flag)) return true;
			if ("false".equalsIgnoreCase(flag)) return false;
		}

		return flag;
	}

	/**
	 * 设置出差申请是否显示费用项目标识
	 *
	 * @param pageCache
	 * @param isQueryBudget
	 */
	public static void setIsTripReqShowExpenseitemFlag(IPageCache pageCache, boolean isQueryBudget) {
		// Same string convention as the other flag setters.
		pageCache.put(isTripReqShowExpenseitemFlag, String.valueOf(isQueryBudget));
	}

	/**
	 * 获取出差申请是否显示费用项目标识
	 *
	 * @param pageCache
	 * @return
	 */
	public static boolean getIsTripReqShowExpenseitemFlag(IPageCache pageCache) {
		String flag = pageCache.get(isTripReqShowExpenseitemFlag);

		if (StringUtils.isNotEmpty(flag) && "true".equalsIgnoreCase(flag)) {
			return true;
		}

		return false;
	}

	/**
	 * 组装预算字段，不保存单据
	 *
	 * @param view
	 */
	public static void buildBudgetAmountField(IFormView view) {

		logger.info("buildBudgetAmountField 组装预算开始");

		// The dirty flag is captured before any setValue so that filling display-only fields does
		// not leave an untouched bill marked as changed; it is restored at the end.
		final IDataModel model = view.getModel();
		boolean dataChange = model.getDataChanged();

		model.setValue(BudgetCommonUtil.isQueryBudgetField, Boolean.valueOf(true));
		Boolean isHaveExpenseItem = Boolean.FALSE;

		// Gives the entry and expense item field names for this bill type; see getExpenseSign.
		Map<String, String> expenseSign = getExpenseSign(view);
		String expenseEntrySign = expenseSign.get("expenseEntrySign");
		String expenseItemSign = expenseSign.get("expenseItemSign");
		// 获取此时的 分录EntryEntity
		DynamicObjectCollection expenseEntryEntity = null;
		// On desktop grid mode the expense rows are the sub-entry of the first trip row only, so
		// rows under later trip rows are not scanned here.
		if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
			DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
			if (tripEntry.size() > 0) {
				expenseEntryEntity = tripEntry.get(0).getDynamicObjectCollection("entryentity");
			}
		} else {
			// For other layouts the method stops if the bill has no such entry; isquerybudget has
			// already been set at this point.
			if (!model.getDataEntity().containsProperty(expenseEntrySign)) {
				logger.info("buildBudgetAmountField expenseEntrySign不存在");
				return;
			}
			expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(expenseEntrySign);
		}
		logger.info("expenseEntryEntity 判断开始");
		// The service is only called when at least one row has an expense item; otherwise the else
		// branch blanks the fields through clearBudget.
		if (expenseEntryEntity != null && expenseEntryEntity.size() > 0) {
			for (int i = 0; i < expenseEntryEntity.size(); i++) {
				DynamicObject expenseEntity = expenseEntryEntity.get(i);
				DynamicObject expenseItem = expenseEntity.getDynamicObject(expenseItemSign);
				if (expenseItem != null) {
					isHaveExpenseItem = Boolean.TRUE;
					break;
				}
			}
		}
		if (isHaveExpenseItem.booleanValue()) {
			DynamicObject billObj = model.getDataEntity(true);
			// The service receives a clone, so removing rows below leaves the live model rows
			// untouched.
			DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);

			//获取配置的预算 实体与属性
			DynamicObjectCollection newExpenseEntryEntity = new DynamicObjectCollection();
			// The same row location rule as above, applied to the clone.
			if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
				DynamicObjectCollection tripEntry = newBillObj.getDynamicObjectCollection("tripentry");
				if (tripEntry.size() > 0) {
					newExpenseEntryEntity = tripEntry.get(0).getDynamicObjectCollection("entryentity");
				}
			} else {
				newExpenseEntryEntity = newBillObj.getDynamicObjectCollection(expenseEntrySign);
			}
			// Rows without an expense item are removed from the clone only. Clone positions then
			// no longer line up with model rows, which is why results are matched by entrySeq
			// against the model row's seq, or by dimension values, and not by position.
			Iterator<DynamicObject> entrys = newExpenseEntryEntity.iterator();
			while (entrys.hasNext()) {
				DynamicObject entry = entrys.next();
				DynamicObject expenseItem = entry.getDynamicObject(expenseItemSign);
				if (expenseItem == null) {
					entrys.remove();
				}
			}
			String budgetData = queryBudgetAmount(newBillObj);

			// Loop bounds come from the live collection because setValue addresses model rows by
			// index.
			int expenseEntrySize = expenseEntryEntity == null ? 0 : expenseEntryEntity.size();
			List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData,
					JSONObject.class);
			if ((budgetDataArray != null) && (budgetDataArray.size() > 0)) {
				// A failure marker in the first element gives every row an empty amount and "-"
				// detail, and the method returns at once.
				if ((budgetDataArray.get(0).get("success") != null) && (!((Boolean) budgetDataArray.get(0).get("success")).booleanValue())) {
					for (int i = 0; i < expenseEntrySize; i++) {
						model.setValue(BudgetCommonUtil.getBudgetAmountField(view), noBudgetControlStr, i);
						model.setValue(BudgetCommonUtil.getBudgetField(view),
								"-", i);
					}
					return;
				}

				// For each model row, results are scanned in order until one matches and carries a
				// balance.
				for (int i = 0; i < expenseEntrySize; i++) {
					DynamicObject expenseEntry = expenseEntryEntity.get(i);

					for (int j = 0; j < budgetDataArray.size(); j++) {
						JSONObject budgetDataJson = budgetDataArray.get(j);
						// With an integer entrySeq, a result applies only to the row with the same
						// seq; for example, entrySeq 3 fills only the row whose seq is 3. Without
						// one, verifyProp decides by comparing dimensions.
						if ((budgetDataJson.get("entrySeq") != null) && ((budgetDataJson.get("entrySeq") instanceof Integer))) {
							int entrySeq = budgetDataJson.getIntValue("entrySeq");
							int seq = expenseEntry.getInt("seq");
							if (entrySeq != seq) {
								continue;
							}
						} else {

							//根据配置的实体与属性 & 返回预算数据的维度信息 进行匹配 如果有维度信息，不为零的话 需要校验是否匹配

							boolean continueFlag = verifyProp(model, i, budgetDataJson);
							if (continueFlag) continue;
						}

						// A matched result with no balance falls through to the block below
						// instead of filling the row.
						BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
						if (budgetAmount != null) {
							DynamicObject currencyDyn;
							// The currency comes from the result's "Currency" object, looked up by
							// its bgnumber among enabled currencies; otherwise the bill header
							// currency is used. When neither is found, the sign is empty and the
							// precision is 2.
							if (budgetDataJson.get("Currency") != null) {
								JSONObject currency = (JSONObject) budgetDataJson.get("Currency");
								String currencyNumber = currency.getString("bgnumber");
								currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
										new QFilter[] { new QFilter("number", "=", currencyNumber),
												new QFilter("enable", "=", "1") });
							} else {
								currencyDyn = (DynamicObject) model.getValue("currency");
							}

							String currencySign = "";
							int amtprecision = 2;
							if (currencyDyn != null) {
								currencySign = currencyDyn.getString("sign");
								amtprecision = currencyDyn.getInt("amtprecision");
							}
							String budgetCurAmount = AmountFormatsUtil.getLabelAmountAfterFormat(
									currencySign, budgetAmount, amtprecision);

							model.setValue(BudgetCommonUtil.getBudgetAmountField(view), budgetCurAmount, i);
							//展示预算详情
							String budgeMsgText = structureBudgetMsg(budgetDataJson, model);
							model.setValue(BudgetCommonUtil.getBudgetField(view), budgeMsgText, i);
							// The first matching result that has a balance wins for this row.
							break;
						}
						// Reached only for a result that matched but had no balance: existing text
						// in the amount field is replaced with the localized no-control text.
						if ((expenseEntry.get(BudgetCommonUtil.getBudgetAmountField(view)) != null) &&
								(!StringUtils.isBlank(expenseEntry.get(BudgetCommonUtil.getBudgetAmountField(view)).toString()))) {
							model.setValue(BudgetCommonUtil.getBudgetAmountField(view),
									ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
											"fi-er-formplugin", new Object[0]), i);
						}
					}

					// After the scan, a row that no result filled shows the localized no-control
					// text instead of staying blank.
					if ((expenseEntry.get(BudgetCommonUtil.getBudgetAmountField(view)) == null) || (StringUtils.isBlank(expenseEntry.get(BudgetCommonUtil.getBudgetAmountField(view)).toString()))) {
						model.setValue(BudgetCommonUtil.getBudgetAmountField(view),
								ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
										"fi-er-formplugin", new Object[0]), i);
					}
				}
			} else {
				//无预算
				for (int i = 0; i < expenseEntrySize; i++) {
					DynamicObject expenseEntry = expenseEntryEntity.get(i);
					if (expenseEntry.get(expenseItemSign) == null)
						continue;
					model.setValue(BudgetCommonUtil.getBudgetAmountField(view),
							ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
									"fi-er-formplugin", new Object[0]), i);
					model.setValue(BudgetCommonUtil.getBudgetField(view), "-", i);
				}
			}
		} else {
			// No row has an expense item, so previous budget text is removed.
			logger.info("请除费用项目不存在的情况下的预算信息,分录长度" + ((expenseEntryEntity == null) ? 0 : expenseEntryEntity.size()));

			clearBudget(view, model, expenseItemSign, expenseEntryEntity, expenseEntryEntity == null ? 0 : expenseEntryEntity.size());
		}

		// The flag is reset only when the bill was clean before; a bill that was already dirty
		// keeps its state.
		if (!dataChange) {
			model.setDataChanged(dataChange);
		}
	}

	//根据配置的实体与属性 & 返回预算数据的维度信息 进行匹配 如果有维度信息，不为零的话 需要校验是否匹配
	private static boolean verifyProp(IDataModel model, int i, JSONObject budgetDataJson) {
		boolean continueFlag = false;
		Iterator<String> keys = budgetDataJson.keySet().iterator();
		// Metadata of the bill type, used to check whether the dimension's field exists on the
		// bill.
		MainEntityType entity = EntityMetadataCache.getDataEntityType(model.getDataEntityType().getName());
		// 使用迭代器遍历Map
		while (keys.hasNext()) {
			String key = keys.next();
			if (!(budgetDataJson.get(key) instanceof JSONObject)) {
				continue;
			}
			JSONObject dimensionObject = (JSONObject) budgetDataJson.get(key);
			//获取预算返回的维度 编码
			String dimensionNumber = dimensionObject.getString("dimension.number");
			//在这个范围内数据 不考虑 维度信息
			String notContain = "Period,Year,Version";
			// The check is a substring test on "Period,Year,Version", so "Year", "Version" and
			// also fragments such as "Per" are ignored. A dimension without a number is ignored as
			// well.
			if (dimensionNumber != null && !notContain.contains(dimensionNumber)) {

				String prop = dimensionObject.getString("dimension.prop");
				if (prop == null) {
					continue;
				}
				String propField;
				// Only the last path segment is kept; for example, "entry.costdept" becomes
				// "costdept".
				if (prop.contains(".")) {
					propField = prop.substring(prop
							.lastIndexOf('.') + 1, prop.length());
				} else {
					propField = prop;
				}
				// Dimensions whose field is not on the bill take no part in matching.
				if (entity.findProperty(propField) != null) {
					//判断是否有“无” 的配置
					String noneProp = dimensionObject.getString("dimension.none");
					// When "dimension.none" is true and the row has no value, this dimension
					// counts as matching.
					if (noneProp != null && Boolean.parseBoolean(noneProp) && model.getValue(propField, i) == null) {
						continue;
					}
					// A present value that is not a DynamicObject is not compared. A number equal
					// to the result's number, ignoring case, counts as matching.
					if (model.getValue(propField, i) != null) {
						//判断维度的值是否相等
						if (!(model.getValue(propField, i) instanceof DynamicObject)) {
							continue;
						}
						//维度能统一
						String propNumber = dimensionObject.getString("number");
						String modelPropNumber = ((DynamicObject) model.getValue(propField, i)).getString("number");
						if ((propNumber != null) && (modelPropNumber != null) && (propNumber.equalsIgnoreCase(modelPropNumber))) {
							continue;
						}
						//不相等 预算给个清空值
						if (model.getValue(BudgetCommonUtil.budgetAmountField, i) != null
								&& !StringUtils.isBlank(model.getValue(BudgetCommonUtil.budgetAmountField, i).toString())) {
							model.setValue(BudgetCommonUtil.budgetAmountField,
									ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
											"fi-er-formplugin", new Object[0]), i);
						}
						continueFlag = true;
						break;
					} else {
						// The row has no value for a dimension that does not allow "none", so the
						// result does not apply.
						continueFlag = true;
						break;
					}
				}
			}

		}
		// False when every dimension matched or was ignored.
		return continueFlag;
	}

	/**
	 * 组装预算字段，不保存单据
	 *
	 * @param view
	 */
	public static void buildBudgetAmountField(IFormView view, Integer rowIndex) {

		// Single-row variant: only row rowIndex is queried and filled.
		final IDataModel model = view.getModel();
		// On mobile in grid mode, a showbudgetposition of "0" skips the query entirely.
		if (view instanceof IMobileView) {
			if (BudgetCommonUtil.isTripReimGrid(view)) {
				Object showBudgetPosition = model.getValue("showbudgetposition");
				if ("0".equals(showBudgetPosition)) {
					return;
				}
			}
		}

		// Null when the row has no expense item or the target entry cannot be located; the row
		// then gets an empty amount and "-" detail.
		DynamicObject newBillObj = genBgDynamicObject(view, rowIndex);
		if (newBillObj == null) {
			model.setValue(BudgetCommonUtil.getBudgetAmountField(view), BudgetCommonUtil.noBudgetControlStr, rowIndex.intValue());
			model.setValue(BudgetCommonUtil.getBudgetField(view), "-", rowIndex.intValue());
			return;
		}

		// queryBudgetAmountMap reduces the response to one set of values, taken from its last
		// element.
		Map budgetMap = queryBudgetAmountMap(view, newBillObj);
		logger.info(("预算查询结果" + budgetMap));
		// The map can hold only the not-found message key with a null value. In that case
		// budgetAmount is null, so the no-control text is written and, with no budgetMsg key, the
		// detail field is left as it was.
		if ((budgetMap != null) && (budgetMap.size() > 0)) {
			if (budgetMap.get("budgetAmount") != null) {
				DynamicObject currencyDyn;
				// The "currency" entry is copied from the result's "Currency" object and is looked
				// up by its bgnumber.
				if (budgetMap.get("currency") != null) {
					JSONObject currency = (JSONObject) budgetMap.get("currency");
					String currencyNumber = currency.getString("bgnumber");
					currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
							new QFilter[] { new QFilter("number", "=", currencyNumber),
									new QFilter("enable", "=", "1") });
				} else {
					currencyDyn = (DynamicObject) model.getValue("currency");
				}

				String currencySign = "";
				int amtprecision = 2;
				if (currencyDyn != null) {
					currencySign = currencyDyn.getString("sign");
					amtprecision = currencyDyn.getInt("amtprecision");
				}
				//格式化金额
				String budgetCurAmount = AmountFormatsUtil.getLabelAmountAfterFormat(
						currencySign, (BigDecimal) budgetMap.get("budgetAmount"), amtprecision);

				model.setValue(BudgetCommonUtil.getBudgetAmountField(view), budgetCurAmount, rowIndex.intValue());
			} else {
				model.setValue(BudgetCommonUtil.getBudgetAmountField(view),
						ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
								"fi-er-formplugin", new Object[0]), rowIndex.intValue());
			}
			if (budgetMap.containsKey("budgetMsg")) {
				model.setValue(BudgetCommonUtil.getBudgetField(view), budgetMap.get("budgetMsg"), rowIndex.intValue());
			}
		} else {
			//清空

			model.setValue(BudgetCommonUtil.getBudgetAmountField(view), noBudgetControlStr, rowIndex.intValue());
			model.setValue(BudgetCommonUtil.getBudgetField(view), "-", rowIndex.intValue());
		}
	}

	/**
	 * Builds a clone of the bill whose target entry holds exactly one new row made from row
	 * rowIndex, for a single-row query. It returns null when that row has no expense item or the
	 * entry is not found.
	 */
	public static DynamicObject genBgDynamicObject(IFormView view, Integer rowIndex) {
		final IDataModel model = view.getModel();
		Map<String, String> expenseSign = getExpenseSign(view);
		String expenseEntrySign = expenseSign.get("expenseEntrySign");
		String expenseItemSign = expenseSign.get("expenseItemSign");
		DynamicObject expenseItem = (DynamicObject) model.getValue(expenseItemSign, rowIndex.intValue());
		if (expenseItem == null) {
			return null;
		}
		DynamicObject billObj = null;
		// A desktop bill view uses its own model. Any other view uses its parent page's model,
		// while row values are still read from this view's model below.
		if (!(view instanceof IMobileView) && ((view instanceof IBillView))) {
			billObj = view.getModel().getDataEntity(true);
		} else {
			IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			billObj = parentView.getModel().getDataEntity(true);
		}
		DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
		DynamicObjectCollection rows = null;

		if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
			DynamicObjectCollection tripEntry = newBillObj.getDynamicObjectCollection("tripentry");
			if (tripEntry.size() > 0) {
				rows = tripEntry.get(0).getDynamicObjectCollection("entryentity");
			}
		} else {
			if (newBillObj.containsProperty(expenseEntrySign)) {
				rows = (DynamicObjectCollection) newBillObj.get(expenseEntrySign);
			}
		}
		if (rows == null) {
			return null;
		}
		// All clone rows are removed so that only the rebuilt row is sent.
		if (rows.size() > 0) {
			rows.clear();
		}
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		DataEntityPropertyCollection entryProps = rows.getDynamicObjectType().getProperties();

		DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
		// Every top-level property of the view's entity that also exists on the target row type is
		// copied from the model at rowIndex.
		for (IDataEntityProperty property : properties) {
			String propertyName = property.getName();
			if (entryProps.get(propertyName) != null) {
				row.set(propertyName, model.getValue(propertyName, rowIndex.intValue()));
			}
			// When the entry property is the target entry itself, its fields are copied too,
			// except seq, which is set below.
			if (property instanceof EntryProp) {
				if (rows.getDynamicObjectType().getName().equalsIgnoreCase(propertyName)) {
					DataEntityPropertyCollection currentEntryProps = ((EntryProp) property).getItemType().getProperties();
					for (IDataEntityProperty currentProperty : currentEntryProps) {

						String currentPropertyName = currentProperty.getName();
						if ((entryProps.get(currentPropertyName) != null) &&
								(!currentPropertyName.equalsIgnoreCase("seq"))) {
							row.set(currentPropertyName, model.getValue(currentPropertyName, rowIndex.intValue()));
						}
					}
				} else if (("entryentity".equalsIgnoreCase(expenseEntrySign)) && (rows.getDynamicObjectType().getName().equalsIgnoreCase("entryentity"))) {
					DataEntityPropertyCollection entryentityProps = model.getDataEntityType().getAllEntities().get("entryentity").getProperties();

					for (IDataEntityProperty entryentityProperty : entryentityProps) {
						String entryentityPropertyName = entryentityProperty.getName();
						if ((entryProps.get(entryentityPropertyName) != null) &&
								(!entryentityPropertyName.equalsIgnoreCase("seq"))) {
							row.set(entryentityPropertyName, model.getValue(entryentityPropertyName, rowIndex.intValue(), 0));
						}
					}
				}
			}
		}
		// seq is 1-based so that it matches the entrySeq the service may return; for example,
		// rowIndex 0 gives seq 1.
		row.set("seq", Integer.valueOf(rowIndex.intValue() + 1));
		rows.add(row);
		// If the expense item was not copied, the new row is removed and the entry is sent empty.
		Iterator<DynamicObject> entrys = rows.iterator();
		while (entrys.hasNext()) {
			DynamicObject entry = entrys.next();
			DynamicObject newExpenseItem = entry.getDynamicObject(expenseItemSign);
			if (newExpenseItem == null) {
				entrys.remove();
			}
		}
		return newBillObj;
	}

	/**
	 * Returns the entry, expense item and entry currency field names, starting from the defaults
	 * expenseentryentity, expenseitem and entrycurrency.
	 */
	private static Map<String, String> getExpenseSign(IFormView view) {
		Map<String, String> expenseSign = new HashMap<>();

		String expenseEntrySign = "expenseentryentity";
		String expenseItemSign = "expenseitem";
		String entryCurrency = "entrycurrency";
		String entityId = view.getEntityId();
		// Trip edit forms and trip request or reimbursement bills use the trip entry names.
		if (("er_tripentryedit".equals(entityId))||(ErEntityTypeUtils.isTripReqBill(entityId))||(ErEntityTypeUtils.isTripReimburseBill(entityId))) {
			expenseEntrySign = "tripentry";
			expenseItemSign = "tripexpenseitem";
			entryCurrency = "tripcurrency";
		}
		// Grid mode is checked last, so it overrides the trip names when both apply.
		if (isTripReimGrid(view)) {
			expenseEntrySign = "entryentity";
			expenseItemSign = "travelexpenseitem";
			entryCurrency = "entrycurrency";
		}
		expenseSign.put("expenseEntrySign", expenseEntrySign);
		expenseSign.put("expenseItemSign", expenseItemSign);
		expenseSign.put("entryCurrency", entryCurrency);
		return expenseSign;
	}

	/**
	 * 根据单据头费用项目获取预算，设置预算提示字段
	 */
	public static void buildBudgetAmountFieldByHead(IFormView view) {

		// The label is cleared first, so every early return below leaves it blank.
		final Label lab_budgetbalance = (Label) view.getControl(budgetAmountLabel);
		if (lab_budgetbalance == null) return;

		lab_budgetbalance.setText("");

		final IDataModel model = view.getModel();

		// The header path only runs on bills that have a headexpenseitem property with a value.
		if (model.getDataEntityType().getProperty("headexpenseitem") == null) return;

		DynamicObject expenseItem = (DynamicObject) model.getValue("headexpenseitem"); //获取头上的费用项目
		if (expenseItem == null) return;

		DynamicObject newBillObj = model.getDataEntity(true);

		if (newBillObj == null) {
			return;
		}

		// The live bill is sent as it is, not a trimmed clone. A failure gives an empty map, which
		// leaves the label blank.
		Map budgetMap = queryBudgetAmountMap(view, newBillObj);
		if ((budgetMap != null) && (budgetMap.size() > 0)) {
			if (budgetMap.get("budgetAmount") != null) {
				DynamicObject currencyDyn;
				if (budgetMap.get("currency") != null) {
					JSONObject currency = (JSONObject) budgetMap.get("currency");
					// Unlike the entry paths, this lookup reads the currency's "number" field, not
					// bgnumber.
					String currencyNumber = currency.getString("number");
					currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
							new QFilter[]{new QFilter("number", "=", currencyNumber),
									new QFilter("enable", "=", "1")});
				} else {
					currencyDyn = (DynamicObject) model.getValue("currency");
				}
				String currencySign = "";
				int amtprecision = 2;
				if (currencyDyn != null) {
					currencySign = currencyDyn.getString("sign");
					amtprecision = currencyDyn.getInt("amtprecision");
				}
				String budgetCurAmount = AmountFormatsUtil.getLabelAmountAfterFormat(
						currencySign, (BigDecimal) budgetMap.get("budgetAmount"), amtprecision);
				// %S in String.format upper-cases its argument, so letters in the formatted amount
				// appear in upper case.
				if (view.getControl(budgetAmountMobTitle) == null){
					budgetCurAmount = String.format(ResManager.loadKDString("预算余额 %S", "BudgetCommonUtil_3",
							"fi-er-formplugin", new Object[0]), budgetCurAmount);
				}

				lab_budgetbalance.setText(budgetCurAmount);
			} else {
				// Reached with the not-found map, whose budgetAmount is null, as well as with
				// results that carry no balance.
				String tips = ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
						"fi-er-formplugin", new Object[0]);
				if (view.getControl(budgetAmountMobTitle) == null){
					tips = String.format(ResManager.loadKDString("预算余额 %S", "BudgetCommonUtil_3",
							"fi-er-formplugin", new Object[0]), tips);
				}
				lab_budgetbalance.setText(tips);
			}
		}
	}


	/**
	 * Turns the response into a map with budgetAmount, budgetMsg and currency keys.
	 */
	private static Map queryBudgetAmountMap(IFormView view, DynamicObject billObj) {
		String budgetData = queryBudgetAmount(billObj);
		List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
		Map budgetMap = new HashMap<>();
		if ((budgetDataArray != null) && (budgetDataArray.size() > 0)) {
			// Each element overwrites the keys, so the last element wins. For example, [A, B]
			// yields B's values, and [A, failed] returns A's values as soon as the failed element
			// is reached.
			for (int i = 0; i < budgetDataArray.size(); i++) {
				JSONObject budgetDataJson = budgetDataArray.get(i);
				if ((budgetDataJson.get("success") != null) && (!((Boolean) budgetDataJson.get("success")).booleanValue())) {
					return budgetMap;
				}

				BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");

				budgetMap.put("budgetAmount", budgetAmount);
				budgetMap.put("budgetMsg", structureBudgetMsg(budgetDataJson, view.getModel()));
				budgetMap.put("currency", budgetDataJson.get("Currency"));
			}
		} else {
			// A null or empty array yields a map whose only key is the localized not-found
			// message, mapped to null, so size() is 1 while budgetAmount is absent.
			budgetMap.put(ResManager.loadKDString("当前未查到预算信息，请检查预算编制。", "BudgetCommonUtil_4",
					"fi-er-formplugin", new Object[0]), null);
		}
		return budgetMap;
	}

	/**
	 * 预算查询额度
	 *
	 * @return
	 */
	private static String queryBudgetAmount(DynamicObject billObj) {
		String budgetData = null;
		try {
			// Remote budget service call that passes the bill object; the result is expected to be
			// JSON text.
			budgetData = (String) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService",
					"queryBalance", new Object[] { billObj });
		} catch (UndeclaredThrowableException e) {
			// Only an InvocationTargetException cause becomes an error array. Any other cause
			// leaves budgetData null, which callers see as having no data.
			if ((e.getUndeclaredThrowable() instanceof InvocationTargetException)) {
				budgetData = getErrorMessage(((InvocationTargetException) e.getUndeclaredThrowable()).getTargetException()
						.getMessage());

				logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + e.getUndeclaredThrowable());
			}
		} catch (Exception e) {
			budgetData = getErrorMessage(e.getMessage());

			logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + e.getMessage());
		}

		logger.info("结束调用预算获取余额接口, 预算余额数据:" + SerializationUtils.toJsonString(budgetData));
		return budgetData;
	}

	/**
	 * Builds a one-element array [{success:false, message}] whose success flag the callers test.
	 */
	private static String getErrorMessage(String message) {
		JSONArray errorArray = new JSONArray();
		JSONObject errorData = new JSONObject();
		errorData.put("success", Boolean.valueOf(false));
		errorData.put("message", String.format(
				ResManager.loadKDString("查询预算余额失败: %s", "BudgetCommonUtil_2",
						"fi-er-formplugin", new Object[0]), message));
		errorArray.add(errorData);
		return JSONObject.toJSONString(errorArray);
	}

	/**
	 * Asks the budget service whether balances should be shown for this bill type and
	 * organization; any exception results in false.
	 */
	public static boolean isShowBudget(String entityNumber, Long orgUnitId) {
		boolean isShowBudget = false;
		try {
			isShowBudget = ((Boolean) DispatchServiceHelper.invokeBizService("epm", "eb",
					"BgControlService", "isShowBalance",
					new Object[] { entityNumber, orgUnitId })).booleanValue();
		} catch (Exception e) {
			logger.info("调用预算获取是否显示预算参数接口isShowBalance 失败:" + e.getMessage());
		}
		logger.info(String.format("结束调用预算获取是否显示预算参数接口, 单据类型:%1$s, 申请人公司组织id:%2$s, 参数值:%3$s", new Object[] {
				entityNumber, orgUnitId, Boolean.valueOf(isShowBudget) }));
		return isShowBudget;
	}

	/**
	 * 组织预算返回值信息
	 *
	 * @param budgetDataJson
	 * @param model
	 */
	private static String structureBudgetMsg(JSONObject budgetDataJson, IDataModel model) {
		logger.info(("预算接口返回JSON数据" + budgetDataJson));
		StringBuilder budgeMsgText = new StringBuilder();
		String resultMsg = "";
		BigDecimal budget = budgetDataJson.getBigDecimal("budget");
		BigDecimal occupation = budgetDataJson.getBigDecimal("occupation");
		BigDecimal execute = budgetDataJson.getBigDecimal("execute");
		BigDecimal balance = budgetDataJson.getBigDecimal("balance");

		// When all four figures are missing, the method returns the empty resultMsg; the "-"
		// appended here is not part of the return value.
		if (Objects.isNull(budget) && Objects.isNull(occupation) && Objects.isNull(execute) && Objects.isNull(balance)) {
			budgeMsgText.append("-");
		} else {
			DynamicObject currencyDyn;
			// Here the currency key is lowercase "currency" and its "number" field is used. When
			// no currency is found, the sign defaults to "-" and the precision to 2.
			if (budgetDataJson.get("currency") != null) {
				JSONObject currency = (JSONObject) budgetDataJson.get("currency");
				String currencyNumber = currency.getString("number");
				currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
						new QFilter[] { new QFilter("number", "=", currencyNumber),
								new QFilter("enable", "=", "1") });
			} else {
				currencyDyn = (DynamicObject) model.getValue("currency");
			}

			String currencySign = "-";
			int amtprecision = 2;
			if (currencyDyn != null) {
				currencySign = currencyDyn.getString("sign");
				amtprecision = currencyDyn.getInt("amtprecision");
			}
			String budgetText = "-";
			if (budget != null) {
				budgetText = AmountFormatsUtil.getLabelAmountAfterFormat(
						currencySign, budget, amtprecision);
			}
			budgeMsgText.append(ResManager.loadKDString("预算数:", "BudgetCommonUtil_5", "fi-er-formplugin",
					new Object[0])).append(budgetText).append(" ");
			String occupationText = "-";
			if (occupation != null) {
				occupationText = AmountFormatsUtil.getLabelAmountAfterFormat(
						currencySign, occupation, amtprecision);
			}
			budgeMsgText.append(ResManager.loadKDString("占用数:", "BudgetCommonUtil_6", "fi-er-formplugin",
					new Object[0])).append(occupationText).append(" ");
			String executeText = "-";
			if (execute != null) {
				executeText = AmountFormatsUtil.getLabelAmountAfterFormat(
						currencySign, execute, amtprecision);
			}
			budgeMsgText.append(ResManager.loadKDString("执行数:", "BudgetCommonUtil_7", "fi-er-formplugin",
					new Object[0])).append(executeText).append(" ");
			String balanceText = "-";
			if (balance != null) {
				balanceText = AmountFormatsUtil.getLabelAmountAfterFormat(
						currencySign, balance, amtprecision);
			}
			budgeMsgText.append(ResManager.loadKDString("可用预算余额:", "BudgetCommonUtil_8",
					"fi-er-formplugin", new Object[0])).append(balanceText);
			// A missing balance returns "-" even when the other figures are present.
			if (StringUtils.equals("-", balanceText)) {
				resultMsg = "-";
			}else{
				resultMsg = budgeMsgText.toString();
			}
		}
		return resultMsg;
	}

	/**
	 * 获取预算详细信息字段
	 */
	public static String getBudgetField(IFormView view) {
		// Chooses the entry or header detail field by the same grid test as getBudgetAmountField.
		if (isTripReimGrid(view)) {
			return entryBudgetMsgField;
		} else {
			return budgetMsgField;
		}
	}

	/**
	 * The value is stored as given, without the boolean conversion the flag setters apply.
	 */
	public static void setBudgetMsgIsVisible(IPageCache pageCache, String budgeMsgValue) {
		// Stored under its own cache key, separate from isQueryBudgetFlag.
		pageCache.put(BUDGETMSG_CONTROL, budgeMsgValue);
	}

	/**
	 * 统一处理费用项目为空时的不查询逻辑
	 */
	private static void clearBudget(IFormView view, IDataModel model, String expenseItemSign, DynamicObjectCollection expenseEntryEntity, int expenseEntrySize) {
		for (int i = 0; i < expenseEntrySize; i++) {
			model.setValue(BudgetCommonUtil.getBudgetAmountField(view), "", i);
			model.setValue(BudgetCommonUtil.getBudgetField(view), "", i);
		}
	}

	/**
	 * 设置预算显示字段的可见性
	 *
	 * @param budgeMsgValue
	 * @param view
	 */
	public static void setBudgeInfoVisible(String budgeMsgValue, IFormView view) {

		// "0" shows the amount and hides the detail, "1" does the reverse, and any other value,
		// including null, leaves visibility unchanged. The fixed field names are used regardless
		// of grid mode.
		if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "0".equals(budgeMsgValue)) {
			view.setVisible(Boolean.valueOf(true), new String[] { "budgetamount" });
			view.setVisible(Boolean.valueOf(false), new String[] { "budgetmsg" });
		} else if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "1".equals(budgeMsgValue)) {
			view.setVisible(Boolean.valueOf(true), new String[] { "budgetmsg" });
			view.setVisible(Boolean.valueOf(false), new String[] { "budgetamount" });
		}
	}

	/**
	 * The lookup goes through ActionLocalCache with a fixed key and a loader lambda. Grid mode
	 * means the bill has a billkind property whose value is "1"; a bill without billkind is never
	 * in grid mode.
	 */
	public static boolean isTripReimGrid(IFormView view) {
		return (Boolean) ActionLocalCache.get().get("BudgetCommonUtil.isTripReimGrid", "isTripReimGrid",
				() -> {
					DynamicObject dataEntity = view.getModel().getDataEntity();
					if (!dataEntity.containsProperty("billkind")) {
						return false;
					}
					String reimburseShowType = dataEntity.getString("billkind");
					return "1".equals(reimburseShowType);
				});
	}

}
