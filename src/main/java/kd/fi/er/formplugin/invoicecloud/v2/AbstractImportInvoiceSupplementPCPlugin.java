/*
 * Supplies the PC form side of a supplementary invoice import. It finds which expense rows the
 * user selected and builds the chain of invoice services that turn incoming invoice VOs into
 * invoice entries. It also widens the set of serial numbers treated as already on the page. The
 * service chain is built per InvoiceContext and registered through addProcessServices. The row
 * lookup depends on which entry property the bound model has, and it throws a business exception
 * when a matching grid has no selection.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceSupplementPCPlugin extends AbstractImportInvoiceNonautoPlugin
        implements InvoicePcClientInterface {
    protected static final Log logger = LogFactory.getLog(AbstractImportInvoicePlugin.class);

    @Override
    protected List<DynamicObject> getSelectedItems() {
        // Stays empty and is returned as is when the model has neither an expenseentryentity nor a
        // tripentry property, or when a trip form's billkind is not "1".
        List<DynamicObject> selectItems = new ArrayList<>();
        if(getModel().getProperty("expenseentryentity")!=null) {
            //获取行选择的子弹行
            EntryGrid expenseEntryGrid = (EntryGrid)getView().getControl("expenseentryentity");
            // Selected grid indices index straight into the entry collection, so grid row 2 maps
            // to expenseEntryCollection.get(2).
            int[] selectRows = expenseEntryGrid.getSelectRows();
            if(selectRows == null || selectRows.length < 1)
                throw new KDBizException(ResManager.loadKDString("未选中行，请检查。", "AbstractImportInvoiceSupplementPCPlugin_0", "fi-er-formplugin", new Object[0]));

            DynamicObjectCollection expenseEntryCollection = this.getModel().getEntryEntity("expenseentryentity");
            if (expenseEntryCollection==null || expenseEntryCollection.isEmpty())
                throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceSupplementPCPlugin_1", "fi-er-formplugin", new Object[0]));
            for(int rowIndex : selectRows){
                DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
                selectItems.add(dynamicObject);
            }
        }else if (getModel().getProperty("tripentry")!=null) {
            // Trip forms take rows only when billkind equals "1", reading the entryentity grid and
            // collection with the same checks as the expense branch.
            String billKind =(String)getModel().getValue("billkind");
            if(StringUtils.equals(billKind,"1")) {
                //获取行选择的子弹行
                EntryGrid tripExpenseEntry = (EntryGrid) getView().getControl("entryentity");
                int[] selectRows = tripExpenseEntry.getSelectRows();
                if (selectRows == null || selectRows.length < 1)
                    throw new KDBizException(ResManager.loadKDString("未选中行，请检查。", "AbstractImportInvoiceSupplementPCPlugin_0", "fi-er-formplugin", new Object[0]));

                DynamicObjectCollection expenseEntryCollection = this.getModel().getEntryEntity("entryentity");
                if (expenseEntryCollection == null || expenseEntryCollection.isEmpty())
                    throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceSupplementPCPlugin_1", "fi-er-formplugin", new Object[0]));
                for (int rowIndex : selectRows) {
                    DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
                    selectItems.add(dynamicObject);
                }
            }
        }
        return selectItems;
    }

    /**
     * 添加service
     *
     * @param invoiceContext 发票VO上下文
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // All services below are built on the same invoiceContext, which is the state they share
        // as the chain runs.
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        //发票VO转BO，用于保存发票数据
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);

        //冲抵金额归属发票处理
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);

        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());

        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);

        // Services are handed over in this order: duplicate removal, pre-handling, VO to BO copy,
        // offset amounts, the pre-import service, then entry creation.
        addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService
                , copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, beforeImportInvoiceService
                , createInvoiceEntryServiceImpl);
    }

    /**
     * Left empty, so this plugin runs no update step after the service chain finishes.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
    }
    /**
     * 获取当前页的发票识别号列表
     *
     * @return Set<String> 累积的发票识别号
     */
    @Override
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        // The parent's set is extended in place and returned, and a null set from the parent is
        // returned unchanged.
        Set<String> invoiceInfo = super.getCurrentPageInvoiceSerialNos();
        DynamicObjectCollection invoiceexpentry = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
        if (invoiceexpentry != null && invoiceexpentry.size() > 0 && invoiceInfo != null) {
            // 在当前页面中发票日志中标记为已解绑的数据。
            Set<String> bindSerialNos = invoiceexpentry.stream().filter(v -> {
                return v.containsProperty("invoiceexpserialno")
                        && v.containsProperty("invoiceexpisunbind")
                        && v.getBoolean("invoiceexpisunbind")
                        && !StringUtils.isBlank(v.getString("invoiceexpserialno"));
            }).map(v -> v.getString("invoiceexpserialno")).collect(Collectors.toSet());
            if (bindSerialNos != null && !bindSerialNos.isEmpty()) {
                invoiceInfo.addAll(bindSerialNos);
            }
        }
        return invoiceInfo;
    }
}
