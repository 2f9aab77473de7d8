/*
 * Drives the list of trip field-mapping records. The server column filter and the server lookup
 * offer only enabled records, and the list narrows to one server when the opening form passes a
 * "server" parameter. The exportsql toolbar operation is intercepted here. It rejects selections
 * over 100 rows; otherwise it reloads the selected records and hands their ids to KsqlHelper to
 * export SQL.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.utils.KsqlHelper;

import org.apache.commons.lang3.StringUtils;

public class FieldmappingList extends AbstractListPlugin {
    private final static String EXPORT_SQL="exportsql";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks from "toolbarap" must be registered here so that toolbar operations
        // such as exportsql reach this plugin.
        this.addItemClickListeners("toolbarap");
    }

	/**
     * 过滤条款设置值
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "server.name":
                QFilter qFilter = new QFilter("enable","=",true);
                // Clearing first replaces any filters already on the event, so the server name
                // column filter offers enabled servers only, not enabled ones on top of other
                // conditions.
                args.getQFilters().clear();
                args.getQFilters().add(qFilter);
                break;
            default:break;
        }
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "server.name":
            case "server.id":
                // This parameter is set before the superclass runs, so the lookup the superclass
                // prepares already carries it.
                args.getCustomParams().put("callFromRefBillEdit","true");
                break;
            default:break;
        }
        super.filterContainerBeforeF7Select(args);

        switch (fieldName){
            case "server.name":
            case "server.id":
                // This runs after the superclass call, so any filters the superclass added are
                // dropped and only "enable = true" remains.
                args.getQfilters().clear();
                args.getQfilters().add(new QFilter("enable","=",true));
                break;
            default:break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView view = this.getView();
        FormShowParameter showParameter =view.getFormShowParameter();
        String server = (String) showParameter.getCustomParam("server");
        // Without a non-blank "server" parameter no custom filter is set and the list keeps its
        // default rows.
        if (null != server && StringUtils.isNotBlank(server)){
            List<QFilter> customQFilters =new ArrayList<>();
            customQFilters.add(new QFilter("server","=",server));
            e.setCustomQFilters(customQFilters);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (EXPORT_SQL.equals(operate.getOperateKey())){
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // The limit is inclusive: 100 selected rows export, but 101 show the tip and cancel
            // the operation, so nothing is exported.
            if (selectedRows.size()>100){
                this.getView().showTipNotification(ResManager.loadKDString("导出数量不能超过100条，请重新选择。", "FieldmappingList_2", ""));
                args.setCancel(true);
            }else {
                // Only id and number are loaded. Selected keys with no matching record are simply
                // absent from the result, so they drop out of the export.
                DynamicObject[] load = BusinessDataServiceHelper.load("er_trip_fieldmapping", "id,number", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                // A null result returns without exporting and without cancelling the operation.
                if(null == load){
                    return;
                }
                List<String> ids = new ArrayList<>(selectedRows.size());
                for (DynamicObject dynamicObject : load) {
                    ids.add(dynamicObject.getString("id"));
                }
                // Ids are passed as strings taken from the reloaded records, not the raw selected
                // keys.
                KsqlHelper.exportSQLByEntity("er_trip_fieldmapping", ids, this.getView());
            }
        }
    }
}
