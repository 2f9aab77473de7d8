/*
 * Keeps the amounts of a trip reimbursement form consistent as users edit it. The form has trip
 * rows ("tripentry"), each holding expense rows ("entryentity"), plus an "invoiceentry" table.
 * propertyChanged checks the changed field name against a chain of independent if blocks and hands
 * the recalculation of currencies, rates, tax, deductible tax, prices and totals to
 * AmountChangeUtil, InvoiceUtils, OffsetUtils and related helpers. Values written inside a block
 * raise propertyChanged again, so one user edit can cascade through several blocks. Row deletion
 * and data binding refresh totals, loan write-off data and the invoice currency lock.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 行程明细业务组件动态表单插件
 *
 */
public class ErTripReimburseBillTripEntryFormPlugin extends AbstractFormPlugin {

    /**
     * Used only to log how many times propertyChanged has run, and only when the thread cache
     * holds the counter map.
     */
    private static final Log log = LogFactory.getLog(ErTripReimburseBillTripEntryFormPlugin.class);
    /**
     * Settlement type value that marks an expense row as monthly. Expense item edits on such rows
     * are ignored, and after a push the trip currency is reset from the first such row.
     */
    public static final String MONTHLY_TYPE = "2";


    /**
     * Reads only changeSet[0], so rows beyond the first in a batch change are not handled here.
     * The two early returns also skip the closing count log.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        /*比如明细行新增，第一次调用propertyChanged事件，会在内部set值，导致再次触发propertyChanged事件*/
        propertyChangedCountIncrease();

        // 获取触发属性
        String propertyName = e.getProperty()
                .getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();

        // rowIndex is the row of the entry that owns the field. parentIndex is its trip row when
        // the field sits on an expense row.
        ChangeData changeValue = changeSet[0];
        Object propValue = changeValue.getNewValue();

        // 获取行号
        int rowIndex = changeValue.getRowIndex();
        // For trip-level fields this parent index is not a trip row. getChangeValueEntryIndex maps
        // a parent of -1 to trip row 0.
        int parentIndex = changeValue.getParentRowIndex(); // 行程明细索引

        //汇率兼容，专门处理表体明细行新增的情况
        if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")
                || StringUtils.equalsIgnoreCase(propertyName, "exchangerate")) {
            // A currency cannot be cleared: a null is replaced by the old value, which is written
            // back to the same expense row.
            if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")) {
                if (propValue == null) {
                    // The rate lookup keys on the restored currency, so an empty edit still yields
                    // the previous currency's rate.
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    model.setValue("entrycurrency", propValue, changeValue.getRowIndex(),
                            changeValue.getParentRowIndex());
                }
                // Missing entries in the lookup fall back to quote type "0" and rate 1.
                Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model);
                String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                // Written only when the form defines detailquotetype, so forms without that field
                // still run this branch.
                if (model.getProperty("detailquotetype") != null) {
                    model.setValue("detailquotetype", quoteType, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }
                // Writing the rate raises propertyChanged again under "exchangerate", which
                // recomputes curprice for this row.
                model.setValue("exchangerate", exchangeRate, changeValue.getRowIndex(), changeValue.getParentRowIndex());

            }
            // 汇率兼容，专门处理行程明细录入
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);

            // 行程明细汇率改变
            Integer entryRowIndex = changeSet[0].getRowIndex();
            // Recalculates only the changed expense row inside its trip row, passing false. The
            // trip-rate branch below passes true for all rows.
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), model, changeSet[0].getParentRowIndex(), Lists.newArrayList(entryRowIndex), false);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), changeSet[0].getParentRowIndex(), entryRowIndex, false);
            // Applies only when the rate itself was edited. curprice is price converted with the
            // new rate, the row's quote type and the precision of the header currency.
            if (StringUtils.equalsIgnoreCase(propertyName, "exchangerate") && propValue != null) {
                BigDecimal price = (BigDecimal) model.getValue("price", changeValue.getRowIndex(), changeValue.getParentRowIndex());
                // The header "currency" is dereferenced without a null check, so this branch
                // expects the header currency to be set.
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                String detailquotetype = (String) model.getValue("detailquotetype", changeValue.getRowIndex(), changeValue.getParentRowIndex());
                model.setValue("curprice",
                        AmountUtils.getCurrencyAmount(price, (BigDecimal) propValue, AmountUtils.getCurrencyPrecision(currency.getPkValue()), detailquotetype),
                        changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }
        }

        // 行程币种或行程汇率改变
        if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")
                || StringUtils.equalsIgnoreCase(propertyName, "tripexchangerate")) {
            // Trip-level counterpart of the branch above. tripcurrency and its rate live on the
            // trip row, so only the row index is passed.
            if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")) {
                if (propValue == null) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    // As with the expense currency, a cleared trip currency is restored from the
                    // old value.
                    model.setValue("tripcurrency", propValue, changeValue.getRowIndex());
                }
                // 获取汇率
                Map<String, Object> currentEntryExchangeRate = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model);
                String tripQuoteType = (String) ObjectUtils.defaultIfNull(currentEntryExchangeRate.get("quoteType"), "0");
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(currentEntryExchangeRate.get("exchangeRate"), BigDecimal.ONE);
                if (model.getProperty("tripquotetype") != null) {
                    model.setValue("tripquotetype", tripQuoteType, changeValue.getRowIndex());
                }
                model.setValue("tripexchangerate", exchangeRate, changeValue.getRowIndex());
            }
            // 汇率兼容，专门处理行程明细界面录入
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);

            // --------------------------------------------汇率双币种------------------------------
            //行程可能没有费用，就不需要重新计算
            DynamicObjectCollection entryItemEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(changeSet[0].getRowIndex()).getDynamicObjectCollection("entryentity");
            if (entryItemEntrys != null && !entryItemEntrys.isEmpty()) {
                // Builds the indices 0..n-1. For example, three expense rows give [0, 1, 2], so
                // every expense row of the trip is recalculated with the new trip rate. A trip
                // with no expense rows is skipped.
                List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1)
                        .limit(entryItemEntrys.size()).collect(Collectors.toList());
                AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), changeSet[0].getRowIndex(), entryItemRows, true);
            }
        }

        // 原币费用金额改变
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryamount")) {
            // 币种金额返写
            AmountUtils.refreshCurrAmount(this.getModel(), (BigDecimal) changeValue.getNewValue(), "entryamount",
                    "exchangerate", "detailquotetype", rowIndex, parentIndex);
            // 重算税额
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
            // Passes true only when the row's tax rate is non-zero. A null tax rate would fail
            // here.
            AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
            // Copies the new original amount into the reimbursed amount. That raises the
            // "orientryappamount" branch, which refreshes the base amount, approval info,
            // deductible tax and price.
            model.setValue("orientryappamount", changeValue.getNewValue(),
                rowIndex, parentIndex);
            // Trip row and header totals are refreshed last, after tax and the reimbursed amount
            // have been updated.
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }

        // 费用金额或报销金额改变
        if (Arrays.asList("entryamount", "entryappamount")
                .contains(propertyName)) {
            // 表头费用合计变化
            AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
        }
        // 触发单价详情，重算价税
        if ("curprice".equals(propertyName)) {
            // Recalculates for the whole trip row given by the parent index, not only the edited
            // expense row.
            CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), changeSet[0].getParentRowIndex());
        }
        // 税率
        if (StringUtils.equalsIgnoreCase(propertyName, "taxrate")
                || StringUtils.equalsIgnoreCase(propertyName, "airportconstructionfee")) {
            // Both tax rate and airport fee edits recompute tax with the flag forced to true.
            AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }
        // 原币报销金额改变，超过原币费用金额时不处理
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryappamount")) {
            BigDecimal reimburseAppAmountOri = (BigDecimal) changeValue.getNewValue();
            BigDecimal oriEntryAmount = (BigDecimal) this.getModel().getValue("orientryamount", rowIndex, parentIndex);
            // Example: original expense 100 and reimbursed 120 returns here, so base amount, tax,
            // price and totals keep their old values.
            if (reimburseAppAmountOri.compareTo(oriEntryAmount) > 0) {
                return;
            }

            // 价税分离
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
            // 刷新本位币报销金额
            AmountUtils.refreshCurrAmount(this.getModel(), (BigDecimal) changeValue.getNewValue(), "entryappamount",
                    "exchangerate", "detailquotetype", rowIndex, parentIndex);
            // 更新核定信息
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), parentIndex, rowIndex,
                    BigDecimal.ZERO.compareTo(taxRate) != 0);
            // 更新可抵扣进项税额
            OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, propertyName);
            // 单价--单价是和本位币金额联动
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                    "orientryappamount",
                    changeSet[0].getRowIndex(), changeSet[0].getParentRowIndex(), "entrycurrency",
                    ChangeField.ORIENTRYAPP_AMOUNT);

            // Runs after price and deductible tax so the trip and header totals include them.
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }

        // 税额改变
        if (StringUtils.equalsIgnoreCase(propertyName, "taxamount")) {
            //处理可抵扣进项税/税额抵扣/对应出账金额
            AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, false);
            // Defaults the tax deduction to the new tax amount. That write raises the "approvetax"
            // branch, which updates the price and in/out amount.
            setDefaultApproveTax(rowIndex, parentIndex);
            // Passes false for the tax flag because the tax amount was entered directly.
            OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, false, propertyName);
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.TAX_AMOUNT);
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }

        // 费用项目改变
        if (StringUtils.equalsIgnoreCase(propertyName, "expenseitem")) {
            // 结算类型
            Object settlementType = this.getModel().getValue("settlementtype", rowIndex, parentIndex);
            // Monthly rows return before the restore and the tax/offset sync, so none of that
            // happens for them.
            if (MONTHLY_TYPE.equals(settlementType)) {
                return;
            }
            DynamicObject tripItemDO = (DynamicObject) propValue;
            // Writing the old value back raises this branch again with a non-null item, and that
            // second pass runs the tax and offset sync.
            if (tripItemDO == null && changeSet[0].getOldValue() != null) {
                // 费用项目不可清空
                model.setValue("expenseitem", changeValue.getOldValue(), rowIndex, parentIndex);
            }
            // 费用项目改变，同步影响税率、费用抵消、基建费
            if (tripItemDO != null) {
                // The new item's tax rate and offset flag are pushed onto the row.
                InvoiceUtils.updateTaxWhenItemChange(this.getView(), this.getModel(), tripItemDO.getBigDecimal("taxrate"), rowIndex, parentIndex);
                InvoiceUtils.updateOffsetWhenItemChange(this.getView(), this.getModel(), (Boolean) tripItemDO.getBoolean("isoffset"), rowIndex, parentIndex);
                // 如果费用项目不是机票，清空基建费
                String attribute = tripItemDO.getString("attribute");
                // Zeroing the fee raises the "airportconstructionfee" branch, which recomputes tax
                // and totals.
                if (!StringUtils.equals(attribute, "2")) {
                    model.setValue("airportconstructionfee", BigDecimal.ZERO,
                            rowIndex, parentIndex);
                }
            }
        }

        // 可抵扣进项税额
        if (StringUtils.equalsIgnoreCase(propertyName, "deductibletax")) {
            // Re-sums deductible tax over all expense rows of the trip row before the row's price
            // and in/out amount are updated.
            ReimburseUtils.sumTripDeduxibleAmount(this.getModel(), parentIndex);
            // 更新单价
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                    "orientryappamount",
                    rowIndex, parentIndex, "entrycurrency",
                    ChangeField.DEDUCTIBLE_TAX);
            // 可抵扣进项税额改变，联动对应出账金额变化
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
            // The invoice offset and out amount are refreshed after the in/out amount has changed.
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
        }

        //单价详情数据变化
        if (StringUtils.equals("price", propertyName)) {
            // Turns the entered price into the converted price for this row, using the row's
            // "entrycurrency" field.
            AmountChangeUtil.setCurPrice(model, this.getView(), (BigDecimal) propValue, rowIndex, parentIndex, "entrycurrency");
        }

        // 税额抵扣改变，联动单价
        if (StringUtils.equals("approvetax", propertyName)) {
            // The price is derived from the reimbursed amount, so editing the tax deduction
            // changes it.
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                    "orientryappamount",
                    rowIndex, parentIndex, "entrycurrency",
                    ChangeField.APPROVE_TAX);
            // 同步出账金额
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
        }

        // 当前录入行费用抵消金额
        if (StringUtils.equals("offset", propertyName)) {
            // The deductible tax flag is true only when the row's tax rate is non-zero.
            BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex, parentIndex);
            OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, propertyName);
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
        }

        // 当前录入行对应出账金额
        if (StringUtils.equals("iteminoutamount", propertyName)) {
            // Only the invoice offset and out amount depend on the in/out amount, so nothing else
            // is refreshed.
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
        }

        //修改发票币种
        if (StringUtils.equals("invoicecurrency", propertyName) && propValue != null) {
            // The currency key is cast to long, so it must be a numeric key.
            DynamicObject newCurrency = (DynamicObject) propValue;
            long pkValue = (long) newCurrency.getPkValue();
            // Locks invoice currency to just the newly chosen one before the invoice amounts are
            // converted.
            InvoiceUtils.lockCurrency(this.getView(), Collections.singleton(pkValue));
            InvoiceUtils.changeInvoiceCurrency(this.getView(), changeValue);
        }


        // Logged only when the method reaches the end; the early returns above skip it.
        propertyChangedCountPrint();
    }

    /*记录propertyChanged触发次数*/
    private void propertyChangedCountIncrease() {
        // Counts only when the thread cache holds the "reimIsPushVar" map. The map must contain
        // the "reimPropertyChangedInvokeCount" counter, or the increment fails.
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger propertyChangedCountAtomic = controlMap.get("reimPropertyChangedInvokeCount");
            propertyChangedCountAtomic.incrementAndGet();
        }
    }

    /*日志打印触发次数*/
    private void propertyChangedCountPrint() {
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger propertyChangedCountAtomic = controlMap.get("reimPropertyChangedInvokeCount");
            // Logs the counter's current value, which is cumulative for as long as the map stays
            // in the thread cache.
            log.info(" propertyTimes "+(propertyChangedCountAtomic));
        }
    }

    /**
     * Refreshes the amounts shown for the affected trip row. If the company parameter shows both
     * currencies on trip rows and the bill is not a new trip reimbursement, trip-level amounts are
     * refreshed. Otherwise expense-level amounts are refreshed, for the changed expense row or,
     * when the change came from a trip row, with null.
     */
    private void getPropEntryCurrencyExchangeRate(IFormView view, IDataModel model, ChangeData changeValue) {
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (changeValue == null || tripEntrys == null) {
            return;
        }
        Map<String, Object> changeValueEntryIndexMap = getChangeValueEntryIndex(changeValue);
        if (changeValueEntryIndexMap.get("tripcurrentRowIndex") != null) {
            int tripcurrentRowIndex = (int) changeValueEntryIndexMap.get("tripcurrentRowIndex");
            // The dual-currency parameter is looked up for the header company.
            boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(getModel().getValue("company")));
            //控制双币种显示
            if (isCurrencyShowinTripentry && !DailyBillServiceHelper.isNewTripReim(model)) {
                DynamicObject curTripentry = tripEntrys.get(tripcurrentRowIndex);
                AmountChangeUtil.refreshCurrencyShowInTripEntryAmount(view, model, curTripentry);
            } else {
                DynamicObject curTripEntry = tripEntrys.get(tripcurrentRowIndex);
                DynamicObjectCollection curEntrys = curTripEntry.getDynamicObjectCollection("entryentity");
                // Trip rows without expense rows skip the expense-level refresh.
                if (curEntrys != null && !curEntrys.isEmpty()) {
                    // The key is present only when the change came from an expense row.
                    if (changeValueEntryIndexMap.get("curEntryIndex") != null) {
                        int curEntryIndex = (int) changeValueEntryIndexMap.get("curEntryIndex");
                        DynamicObject curEntry = curEntrys.get(curEntryIndex);
                        AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, curEntry);
                    } else {
                        AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, null);
                    }
                }
            }
        }
    }

    /**
     * Example: an edit on expense row 2 of trip row 1 gives {curEntryIndex=2,
     * tripcurrentRowIndex=1}. An edit on trip row 3 gives {tripcurrentRowIndex=3}. An edit in any
     * other entry gives trip row 0.
     */
    private Map<String, Object> getChangeValueEntryIndex(ChangeData changeValue) {
        Map<String, Object> changeValueEntryIndexMap = new HashMap<>();
        int tripcurrentRowIndex = 0;
        String entryName = changeValue.getDataEntity().getDataEntityType().getName();
        if (StringUtils.equalsIgnoreCase(entryName, "tripentry")) {
            tripcurrentRowIndex = changeValue.getRowIndex();
        } else if (StringUtils.equalsIgnoreCase(entryName, "entryentity")) {
            int curEntryIndex = changeValue.getRowIndex();
            // A parent index of -1 falls back to trip row 0.
            tripcurrentRowIndex = changeValue.getParentRowIndex() == -1 ? 0 : changeValue.getParentRowIndex();
            changeValueEntryIndexMap.put("curEntryIndex", curEntryIndex);
        }
        changeValueEntryIndexMap.put("tripcurrentRowIndex", tripcurrentRowIndex);
        return changeValueEntryIndexMap;
    }

    // 设置默认的税额抵扣
    private void setDefaultApproveTax(int rowIndex, int parentIndex) {
        // Only forms that define approvetax get the default. The write raises the "approvetax"
        // change branch.
        if (getModel().getProperty("approvetax") != null) {
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
            getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);
        }
    }

    /**
     * A deleted expense row refreshes totals of the trip row that currently has focus. A deleted
     * trip row refreshes header totals. Both then sync loan write-off data using the header
     * "loanchecktype".
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(entityName, "entryentity")) {
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), this.getModel().getEntryCurrentRowIndex("tripentry"));
            // 明细删除后同步借款核销数据
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
        } else if (StringUtils.equalsIgnoreCase(entityName, "tripentry")) {
            AmountChangeUtil.updateTitleAmountTotal(this.getModel());
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
        } else if (StringUtils.equalsIgnoreCase(entityName,"invoiceentry")){
            //刷新发票币种
            int rowCount = this.getModel().getEntryRowCount("invoiceentry");
            // With no invoice rows left, an empty set is passed to the lock.
            if (rowCount == 0){
                InvoiceUtils.lockCurrency(this.getView(), Collections.EMPTY_SET);
            }else {
                // Collects the distinct currencies still used by invoice rows. Example: rows in
                // currencies A, A and none give {A, 0}.
                Set<Long> invoiceCurrencySet = this.getModel()
                                .getEntryEntity("invoiceentry")
                                .stream()
                                .map(invoiceEntry -> {
                            DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                            if (invoiceCurrency == null){
                                // Rows without a currency contribute 0L to the set.
                                return 0L;
                            }else {
                                return (Long) invoiceCurrency.getPkValue();
                            }
                        }).collect(Collectors.toSet());
                InvoiceUtils.lockCurrency(this.getView(),invoiceCurrencySet);
            }

        }
    }

    /**
     * Only deletion of the whole "invoiceentry" table is handled; it passes an empty currency set
     * to the lock.
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e){
        String name = e.getEntryProp()
                .getName();
        switch (name) {
            case "invoiceentry": {
                InvoiceUtils.lockCurrency(this.getView(), Collections.EMPTY_SET);
                return;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        // The dirty flag is saved first and restored after the display flag is written, so opening
        // the bill does not mark it changed.
        boolean ischanged = model.getDataChanged();

        //控制双币种显示开关
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // True only for bills that are not new trip reimbursements, have a company, and whose
        // company parameter enables the display.
        boolean iscurrencyshowintripentry =
                !DailyBillServiceHelper.isNewTripReim(this.getModel()) && companyId != null
                        && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);

        model.setDataChanged(ischanged);
        AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
        // 下推生成时，含月结费用行的行程重新设置行程币种
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // For each trip row with a monthly expense row, the trip currency is reset to the
            // currency of the first such row.
            DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
            for (int i = 0; i < tripEntries.size(); i++) {
                DynamicObject tripEntry = tripEntries.get(i);
                Optional<DynamicObject> findFirst = tripEntry.getDynamicObjectCollection("entryentity").stream()
                        .filter(v -> MONTHLY_TYPE.equals(v.getString("settlementtype"))).findFirst();
                if (findFirst.isPresent()) {
                    // The null is written in init mode, so it raises no change event. The real
                    // currency is then written normally and runs the trip currency branch.
                    model.beginInit();
                    model.setValue("tripcurrency", null, i);
                    model.endInit();
                    model.setValue("tripcurrency", ErCommonUtils.getPk(findFirst.get().get("entrycurrency")), i);
                }
            }
        }
        // 待冲借款金额大于0时显示状态栏金额
        BigDecimal encashAmount = (BigDecimal) model.getValue("encashamount");
        // encashamount is dereferenced without a null check.
        if (encashAmount.compareTo(BigDecimal.ZERO) > 0) {
            AmountChangeUtil.showPayAmountLable(model, (Label) this.getControl("totalencashamountlabel"), "encashamount");
            // Marking the data unchanged here also discards any dirty flag from the push currency
            // reset above.
            model.setDataChanged(false);
        }
    }

    /**
     * 从报销明细中获取用车订单号
     */
    private String getOrderNumFromReimburseDetail(DynamicObject reimburseDetail, Long feeId) {
        // Returns null unless the detail comes from "er_vehiclebill".
        String orderFormId = reimburseDetail.getString("orderformid");
        if(!StringUtils.equals("er_vehiclebill", orderFormId)) {
            return null;
        }
        // 排除费用项目为指定费用项目的明细
        Long pk = ErCommonUtils.getPk(reimburseDetail.get("expenseitem"));
        // A detail whose expense item equals feeId yields null. A null feeId excludes nothing.
        if(pk != null && pk.equals(feeId)) {
           return null;
        }
        return reimburseDetail.getString("ordernum");
    }

    /**
     * 对于用车订单,重新计算服务费税额
     */
    private static void calcServiceFee(List<DynamicObject> vehicleBills, String entryOrderNum, DynamicObject entry, Map<String, List<DynamicObject>> invoiceSettingObjectMap) {
        // Keeps non-null bills whose order number matches. Each match overwrites the entry's
        // fields, so the last match wins.
        List<DynamicObject> vehicleBill = vehicleBills.stream().filter(dynamicObject -> dynamicObject != null &&
            dynamicObject.getString("ordernum").equals(entryOrderNum)).collect(Collectors.toList());
        for(DynamicObject orderBill: vehicleBill) {
            List<Map<String, String>> invoiceSetting = new ArrayList<>();
            String server = orderBill.getString("server");
            List<DynamicObject> invoiceSettingLst = invoiceSettingObjectMap.get(server);
            if (invoiceSettingLst != null && !invoiceSettingLst.isEmpty()) {
                // Only the first invoice setting for the bill's server is used. Without one, the
                // settings list stays empty.
                DynamicObject dynaObj = invoiceSettingLst.get(0);
                invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(dynaObj, server);
            }
            Map<Object, List<Map<String, String>>> invoiceSetGroup =
                    invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            // The group for the bill's operation type may be null when no setting matches.
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal ticketAmount = BigDecimal.ZERO;//车票金额
            String producttype = orderBill.getString("producttype");
            // Only product type "1" gets a ticket amount, for example total 120 minus service fee
            // 20 gives 100. Other types pass zero.
            if(producttype.equals("1")) {  //产品类型
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
            }
            Map<String, Object> invoiceSetMap = TripReimCreateOrderEntrysUtil.calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, Serviceitem.SERVICE);
            BigDecimal taxamount = BigDecimal.ZERO;//税额
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");//含税金额
            BigDecimal serviceamounttax =
                    (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO);
            taxamount = serviceamounttax;
            // Fields are written straight onto the entry object rather than through the model, so
            // no propertyChanged event is raised.
            entry.set("taxamount", taxamount);//税额
            entry.set("approvetax", taxamount);//税额抵扣
            entry.set("deductibletax", taxamount);//可抵扣进项税额
            // Example: orientryamount 50 with service tax 1.2 gives notaxamount and price of 48.8.
            entry.set("notaxamount", totalamount.subtract(taxamount));//不含税金额=总额-税额
            entry.set("price", totalamount.subtract(taxamount));//单价=总额-税额
        }
    }

}
