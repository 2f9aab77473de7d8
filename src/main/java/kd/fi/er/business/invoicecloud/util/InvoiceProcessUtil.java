/*
 * Updates the bill form after invoices are imported. It re-runs amount linkage on rows generated
 * from invoices, folds or unfolds the invoice panel according to its row count, and writes the
 * numbers of invoices whose check failed into a label. Each part first checks that the fields or
 * controls it needs exist and skips itself when they don't, so the same calls work on bills
 * without expense, trip or invoice entries. A row counts as invoice-generated when its itemfrom
 * value equals ItemFrom.InvoiceCloud.
 */
package kd.fi.er.business.invoicecloud.util;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票导入后的界面处理
 */
public class InvoiceProcessUtil {

    private static final String INVOICE_ENTRY = "invoiceentry";

    private InvoiceProcessUtil() {
    }

    /**
     * 导入后联动刷新：由发票生成的费用（差旅）明细，金额先置零再写回，使金额联动（本位币、合计等）重新计算
     */
    public static void refreshLinkage(IFormView view) {
        IDataModel model = view.getModel();
        // Both the entry and its amount field must exist; otherwise this part is skipped and the
        // trip part still runs.
        if (model.getProperty("expenseentryentity") != null && model.getProperty("expenseamount") != null) {
            DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
            for (int index = 0; index < rows.size(); index++) {
                DynamicObject row = rows.get(index);
                if (isFromInvoice(row)) {
                    // The amount is read before it is zeroed, so the original value is what gets
                    // written back.
                    BigDecimal amount = row.getBigDecimal("expenseamount");
                    // Order matters: zero first, then the saved amount; swapping the two calls
                    // would leave the row at zero.
                    model.setValue("expenseamount", BigDecimal.ZERO, index);
                    model.setValue("expenseamount", amount, index);
                }
            }
            view.updateView("expenseentryentity");
        }
        if (model.getProperty("tripentry") != null && model.getProperty("orientryamount") != null) {
            DynamicObjectCollection trips = model.getEntryEntity("tripentry");
            for (int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
                // Trip items are a sub-entry of each trip row, so setValue below addresses them by
                // item index and parent trip index.
                DynamicObjectCollection items = trips.get(tripIndex).getDynamicObjectCollection("entryentity");
                for (int index = 0; index < items.size(); index++) {
                    DynamicObject item = items.get(index);
                    if (isFromInvoice(item)) {
                        BigDecimal amount = item.getBigDecimal("orientryamount");
                        // The sub-entry row index comes first and the parent trip index second.
                        model.setValue("orientryamount", BigDecimal.ZERO, index, tripIndex);
                        model.setValue("orientryamount", amount, index, tripIndex);
                    }
                }
            }
            // The whole trip entry is refreshed once after the loops, not once per row.
            view.updateView("tripentry");
        }
    }

    private static boolean isFromInvoice(DynamicObject row) {
        // Rows whose entity has no itemfrom field are never treated as invoice rows.
        return row.containsProperty("itemfrom") && ItemFrom.InvoiceCloud.getValue().equals(row.getString("itemfrom"));
    }

    /**
     * 有发票时展开发票分录面板，没有时折叠
     */
    public static void updateInvoiceContainerCollapse(IFormView view) {
        // getControl may give null on forms without this container; the cast passes null through
        // and the check below handles it.
        AdvContainer container = (AdvContainer) view.getControl("invoice_entry_container");
        if (container == null || view.getModel().getProperty(INVOICE_ENTRY) == null) {
            return;
        }
        // Collapsed exactly when there are zero invoice rows; any row expands it.
        container.setCollapse(view.getModel().getEntryRowCount(INVOICE_ENTRY) == 0);
    }

    /**
     * 汇总查验不通过的发票号，例如 发票“001，002”查验不通过。
     */
    public static void updateInvoiceValidateSummary(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty(INVOICE_ENTRY) == null || model.getProperty("ie_validatest") == null) {
            return;
        }
        // Joins the numbers of rows whose check status equals NOT_OK with a full-width comma, in
        // entry order; rows 001 (not ok), 002 (ok) and 003 (not ok) give "001，003".
        String notOkInvoiceNos = model.getEntryEntity(INVOICE_ENTRY).stream()
                .filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue()))
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining("，"));
        // Stays empty when no invoice failed, so the label is cleared rather than keeping an
        // earlier message.
        String summary = "";
        if (StringUtils.isNotBlank(notOkInvoiceNos)) {
            // %1$s receives the joined invoice numbers and %2$s the localised failure text.
            summary = String.format(ResManager.loadKDString("发票“%1$s”%2$s", "InvoiceProcessUtil_0", "fi-er-business",
                    new Object[0]), notOkInvoiceNos,
                    ResManager.loadKDString("查验不通过。", "InvoiceProcessUtil_1", "fi-er-business", new Object[0]));
        }
        Label label = (Label) view.getControl("invoice_validate_summary");
        // Forms without the label still compute the summary but display nothing.
        if (label != null) {
            label.setText(summary);
        }
    }
}
