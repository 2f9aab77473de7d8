/*
 * Drives one-by-one invoice import on PC expense bills. A click on the close-callback key either
 * runs a simulated import through executeProcess or opens the invoice cloud import page. The page
 * opens only after the cost company, its cloud config and the firm name are checked.
 * processInvoiceVO assembles the chain of services applied to the imported invoice VOs, with
 * several steps supplied by overridable getters. loadAfterProcessUpdateData then refreshes
 * linkage. No invoice list is shown in this mode.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesOne4OneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 报销单逐张导入发票pc端插件</br>
 *
 * @see AbstractImportInvoicePlugin
 */
public abstract class AbstractImportInvoiceForReimOne4One extends AbstractImportInvoicePlugin {

    private static final Log log = LogFactory.getLog(
        AbstractImportInvoiceForReimOne4One.class);

    /**
     * 逐张导入不展示发票列表
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
    }

    /**
     * Builds twelve services over the same InvoiceContext and hands them to addProcessServices in
     * the order listed. That order runs from pre-import checks and duplicate removal, through
     * VO-to-entry copying, offsetting, item mapping and the one-for-one merge, to invoice entry
     * and expense or trip item creation. Steps built with new here are fixed; the others come from
     * get methods that a subclass can override.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // 开始: 导入发票执行过程service
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // 发票VO转换为发票分录BO
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        // 冲销操作
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        // 映射费用类型
        IInvoiceService mappingExpenseOrTripItemInvoiceService = getMappingItemImpl(invoiceContext);
        // 合并发票
        IInvoiceService mergeInvoiceServiceImpl = new MergeInvoicesOne4OneServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
        // 创建费用明细前处理
        IInvoiceService BeforeCreateItemServiceImpl = getBeforeCreateItemServiceImpl(invoiceContext);
        // 发票正式导入前处理
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getView());
        // 导入发票
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // 创建费用明细
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);
        // 费用明细创建后处理
        IInvoiceService afterCreateExpenseOrTripItemService = getAfterCreateExpenseOrTripItemService(invoiceContext);
        // 结束: 导入发票执行过程service
        addProcessServices(beforeImportServiceImpl,
            removeDuplicateInvoiceService,
            addInvoiceItemService,
            copyInvoiceVOToInvoiceEntryBOService,
            offsetAmountInvoiceService,
            mappingExpenseOrTripItemInvoiceService,
            mergeInvoiceServiceImpl,
            BeforeCreateItemServiceImpl,
            beforeImportInvoiceService,
            createInvoiceEntryServiceImpl,
            createExpenseOrTripItemService,
            afterCreateExpenseOrTripItemService);
    }

    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(
        InvoiceContext invoiceContext) {
        // The default duplicate remover is bound to this view's data model.
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = getCostCompanyDO();

        // A missing cost company yields an empty tax number instead of an error; otherwise the
        // number is looked up by the company's primary key, cast to Long.
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }

        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
    }

    /**
     * 点击导入发票: 开发环境下模拟导入, 否则打开发票选择页面
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Only the item whose key equals getCloseCallBackKey is handled. The simulated query runs
        // when isDev is true and the PC simulator flag is off. Parse or process errors are logged
        // and shown to the user as an error notification.
        if (StringUtils.equalsIgnoreCase(itemKey, this.getCloseCallBackKey())) {
            if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                // 模拟查询发票
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    this.executeProcess(invoiceVOs);
                } catch (Exception e) {
                    log.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                }
            } else {
                showSelectedInvoicePage();
            }
        }
    }

    /**
     * Three checks guard the page, and each shows a tip and stops on failure: a cost company is
     * set, it has an invoice cloud config, and that config has a non-blank firm name.
     */
    protected void showSelectedInvoicePage() {
        DynamicObject costCompany = getCostCompanyDO();
        if (costCompany == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写费用承担公司。",
                "AbstractImportInvoiceForReimOne4One_0", "fi-er-formplugin"));
            return;
        }
        // A null config means the organization has not enabled the invoice cloud.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costCompany.getPkValue());

        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。",
                    "AbstractImportInvoiceForReimOne4One_1", "fi-er-formplugin"));
            return;
        }
        String firmName = config.getFirmname();
        if (StringUtils.isBlank(firmName)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
                    "AbstractImportInvoiceForReimOne4One_2", "fi-er-formplugin"));
            return;
        }

        // The request carries the bill number cached in the cloud, the tax number, the cost
        // company id and the form's entity id.
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();

        importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(getModel().getDataEntity()));

        importRequestParam.setTaxRegNum(getTaxRegNum());

        importRequestParam.setInvoiceCompanyId((Long) getCostCompanyDO().getPkValue());
        importRequestParam.setEntityName(this.getView().getEntityId());

        // The alternate close-callback key is used when checkCacheClickKey accepts it; otherwise
        // the standard key is used.
        String callBackKey = this.getAnotherCloseCallBackKey();

        if (!checkCacheClickKey(callBackKey)) {
            callBackKey = this.getCloseCallBackKey();
        }

        ShowInvoiceCloudPageUtil.showImportInvoicePageInPC(this, this.getModel(),
                new CloseCallBack(this, callBackKey), importRequestParam);
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // Runs the parent update first, then refreshes linkage on the extended view.
        super.loadAfterProcessUpdateData(context);
        // 导入发票后刷新联动
        InvoiceProcessUtil.refreshLinkage(this.getExtView());
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Every bill type except TripItem uses the expense date; TripItem returns false.
        if (this.getBillType() != MappingItemWithOrgInvoiceServiceImp.BillType.TripItem) {
            return true;
        }

        return false;
    }

}
