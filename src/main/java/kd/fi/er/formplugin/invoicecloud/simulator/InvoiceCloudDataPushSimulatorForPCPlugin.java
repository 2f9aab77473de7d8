/*
 * Drives a test form that lets a user pick a prepared invoice sample and return it to the calling
 * page as invoice-cloud data. On creation it fills the invoiceinfo grid with a manual-entry row
 * plus one row for each stored er_invoicedata_pre record. Clicking a row copies that record's JSON
 * into the invoicedata fields, and the OK button parses or wraps that text, passes it to the
 * parent view and closes.
 */
package kd.fi.er.formplugin.invoicecloud.simulator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudDataPushSimulatorForPCPlugin extends AbstractFormPlugin implements RowClickEventListener {


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        AbstractGrid expenseEntryGrid = (AbstractGrid) this.getView().getControl("invoiceinfo");
        // Registering this plugin as the row-click listener on invoiceinfo is what routes row
        // selections to entryRowClick.
        expenseEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Row 0 gets the manual-entry label and no invoicetypeid, so selecting it later yields
        // empty invoice data.
        this.getModel().setValue("invoicetype", ResManager.loadKDString("手工录入", "InvoiceCloudDataPushSimulatorForPCPlugin_0", "fi-er-formplugin"), 0);
        // The 1=1 filter matches every record, so all prepared samples are loaded.
        DynamicObjectCollection invoiceDatas = QueryServiceHelper.query("er_invoicedata_pre", "id,number,name", new QFilter[]{QFilter.of("1=1")});
        if (invoiceDatas.size() == 0) {
            return;
        }
        List<DynamicObject> invoiceDataLst = new ArrayList<DynamicObject>(invoiceDatas);
        // Numbers compare as strings, so "10" sorts before "9".
        invoiceDataLst.sort((v1,v2)->v1.getString("number").compareTo(v2.getString("number")));
        // The sorted records get new rows after the manual row, and indexs holds their positions,
        // so each record's name and id go into its own new row.
        int[] indexs = this.getModel().batchCreateNewEntryRow("invoiceinfo", invoiceDataLst.size());
        int i = 0;
        for (DynamicObject invoiceData : invoiceDataLst) {
            String invoicetype = invoiceData.getString("name");
            Long invoicetypeid = invoiceData.getLong("id");
            this.getModel().setValue("invoicetype", invoicetype, indexs[i]);
            // i is advanced only on this second call, so the name and the id land in the same row.
            this.getModel().setValue("invoicetypeid", invoicetypeid, indexs[i++]);
        }


    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        int row = evt.getRow();
        switch (key) {
            case "invoiceinfo":
                // -1 means the click hit no data row, so nothing is loaded.
                if (row == -1) {
                    return;
                }
                DynamicObject invoiceinfo = this.getModel().getEntryRowEntity("invoiceinfo", evt.getRow());
                Long invoiceDataId = invoiceinfo.getLong("invoicetypeid");
                String invoiceJson = "";
                // A zero or null id, as on the manual row, leaves invoiceJson empty and clears
                // both fields below.
                if (invoiceDataId != null && invoiceDataId != 0) {
                    DynamicObject invoicedata = BusinessDataServiceHelper.loadSingle((Object) invoiceinfo.getLong("invoicetypeid"), "er_invoicedata_pre");
                    invoiceJson = invoicedata.getString("invoicejson_tag");
                }

                // Both fields receive the same text, but clickOk reads only invoicedata_tag.
                this.getModel().setValue("invoicedata_tag", invoiceJson);
                this.getModel().setValue("invoicedata", invoiceJson);
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                clickOk();
                break;
        }
    }

    private void clickOk() {
        String invoiceData = (String) getModel().getValue("invoicedata_tag");
        if (StringUtils.isEmpty(invoiceData)) {
            this.getView().showErrorNotification("Please check invoice raw data.");
            return;
        }

        JSONObject returnJsonObject;
        // With the Xh invoice cloud enabled, the text must already be a JSON object and is passed
        // on as parsed; text that is not valid JSON makes the parse throw.
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            returnJsonObject = JSONObject.parseObject(invoiceData);
        } else { // 标准报文
            // Otherwise the raw text is wrapped as {"state":"0","msg":<text>}, and the text stays
            // a string value rather than being parsed.
            Map<String, String> returnMap = new HashMap<>();
            returnMap.put("state", "0");
            returnMap.put("msg", invoiceData);
            returnJsonObject = JSONObject.parseObject(JSON.toJSONString(returnMap));
        }

        // The result goes to the parent before the view closes.
        this.getView().returnDataToParent(returnJsonObject);
        this.getView().close();
    }
}
