/*
 * When a row of the apply or contract card entry on the mobile reimbursement form is clicked, the
 * linked upstream bill opens read-only in a floating mobile window. Both single and double clicks
 * go through openRequestBill. It reads the row's source bill id, asks BotpDrawServiceUtil for that
 * bill's form type, and forces a mobile "_mob" form id. It then shows the shared host form with
 * that form id and bill id passed as custom params.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.BotpDrawServiceUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 报销单移动端-关联申请单、合同单据打开
 */
public class ErReimburseOpenLinkRequestBill extends AbstractFormPlugin implements RowClickEventListener {
    @Override
    public void initialize() {
        super.initialize();
    }

    //-------------------------------------------事件start---------------------------------------------------
    @Override    // 注册点击事件监听
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both grids share this plugin as row-click listener, and openRequestBill tells them apart
        // by entry key; each is skipped when getControl yields null.
        AbstractGrid entryentity = this.getControl("writeoffapply");
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }
        AbstractGrid contractentity = this.getControl("contractentry");
        if (contractentity != null) {
            contractentity.addRowClickListener(this);
        }
    }

    // 行单击事件
    @Override
    public void entryRowClick(RowClickEvent evt) {
        openRequestBill(evt);
    }

    // 行双击事件
    public void entryRowDoubleClick(RowClickEvent evt) {
        openRequestBill(evt);
    }

    /**
     * The two branches test different entry keys, so at most one runs per click; a click on any
     * other source does nothing.
     */
    private void openRequestBill(RowClickEvent evt) {
        int index = evt.getRow();
        //关联申请-点击打开申请单
        if (evt.getSource() instanceof CardEntry && "writeoffapply".equals(((CardEntry) evt.getSource()).getEntryKey())) {
            // The apply bill id is stored as a String and must parse as a long, or Long.parseLong
            // throws NumberFormatException before any form opens.
            String sourceBillId = (String) this.getModel().getValue("sourceapplybillid", index);
            String billType = BotpDrawServiceUtil.getOpenBillType(Long.parseLong(sourceBillId), this.getView());
            // Form id rule: a blank result falls back to the mobile daily apply bill;
            // "er_tripreqbill" becomes "er_tripreqbill_mob"; a value already ending in "_mob" is
            // kept.
            if (StringUtils.isBlank(billType)) {
                billType = "er_dailyapplybill_mob";
            } else if (!billType.endsWith("_mob")) {
                billType = billType + "_mob";
            }

            Map customParam = new HashMap(16);
            customParam.put("FormId", billType);
            customParam.put("Status", BillOperationStatus.VIEW.getValue());
            customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
            customParam.put("billId", Long.parseLong(sourceBillId));
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setCustomParams(customParam);
            // The visible form is always the host form; the real bill form travels in the "FormId"
            // custom param, while the caption comes from the real form's config.
            formShowParameter.setFormId("er_dlbill_tabap_inh");
            formShowParameter.setCaption(FormMetadataCache.getFormConfig(billType).getCaption().getLocaleValue());
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(formShowParameter);
        }
        if (evt.getSource() instanceof CardEntry && "contractentry".equals(((CardEntry) evt.getSource()).getEntryKey())) {
            //获取合同ID
            Long sourceBillId = (Long) this.getModel().getValue("contractsid",index);
            //通过BOTP获取要打开的单据类型
            String billType = BotpDrawServiceUtil.getOpenBillType(sourceBillId, this.getView());
            if (StringUtils.isBlank(billType)) {
                billType = "er_contractbill_mob";
            } else if (!billType.endsWith("_mob")) {
                billType = billType + "_mob";
            }
            Map customParam = new HashMap(16);
            customParam.put("FormId", billType);
            customParam.put("Status", BillOperationStatus.VIEW.getValue());
            customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
            customParam.put("billId", sourceBillId);
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            // Only the contract branch sets an app id on the show parameter.
            formShowParameter.setAppId("1GARA29DA8+R");
            formShowParameter.setCustomParams(customParam);
            formShowParameter.setFormId("er_dlbill_tabap_inh");
            formShowParameter.setCaption(FormMetadataCache.getFormConfig(billType).getCaption().getLocaleValue());
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(formShowParameter);
        }
    }
}
