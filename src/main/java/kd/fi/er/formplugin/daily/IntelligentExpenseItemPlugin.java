/*
 * After an expense item is chosen in the expense item F7, warns when the applier has no expense
 * entry from the past year with that item whose invoice lines share a goods code with the current
 * entry's invoice lines. The check runs only when the company enables intelligent expense items,
 * the current entry has invoice lines (from this form or, failing that, the parent form) and the
 * applier has another bill of this type created within a year. Two data sets are queried and
 * joined on expense entry id, and an empty join shows a tip. The selection itself is never
 * blocked.
 */
package kd.fi.er.formplugin.daily;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 智能差旅项目
 */
public class IntelligentExpenseItemPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(IntelligentExpenseItemPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        BasedataEdit expenseItemBE = this.getControl("expenseitem");
        expenseItemBE.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent event) {
                IFormView view = getView();
                List<Object> inputValues = event.getInputValues();
                // Typed input wins; otherwise the selected list row's primary key is used, and
                // with neither the check is skipped.
                Long expenseItemId = !inputValues.isEmpty() ? Long.valueOf(inputValues.get(0).toString()) : (event.getListSelectedRow() != null ? (Long) (event.getListSelectedRow()).getPrimaryKeyValue() : null);
                if (expenseItemId == null) {
                    return;
                }
                int expenseEntryRowIndex = view.getModel().getEntryCurrentRowIndex("expenseentryentity");
                DynamicObject dataEntity = view.getModel().getDataEntity(true);
                // 单据标识
                String entityName = view.getModel().getDataEntityType().getName();
                DynamicObject companyDO = dataEntity.getDynamicObject("company");
                Long companyId = ErCommonUtils.getPk(companyDO);
                //判断当前公司是否开启该参数
                if (!ErCommonUtils.isEnableIntelligentExpenseItem(companyId)) {
                    log.info("companyId: " + companyId + ", 未启用智能差旅项目");
                    return;
                }

                // Invoice lines point to this entry through itementryid; a row with id 0 makes the
                // helper return no codes, so the check ends.
                Long expenseEntryId = (Long) dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseEntryRowIndex).getPkValue();
                List<String> taxClassCodes = getTaxClassCodeByExpenseEntryId(view, expenseEntryId);
                if (taxClassCodes.isEmpty()) {
                    log.info("expenseEntryId: " + expenseEntryId + ", 未关联发票");
                    return;
                }
                // 单据申请人
                Long aplierId = ErCommonUtils.getPk(dataEntity.getDynamicObject("applier"));
                // 一年前日期
                Date oneYearAgo = ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1L));
                Object billId = dataEntity.getPkValue();
                // 公共过滤条件：申请人，一年前的日期，当前单据id
                QFilter billHeadQFilter = QFilter.of("applier = ? and createtime > ? and id != ?", aplierId, oneYearAgo, billId);
                //判断当前申请人一年内是否存在该类单据
                boolean hasBillInOneYear = QueryServiceHelper.exists(entityName, new QFilter[]{billHeadQFilter});
                if (!hasBillInOneYear) {
                    return;
                }
                //获取申请人一年内该费用项目的费用明细
                DataSet expenseEntryDS = QueryServiceHelper.queryDataSet(
                        "kd.fi.er.formplugin.daily.IntelligentExpenseItemPlugin",
                        entityName, "id, expenseentryentity.id expenseEntryId",
                        new QFilter[]{billHeadQFilter,
                                QFilter.of("expenseentryentity.expenseitem.id=?", (Object) expenseItemId),
                                QFilter.of("applier.id=?", (Object) aplierId),
                        }, "id");

                //获取含有相同商品编码的发票明细
                DataSet invoiceItemEntryDS = QueryServiceHelper.queryDataSet(
                        "kd.fi.er.formplugin.daily.IntelligentExpenseItemPlugin",
                        entityName, "invoiceitementry.itementryid expenseEntryIdInInvoice",
                        new QFilter[]{new QFilter("invoiceitementry.goodscode", "in", taxClassCodes)},
                        null);
                // The invoice query has no applier or date filter, so the inner join is what
                // limits it to the applier's recent entries; for example, entry 101 with a
                // matching invoice line survives and entry 102 without one is dropped.
                DataSet finalDs = expenseEntryDS.join(invoiceItemEntryDS)
                        .on("expenseEntryId", "expenseEntryIdInInvoice")
                        .select(new String[]{"expenseEntryId"})
                        .finish();
                boolean existExpenseItem = finalDs.hasNext();
                if (!existExpenseItem) {
                    view.showTipNotification(ResManager.loadKDString("您近期未报销过该费用项目，请确认选择是否正确。", "IntelligentExpenseItemPlugin_0", "fi-er-formplugin", new Object[0]));
                }
                // The three data sets are closed only on this normal path; an exception thrown
                // earlier skips these calls.
                finalDs.close();
                expenseEntryDS.close();
                invoiceItemEntryDS.close();
            }
        });
    }


    /**
     * Collects the goods codes of invoice lines whose itementryid equals the given entry id; a
     * null or zero id returns an empty list.
     */
    private static List<String> getTaxClassCodeByExpenseEntryId(IFormView view, Long expenseEntryId) {
        if (expenseEntryId == null || Objects.equals(expenseEntryId, Long.valueOf(0L))) {
            return Collections.emptyList();
        }
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceItemEntries = dataEntity.getDynamicObjectCollection("invoiceitementry");
        IFormView pView;
        // A failure to get the parent view is logged and treated as having no parent.
        try {
            pView = view.getParentView();
        } catch (Exception e) {
            pView = null;
            log.error(e.getMessage());
        }
        // Falls back to the parent form's invoice lines only when this form has none and the
        // parent's model has an invoiceitementry property.
        if (invoiceItemEntries.isEmpty() &&
                pView != null &&
                pView.getModel().getProperty("invoiceitementry") != null) {
            invoiceItemEntries = view.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
        }
        if (invoiceItemEntries.isEmpty()) {
            return Collections.emptyList();
        }
        // The same code can appear more than once; the "in" filter that uses this list is
        // unaffected by repeats.
        return invoiceItemEntries.stream().filter(entry -> Objects.equals(Long.valueOf(entry.getLong("itementryid")), expenseEntryId)).map(entry -> entry.getString("goodscode")).collect(Collectors.toList());
    }
}
