/*
 * Adds actions to the er_invoiceasynclog list. itemClick sends the toolbar key handupdate to
 * handUpdate, which passes the selected log ids to AsyncLogUtil.updateAsyncLog and reports its
 * success and failure counts. It sends the key operconfig to operconfig, which opens the
 * er_operation list in a main tab. A click on the billno hyperlink looks up the business bill
 * recorded on that log row and, after checking the bill still exists, opens it read-only.
 */
package kd.fi.er.formplugin.invoicecloud;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.asynclog.AsyncLogUtil;

/**
 * 表 er_invoiceasynclog 的单据列表显示页面插件
 */
public class InvoiceAsyncLogListPlugin extends AbstractListPlugin {

    /**
     * 按钮插件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys are compared ignoring case, and the two checks are separate ifs, so each key runs
        // only its own handler.
        String itemKey = evt.getItemKey();
        if ("handupdate".equalsIgnoreCase(itemKey)) {
            handUpdate(evt);
        }
        if ("operconfig".equalsIgnoreCase(itemKey)) {
            operconfig(evt);
        }
    }

    /**
     * 发票操作配置
     */
    private void operconfig(ItemClickEvent evt) {
        // Opens er_operation through the generic bos_list form as a plain list, not a lookup, with
        // no preset filter, in a new tab of the main page's _submaintab_ container.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("er_operation");
        listShowParameter.setFormId("bos_list");
        listShowParameter.setLookUp(false);
        listShowParameter.setListFilterParameter(null);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        listShowParameter.setShowTitle(true);
        getView().showForm(listShowParameter);
    }

    /**
     * 手动同步入账发票状态
     */
    private void handUpdate(ItemClickEvent evt) {
        AbstractListView view = (AbstractListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // With nothing selected, only a tip is shown and no update is attempted.
        if (selectedRows.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择一行数据。", "InvoiceAsyncLogListPlugin_0", "fi-er-formplugin", new Object[0]));
        } else {
            // Primary keys are cast to Long and collected into a set, so the ids sent to the
            // update are distinct.
            Set<Long> logIds = selectedRows.stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toSet());
            // A null result means none of the given logs qualified for an update. Otherwise index
            // 0 holds the success count and index 1 the failure count; for example, {3, 1} reports
            // 3 succeeded and 1 failed.
            int[] updateAsyncLog = AsyncLogUtil.updateAsyncLog(logIds);
            if (updateAsyncLog == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("选择的数据中不存在符合条件的数据，请重新选择。", "InvoiceAsyncLogListPlugin_1", "fi-er-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showSuccessNotification(
                                String.format(ResManager.loadKDString("已对符合条件的数据进行发票状态更新，成功%1$s条，失败%2$s条。", "InvoiceAsyncLogListPlugin_2", "fi-er-formplugin",
                                        new Object[0]), updateAsyncLog[0], updateAsyncLog[1]));
                view.refresh();//刷新列表以显示更新后的状态
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Other hyperlink fields fall through to the list's default handling.
        if ("billno".equalsIgnoreCase(fieldName)) {
            IListView listView = (IListView) this.getView();
            Object stdId = listView.getFocusRowPkId();
            // Reads, from the focused log row, the bill's form number (bizobj aliased as
            // billmetadatanumber) and the bill's id.
            DynamicObject logObj = QueryServiceHelper.queryOne("er_invoiceasynclog", "bizobj billmetadatanumber, billid",
                    new QFilter("id", "=", stdId).toArray());
            String billmetadatanumber = logObj.getString("billmetadatanumber");
            Object billId = logObj.get("billid");
            // Checks that the bill still exists in its own form's data, so a deleted bill gives a
            // tip instead of an open attempt.
            boolean exists = QueryServiceHelper.exists(billmetadatanumber, billId);
            if (!exists) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("该单据在系统中不存在，可能已被删除。", "InvoiceAsyncLogListPlugin_3", "fi-er-formplugin",
                                new Object[0]));
            } else {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(billmetadatanumber);
                parameter.setPkId(billId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                // VIEW status opens the bill read-only.
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
            // Cancelling after either branch stops the list's own hyperlink handling from also
            // running for billno.
            args.setCancel(true);
        }
    }
}
