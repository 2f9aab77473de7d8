/*
 * Runs the manual invoice relating on a mobile trip reimbursement bill whose trips ("tripentry")
 * each hold detail rows ("entryentity"). Before relating, it checks that trips and details exist
 * and generates missing ids at both row levels. The relating happens in the
 * "er_trip_invo_relate_exp" form. When that form closes, the returned detail ids and invoice ids
 * are applied through RelateExpenseOrTripItemAndInvoiceUtil as a trip reimbursement bill, and the
 * trip entry is redrawn.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceNonautoMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

/**
 * 差旅报销单移动端导入发票，手动关联行程明细与发票
 */
public class ImportInvoiceForTripReimbursebillMobWithoutExpenseItem extends AbstractImportInvoiceNonautoMobPlugin {

    private final static Log log = LogFactory.getLog(ImportInvoiceForTripReimbursebillMobWithoutExpenseItem.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Tells the base class that invoices map to trip items on this bill.
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        // Reacts only to the relate form's close, and ignores a null or empty result.
        if (getRelateFormId().equals(actionId)) {
            Map<String, List<Long>> map = (Map<String, List<Long>>) closedCallBackEvent.getReturnData();
            if (map == null || map.size() == 0) {
                return;
            }
            // 明细行关联
            List<Long> selectedTripItemIds = map.get("entryentity");
            List<Long> selectedInvoiceIds = map.get("invoiceentry");

            // 将关联后的明细信息（金额等）、发票信息写回明细和发票行
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(this.getView(), BillOfInvoice.TripReimburseBill, selectedTripItemIds, selectedInvoiceIds);
            // The mapping changes rows nested under the trips, so the whole trip entry is redrawn.
            this.getView().updateView("tripentry");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    protected BillOfInvoice getBillOfInvoice() {
        return null;
    }

    // 差旅发票关联不需要实现.
    @Override
    protected boolean check(InvoiceContext invoiceContext) {
        return false;
    }

    // 关联时检查行程及差旅明细是否存在
    @Override
    protected String checkEntryExistBeforeRelate() {
        // The two messages are exclusive. No trips gives the first message; trips that all have
        // empty detail lists give the second. For example, two trips with no details each return
        // the detail message.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (collection.size() == 0) {
            return ResManager.loadKDString("请先添加行程信息。", "ErNoAutoMapTripMobPlugin_0", "fi-er-formplugin", new Object[]{});
        }
        if (!collection.stream().anyMatch(m -> {
            return m.getDynamicObjectCollection("entryentity").size() > 0;
        })) {
            return ResManager.loadKDString("请先添加差旅明细。", "ErNoAutoMapTripMobPlugin_1", "fi-er-formplugin", new Object[]{});
        }

        return "";
    }

    @Override
    protected void setBillEntryid() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        //生成ID
        String entity = this.getView().getEntityId() + ".tripentry";
        String entryentity = entity + ".entryentity";
        collection.forEach(m -> {
            Long entryId = (Long) m.getPkValue();
            // A null or zero primary key marks a row without an id. Rows that already have an id
            // keep it, so repeated calls do not change ids.
            if (entryId == null || Objects.equals(entryId, 0L)) {
                entryId = ORM.create().genLongId(entity);
                m.set("id", entryId);
            }
            m.getDynamicObjectCollection("entryentity").forEach(n -> {
                Long subEntryId = (Long) n.getPkValue();
                // Detail rows under every trip get the same treatment, including trips that
                // already had an id.
                if (subEntryId == null || Objects.equals(subEntryId, 0L)) {
                    subEntryId = ORM.create().genLongId(entryentity);
                    n.set("id", subEntryId);
                }
            });
        });
    }


    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        InvoicePluginUtils.updateInvoiceLabel(this.getView());
    }

    @Override
    protected String getRelateFormId() {
        // This id is also the action id that closedCallBack compares against.
        return "er_trip_invo_relate_exp";
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
    }
}
