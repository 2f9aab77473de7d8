/*
 * Supplies PC invoice plugins with a default method that writes a summary of failed invoice checks
 * into the invoice_validate_summary label.
 */
package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public interface InvoicePcClientInterface extends InvoiceClientInterface {

    default void updateInvoiceValidateSummary(IFormView view) {
        IDataModel model = view.getModel();
        EntityType entryEntity = (EntityType) model.getDataEntityType().getAllEntities().get("invoiceentry");
        // Forms whose invoiceentry has no ie_validatest field get no summary, and the label keeps
        // its text.
        if (entryEntity.getProperty("ie_validatest") == null) {
            return;
        }
        DynamicObjectCollection invoiceHeadDOs = model.getDataEntity(true).
            getDynamicObjectCollection("invoiceentry");
        // Joins the invoice numbers of NOT_OK rows with a full-width comma: rows 001 (NOT_OK), 002
        // (OK) and 003 (NOT_OK) give "001，003".
        String notOKInvoiceNos = invoiceHeadDOs.stream().filter(entry -> StringUtils.equals(entry.getString("ie_validatest"),
            InvoiceVO.CheckStatus.NOT_OK.getValue())).map(entry -> entry.getString("invoiceno")).collect(Collectors.joining("，"));
        // When no row failed, the empty string is written, which clears any earlier message.
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("发票“%1$s”%2$s", "AbstractImportInvoiceForReimPCPlugin_23", "fi-er-formplugin"
            ), notOKInvoiceNos,  ResManager.loadKDString("查验不通过。", "AbstractImportInvoiceForReimPCPlugin_21", "fi-er-formplugin"));
        }
        Label label = (Label) view.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }
}
