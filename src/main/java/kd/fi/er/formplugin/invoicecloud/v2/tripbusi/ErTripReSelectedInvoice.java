/*
 * Lets the user pick again which of the trip bill's invoice rows belong together, and returns that
 * choice to the form that opened this one. When the form is created, it copies the currency and
 * every invoice row not marked "3" from the form two levels up into its own "invoiceentry". Each
 * copied row keeps the source row's id. That shared id is what lets the incoming
 * "selectedInvoiceIds" preselect rows in afterBindData and lets click send ids back that mean
 * something in the trip bill. On "btn_ok", beforeClick first checks the selection, and click only
 * runs when that check does not cancel.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

public class ErTripReSelectedInvoice extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ErTripReSelectedInvoice.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok","btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opening form is the parent view and the trip bill is its parent, so the invoice
        // source is reached two levels up; opening this form from anywhere else breaks this chain.
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IFormView tripBillView = parentView.getParentView();
        IDataModel model = view.getModel();
        IDataModel tripBillModel = tripBillView.getModel();
        DynamicObjectCollection invoiceEntry = tripBillModel.getEntryEntity("invoiceentry");

        model.setValue("currency",tripBillModel.getValue("currency"));
        invoiceEntry.forEach(invoiceInfo -> {
            String invoicefrom = invoiceInfo.getString("invoicefrom");
            // Rows whose invoicefrom is "3" are never offered, so they can neither be preselected
            // nor returned.
            if (!StringUtils.equals(invoicefrom,"3")){
                int index = model.createNewEntryRow("invoiceentry");
                this.initInvoiceInfo(index, invoiceInfo);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        //反选已选中的发票
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String selectedInvoiceIds = (String)customParams.get("selectedInvoiceIds");
        DynamicObjectCollection invoiceEntryNew = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        int size = invoiceEntryNew.size();
        List<Integer> selectedIndex = Lists.newArrayListWithExpectedSize(size);

        for(int i = 0; i < size; ++i) {
            DynamicObject invoiceItem = invoiceEntryNew.get(i);
            // The match tests whether the id text appears anywhere inside the comma-joined string,
            // not against whole tokens. For example, ",101,205" matches a row whose pk is 205, and
            // it also matches pk 20 or 1.
            if (selectedInvoiceIds != null && !StringUtils.isBlank(selectedInvoiceIds) && StringUtils.contains(selectedInvoiceIds, String.valueOf(invoiceItem.getPkValue()))) {
                selectedIndex.add(i);
            }
        }

        EntryGrid invoiceHeadGrid = (EntryGrid)this.getView().getControl("invoiceentry");
        int[] invoiceRows = selectedIndex.stream().mapToInt(Integer::intValue).toArray();
        invoiceHeadGrid.selectRows(invoiceRows, -1);
    }

    private void initInvoiceInfo(int index, DynamicObject invoceInfo) {
        IDataModel model = this.getModel();
        model.setValue("invoicetype", invoceInfo.get("invoicetype"), index);
        model.setValue("invoicecode", invoceInfo.get("invoicecode"), index);
        model.setValue("invoiceno", invoceInfo.get("invoiceno"), index);
        model.setValue("invoicedate", invoceInfo.get("invoicedate"), index);
        model.setValue("totalamount", invoceInfo.get("totalamount"), index);
        model.setValue("mapexpenseinfo", invoceInfo.get("mapexpenseinfo"), index);
        // After the setValue calls, the row at index exists in the data entity. Overwriting its id
        // with the source id makes the local pk equal to the trip bill's invoice entry id, and
        // afterBindData and click both depend on that.
        DynamicObject invoiceItem = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").get(index);
        invoiceItem.set("id", invoceInfo.get("id"));
        log.info(String.format("Show invoiceno : %s , invoiceID : %s", invoceInfo.get("invoiceno"), invoceInfo.get("id")));
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "btn_ok")) {
            EntryGrid invoiceEntry = (EntryGrid)this.getControl("invoiceentry");
            int[] selected = invoiceEntry.getSelectRows();
            // An empty selection cancels the click, so click never runs with zero rows and never
            // returns an empty id string from here.
            if (selected.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票信息，再关联费用。", "ErTripReSelectedInvoice_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection invoiceDobjEntry = this.getModel().getEntryEntity("invoiceentry");
            // Every other selected row is compared with the first row's invoice type, ignoring
            // case. One mismatch cancels the whole confirmation.
            String invoiceType = invoiceDobjEntry.get(selected[0]).getString("invoicetype");

            for(int i = 1; i < selected.length; ++i) {
                String invoiceTypeCompare = invoiceDobjEntry.get(selected[i]).getString("invoicetype");
                if (!StringUtils.equalsIgnoreCase(invoiceTypeCompare, invoiceType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请重新选择同一类型的发票，再关联费用。", "ErTripReSelectedInvoice_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals("btn_ok", key)) {
            Map<String, Object> returnParam = new HashMap();
            EntryGrid invoiceEntry = (EntryGrid)this.getControl("invoiceentry");
            int[] selected = invoiceEntry.getSelectRows();
            DynamicObjectCollection invoiceItemEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            StringBuilder selectedInvoiceIds = new StringBuilder();
            StringBuilder showSelectedInvoice = new StringBuilder();

            // The id string gets a leading comma on every entry, so rows with pks 101 and 205 give
            // ",101,205". The display text separates its entries with ", " only between entries,
            // giving for example "<key of type>123, <key of type>456".
            for(int i = 0; i < selected.length; ++i) {
                DynamicObject invoiceItem = invoiceItemEntrys.get(selected[i]);
                String invoiceType = InvoiceTypeEnum.getByValue(invoiceItem.getString("invoicetype")).getKey() ;
                String invoiceNo = invoiceItem.getString("invoiceno");
                String inoiceInfo = invoiceType + invoiceNo;
                selectedInvoiceIds.append(",").append(invoiceItem.getPkValue());
                showSelectedInvoice.append(inoiceInfo);
                if (i != selected.length - 1) {
                    showSelectedInvoice.append(", ");
                }
            }

            // These two keys are the ones ExpitemRelInvoiceEdit.closedCallBack reads back. It
            // ignores the result when the display text is blank.
            returnParam.put("showselectedinvoice", showSelectedInvoice.toString());
            returnParam.put("selectedInvoiceIds", selectedInvoiceIds.toString());
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }
    }

}
