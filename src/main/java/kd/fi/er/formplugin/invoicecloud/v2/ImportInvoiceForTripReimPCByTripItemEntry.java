/*
 * Handles invoice import on a trip reimbursement form one row at a time in the trip item entry
 * "entryentity". Clicks on labels and toolbar items first go through putClickKeyInCache, which
 * keeps "clickKey" in the page cache only for the match-import key and removes it for any other
 * key. beforeClick and itemClick then stop imports that have no usable selected row, and click or
 * itemClick pass the import to importInvoiceByExpenseOrTripItem. While the cached key is present,
 * getCreateExpenseOrTripItemService hands the selected row to the creation service.
 * propertyChanged recomputes offsets when an invoice number changes, and shows or hides the
 * automatic-import controls.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

import org.apache.commons.lang3.StringUtils;

/*
*@description 差旅报销，差旅单项明细表导入发票 平台
**/
public class ImportInvoiceForTripReimPCByTripItemEntry extends AbstractImportInvoiceForReimPCByItemEntry {


    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCByTripItemEntry.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the trip toolbar to the listeners set up by the base class, so its items reach
        // itemClick.
        addItemClickListeners("trip2advtoolbar");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            // The key is recorded before checkCacheClickKey is asked, so the check reflects this
            // click; a click on any other label removes the cached match key.
            putClickKeyInCache(key);
            if (checkCacheClickKey(key)) {
                // 匹配中 快速导入
                DynamicObject seletedItem = getSelectedItem();
                if (seletedItem == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                String invoiceCode = seletedItem.getString("invoiceno_entry");
                if (StringUtils.isNotBlank(invoiceCode)) {
                    getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再按规则导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_2", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

        }
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        // The index argument is not used; each call builds a new merge service over the current
        // model, with the flag set to true.
        return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel(), true);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            putClickKeyInCache(key);
            // The plain import key always goes ahead; any other label key goes ahead only when it
            // is the cached match-import key.
            if (key.equals("expenseimportinvoice") || checkCacheClickKey(key)) {
                super.importInvoiceByExpenseOrTripItem("entryentity", key);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        putClickKeyInCache(evt.getItemKey());
        if ("expenseimportinvoice".equals(evt.getItemKey()) || checkCacheClickKey(evt.getItemKey())) {
            // 匹配中 快速导入
            EntryGrid tripItemEntryGrid = this.getView().getControl("entryentity");
            // The import needs exactly one selected row: more than one gives an error
            // notification, and none (including a null selection) gives a tip; in neither case is
            // anything imported.
            int[] selectRows = tripItemEntryGrid.getSelectRows();
            if (selectRows != null && selectRows.length == 1) {
                super.importInvoiceByExpenseOrTripItem("entryentity", evt.getItemKey());
            } else if (selectRows != null && selectRows.length > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持同时选中多行差旅明细导入发票，请只选中一行差旅明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_0", "fi-er-formplugin", new Object[0]));
            } else {
                // 未选中
                this.getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_1", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 记录点击的key，非匹配导入的key则清除缓存
     */
    private void putClickKeyInCache(String key) {
        // The cache therefore holds the last click only while that click was the match-import key,
        // and getCreateExpenseOrTripItemService reads it in that state.
        if (StringUtils.equals(key, getAnotherCloseCallBackKey())) {
            this.getPageCache().put("clickKey", key);
        } else {
            this.getPageCache().remove("clickKey");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueDate = e.getChangeSet();
        // Only the first change entry is read; its row index and parent row index locate the item
        // row and its trip row.
        Object newData = valueDate[0].getNewValue();
        int currentIndex = valueDate[0].getRowIndex();
        int tripIndex = valueDate[0].getParentRowIndex();
        Boolean needSuppleInvoice = (Boolean) this.getModel().getValue("needsuppleinvoice");
        // Offsets are recalculated only while the bill does not need a supplementary invoice.
        if (StringUtils.equalsIgnoreCase(name, "invoiceno_entry") && !needSuppleInvoice) {// 发票号码变更且无需补充发票
            InvoiceOffsetUtils.setModelValue(this.getModel(), BillExpenseInfoFildKeyType.TripReimburse, currentIndex, tripIndex);

        } else if (StringUtils.equalsIgnoreCase(name, "automapinvoice")) {// 自动匹配发票;
            // Ticking automapinvoice shows the import and merge-by-item controls; unticking it
            // hides them.
            if ((Boolean) newData) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"expenseimportinvoice", "mergebyitem"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"expenseimportinvoice", "mergebyitem"});
            }
        }
    }


    @Override
    public boolean isTrip() {
        return true;
    }

    @Override
    protected boolean validateBeforeImport() {
        return true;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        CreateTripItemEntryServiceImpl service = new CreateTripItemEntryServiceImpl(invoiceContext, getModel(), this.isOrgOffset());
        // When the last click was the match-import key, the selected row is given to the service
        // so that it works on that row.
        if (checkCacheClickKey(getAnotherCloseCallBackKey())) {
            service.setCurSelectedItem(getSelectedItem());
        }
        return service;
    }

    @Override
    protected int getCurrentIndex() {
        // Bill kind "1" takes the first selected grid row, or 0 when nothing is selected; for
        // example, a selection of {3, 5} gives 3. Other kinds use the model's current row in the
        // entry.
        String billKind = (String) this.getModel().getValue("billkind");
        if (StringUtils.equals(billKind, "1")) {
            EntryGrid expenseEntryGrid = this.getView().getControl("entryentity");
            int[] selectRows = expenseEntryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                return selectRows[0];
            } else {
                return 0;
            }
        } else {
            return this.getModel().getEntryCurrentRowIndex("entryentity");// 当前选中行行号
        }
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // 通知页面更新
        this.getView().getModel().updateCache();
        this.getView().updateView("entryentity");
    }


    @Override
    protected List<InvoiceValidator> addInvoiceValidators() {
        // Returns a single validator, the trip card currency check.
        return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
    }
}
