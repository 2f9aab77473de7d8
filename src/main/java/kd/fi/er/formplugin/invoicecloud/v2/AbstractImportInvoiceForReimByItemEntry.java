/*
 * Base class for reimbursement form plugins that import invoices from the invoice cloud against
 * one detail row, either in the expense entry or in a trip's detail entry. processInvoiceVO
 * assembles the services an import goes through: duplicate removal, pre-handling, VO copying,
 * amount offset, item mapping, merge, incremental handling, pre-import checks, and creation of
 * invoice and item rows. The variable pieces come from subclass hooks. Before the by-item import
 * button acts, the plugin cancels the click when the chosen row already holds an invoice number.
 * getSelectedItem and getOrSetSelectedExpenseEntryId locate that row, and give it a generated id
 * when its id is 0, so invoices can be linked to it later.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the duplicate, pre-handle, merge, create and incremental services, and the
 * index passed to the incremental service.
 */
public abstract class AbstractImportInvoiceForReimByItemEntry extends AbstractImportInvoicePlugin {
    /**
     * 按明细导入点击
     */
    protected static final String IMPORT_INVOICE_MERGEBY_ITEM = "importinvoicemergebyitem";
    protected static final String TRIP_IMPORT_MERGE = "invoice_add";

    /**
     * Every service receives the same InvoiceContext, so they share one state object while an
     * import runs. They are handed to addProcessServices in the order listed below. The
     * item-mapping service gets the full bill data through getDataEntity(true).
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {
        IDataModel model = this.getModel();
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, this.getBillType(), model.getDataEntity(true));
        IInvoiceService mergeInvoiceServiceImpl = this.getMergeInvoiceService(invoiceContext);
        IncrementalServiceI incrementServiceImpl = this.getIncrementalService(invoiceContext, this.getCurrentIndex());
        // Unlike the other services, this one is also given the current view.
        IInvoiceService afterImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getView());
        IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
        IInvoiceService createExpenseOrTripItemService = this.getCreateExpenseOrTripItemService(invoiceContext);
        this.addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, mappingExpenseOrTripItemInvoiceService, mergeInvoiceServiceImpl, incrementServiceImpl, afterImportInvoiceService, createInvoiceEntryServiceImpl, createExpenseOrTripItemService);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Base click handling runs first. The check below applies only to the button whose key
        // equals IMPORT_INVOICE_MERGEBY_ITEM.
        super.beforeClick(evt);
        Control cot = (Control)evt.getSource();
        String key = cot.getKey();
        if (StringUtils.equals(key, "importinvoicemergebyitem")) {
            this.checkInvoiceImport(evt, key);
        }

    }

    protected void checkInvoiceImport(BeforeClickEvent evt, String key) {
        // getSelectedItem may throw when the entry collection is empty, and it writes a generated
        // id into a row whose id is 0. So this check can change the model even when it lets the
        // click through. A null result (no single grid row selected) lets the click proceed.
        DynamicObject selectedItem = this.getSelectedItem();
        if (selectedItem != null) {
            String invoiceCode = selectedItem.getString("invoiceno_entry");
            if (StringUtils.isNotBlank(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再按规则导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin", new Object[0]));
                // The tip asks the user to pick or create another expense row. Cancelling the
                // event stops the import for this click.
                evt.setCancel(true);
            }

        }
    }

    /**
     * processInvoiceVO calls this with the value returned by getCurrentIndex().
     */
    public abstract IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int currentIndex);

    protected abstract int getCurrentIndex();

    /**
     * Returns the id of the single chosen detail row. A row whose id is 0 first gets a generated
     * id that is stored back into it. The result is 0 when the form has neither expenseentryentity
     * nor tripentry.
     */
    protected Long getOrSetSelectedExpenseEntryId() {
        Long curExpenseEntryId = 0L;
        EntryGrid expenseEntryGrid;
        if (this.getModel().getProperty("expenseentryentity") != null) {
            expenseEntryGrid = (EntryGrid)this.getView().getControl("expenseentryentity");
            int[] selectRows = expenseEntryGrid.getSelectRows();
            // Exactly one selected row with a non-negative index is required. A selection of {2}
            // uses row 2, while {}, {1,3} or {-1} throw a KDBizException. getSelectedItem returns
            // null for the same cases instead.
            if (selectRows == null || selectRows.length < 1 || selectRows.length > 1 || selectRows[0] < 0) {
                throw new KDBizException(ResManager.loadKDString("未选中行或选中多行，请检查。", "AbstractImportInvoiceForReimByItemEntry_0", "fi-er-formplugin", new Object[0]));
            }

            List<Integer> selectRowList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            if (expenseEntryCollection == null || expenseEntryCollection.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin", new Object[0]));
            }

            // New rows have id 0. An id from genLongId on the bill's entity type is written into
            // the row, so later calls and services see the same id.
            curExpenseEntryId = expenseEntryCollection.get(selectRowList.get(0)).getLong("id");
            if (curExpenseEntryId == 0L) {
                curExpenseEntryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                expenseEntryCollection.get(selectRows[0]).set("id", curExpenseEntryId);
            }
        } else if (this.getModel().getProperty("tripentry") != null) {
            EntryGrid tripExpenseEntry;
            // With billkind "1", the selection comes from the entryentity grid. Any other value
            // uses the model's current rows through getSelectedItem.
            String billKind = (String)this.getModel().getValue("billkind");
            DynamicObject selectedItem;
            if (StringUtils.equals(billKind, "1")) {
                tripExpenseEntry = (EntryGrid)this.getView().getControl("entryentity");
                int[] selectRows = tripExpenseEntry.getSelectRows();
                if (selectRows == null || selectRows.length < 1 || selectRows.length > 1 || selectRows[0] < 0) {
                    throw new KDBizException(ResManager.loadKDString("未选中行或选中多行，请检查。", "AbstractImportInvoiceForReimByItemEntry_0", "fi-er-formplugin", new Object[0]));
                }

                List<Integer> selectRowList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
                // Detail rows are always read from tripentry row 0, whatever trip row is current.
                DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                if (expenseEntryCollection == null || expenseEntryCollection.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin", new Object[0]));
                }

                curExpenseEntryId = expenseEntryCollection.get(selectRowList.get(0)).getLong("id");
                if (curExpenseEntryId == 0L) {
                    curExpenseEntryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                    expenseEntryCollection.get(selectRows[0]).set("id", curExpenseEntryId);
                }
            } else {
                selectedItem = this.getSelectedItem();
                if (selectedItem != null) {
                    // The primary key is tried first and the id field second. If selectedItem is
                    // null, the result stays 0.
                    curExpenseEntryId = (Long)selectedItem.getPkValue();
                    if (curExpenseEntryId == null) {
                        curExpenseEntryId = selectedItem.getLong("id");
                    }

                    if (curExpenseEntryId == null) {
                        return 0L;
                    }
                }
            }
        }

        // A result of 0 means no row was resolved.
        return curExpenseEntryId;
    }

    /**
     * Same row lookup as getOrSetSelectedExpenseEntryId, but it returns the row object. It gives
     * null instead of throwing when the grid selection is not exactly one row, and still throws
     * when the entry collection is empty.
     */
    protected DynamicObject getSelectedItem() {
        EntryGrid expenseEntryGrid;
        if (this.getModel().getProperty("expenseentryentity") != null) {
            expenseEntryGrid = (EntryGrid)this.getView().getControl("expenseentryentity");
            int[] selectRows = expenseEntryGrid.getSelectRows();
            if (selectRows != null && selectRows.length == 1 && selectRows[0] >= 0) {
                int rowIndex = selectRows[0];
                DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                if (expenseEntryCollection != null && !expenseEntryCollection.isEmpty()) {
                    DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
                    // Reading the selection assigns a generated id on first access, so a new row
                    // has a stable id before any invoice is linked.
                    if (dynamicObject.getLong("id") == 0L) {
                        Long entryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                        dynamicObject.set("id", entryId);
                    }

                    return dynamicObject;
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin", new Object[0]));
                }
            } else {
                return null;
            }
        } else if (this.getModel().getProperty("tripentry") != null) {
            String billKind = (String)this.getModel().getValue("billkind");
            if (StringUtils.equals(billKind, "1")) {
                expenseEntryGrid = (EntryGrid)this.getView().getControl("entryentity");
                int[] selectRows = expenseEntryGrid.getSelectRows();
                if (selectRows != null && selectRows.length == 1 && selectRows[0] >= 0) {
                    int rowIndex = selectRows[0];
                    // As in getOrSetSelectedExpenseEntryId, the rows come from the first tripentry
                    // row only.
                    DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                    if (expenseEntryCollection != null && !expenseEntryCollection.isEmpty()) {
                        DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
                        if (dynamicObject.getLong("id") == 0L) {
                            Long entryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                            dynamicObject.set("id", entryId);
                        }

                        return dynamicObject;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin", new Object[0]));
                    }
                } else {
                    return null;
                }
            } else {
                // Outside billkind "1" there is no grid selection check. The row is picked from
                // the model's current row indexes of tripentry and of its entryentity.
                int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                int tripItemRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dynamicObject = this.getModel().getEntryEntity("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity").get(tripItemRowIndex);
                if (dynamicObject.getLong("id") == 0L) {
                    Long entryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                    dynamicObject.set("id", entryId);
                }

                return dynamicObject;
            }
        } else {
            // Forms without either entry get null, which checkInvoiceImport treats as nothing to
            // check.
            return null;
        }
    }
}
