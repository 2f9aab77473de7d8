/*
 * Backs a mobile child page that edits one expense item of a daily reimbursement and imports
 * invoices for it. The page supplies the import services. These are the daily-reimbursement
 * pre-import check, entry creation (given this model, the parent page's model and the selected
 * item) and the incremental merge. When the mobile invoice cloud returns, closedCallBack parses
 * the payload and applies invoices to the parent model. It then saves attachments and always runs
 * the delete-page rule. Clicking an invoice number in the expense grid collects that row's invoice
 * serial numbers and opens the invoice list in a mini-program. The company, cost company and
 * serial-number lookups fall back to, or merge with, the parent page.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryForMobServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

public class ImportInvoiceForDailyReimMobInOneExpenseItem extends AbstractImportInvoiceForReimMobByItemEntry implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobInOneExpenseItem.class);

    @Override
    public void afterBindData(EventObject e) {
        // The checkback is registered only after the parent has bound its data, so it is in place
        // on every load of this page.
        super.afterBindData(e);
        //注册 中间页面 发起人返回小程序 页面的回调
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The daily-reimbursement pre-import service works on this child page's model, not the
        // parent's.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        //单据数据模型
        IDataModel model = this.getModel();
        //查看上一张页面
        IFormView pView = this.getView().getParentView();
        // This expects a parent view. Entries are created through the parent model as well as this
        // one.
        IDataModel pModel = pView.getModel();
        // getSelectedItem may give the current row a new primary key before the service receives
        // it.
        return new CreateExpenseItemEntryForMobServiceImpl(invoiceContext, model, pModel,getSelectedItem());
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int currIndex) {
        return new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext, currIndex, -1);
    }

    @Override
    public boolean isPc() {
        // This page is always treated as mobile, whatever the request client is.
        return false;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The hyperlink listener is added only when the expense grid exists; the invoice-number
        // label is always listened to.
        if (null != this.getControl("expenseentryentity")) {
            ((EntryGrid) this.getControl("expenseentryentity")).addHyperClickListener(this);
        }
        // 发票号标签的点击监听
        this.addClickListeners(new String[]{"invoicenolabel"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the mobile import action is handled here. When the payload is not JSON, the
        // simulator runs only if both the intranet and the simulator config flags are true. In
        // every case except a failed handleXhInvoice, the delete-page rule runs at the end.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            // 接收参数
            Object returnData = event.getReturnData();
            // Logs the runtime class of the payload, or null, because only a JSONObject is parsed.
            log.info("【发票云】发票云移动端返回数据类型： " + (returnData == null ? null : returnData.getClass().getName()));
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                        ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
                        String.format(ResManager.loadKDString(
                                "【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin")
                                , importInvoiceReturnData.toJSONString()));
                // The payload is serialized back to text and bound to SimpleXhInvoiceVO, giving
                // typed access to invoice and attachment data.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // If applying the invoices to the parent model fails, the delete rule runs and
                    // attachments are not saved. When there is no invoice data, this step is
                    // skipped and attachments are still saved.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getParentView().getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                //保存附件
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                //如果测试环境则走模拟按钮
                InvoicePluginUtils.mobTest(this, returnData);
            }
            // 关闭页面后走删除规则
            invoiceDeletePageRule(isDeleting());
        }
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        //为了适配单据里没有公司这个字段的 先获取主表公司
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if (pView != null) {
            IDataModel model = pView.getModel();
            // When the parent has a company field, its value is returned even if null; this page's
            // own company is read only when there is no parent or no such field.
            if (model.getDataEntityType().getProperty("company") != null) {
                return (DynamicObject) model.getValue("company");
            }
        }
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public IFormView getExtView() {
        // The parent page is looked up by its page id without its plugins. This is the view the
        // select page is opened against.
        return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        // Only the invoice-number column opens the list; clicks on other hyperlink columns are
        // ignored.
        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            // 查看情况
            showInvoiceListInMiniProg(rowIndex);
        }
    }

    private void showInvoiceListInMiniProg(int rowCurrIndex) {
        // 当前页面的serialNo
        List<String> serialNos = new ArrayList<>();
        IDataModel showInvoiceModel = this.getModel();
        DynamicObjectCollection expenseItemEntryDOs = showInvoiceModel.getEntryEntity("expenseentryentity");
        DynamicObjectCollection invoiceHeadEntryDOs = showInvoiceModel.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = showInvoiceModel.getEntryEntity("invoiceitementry");
        DynamicObject expenseItemEntryDO = expenseItemEntryDOs.get(rowCurrIndex);
        // 费用承担单据明细关联的费用项目ID
        Long itemEntryID = (Long) expenseItemEntryDO.getPkValue();
        // 判断是否选择的分摊行，如果是获取分摊行ID，重新赋值
        if (expenseItemEntryDO.getBoolean("invoicefromparent")) {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(expenseItemEntryDO.getString("splitline"))) {
                itemEntryID = Long.parseLong(expenseItemEntryDO.getString("splitline"));
            }
        }
        Long finalItemEntryID = itemEntryID;
        // 过滤出费用承担页面上关联的发票头
        Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream().filter(invoiceItem -> Objects.equals(invoiceItem.getLong("itementryid"), finalItemEntryID)).map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());
        // 过滤出补录关联的发票头
        DynamicObjectCollection invoiceAndExpenseEntrys = showInvoiceModel.getEntryEntity("invoiceandexpense");
        // Heads linked through supplementary invoice-to-expense mappings are added as a second
        // source; the sets merge without duplicates.
        Set<Long> invoiceHeads = invoiceAndExpenseEntrys.stream().filter(entry -> Objects.equals(finalItemEntryID, entry.getLong("expenseentryid"))).map(entry -> entry.getLong("invoiceentryid")).collect(Collectors.toSet());
        // 费用承担上的和补录中的发票去重后合并
        invoiceHeadEntryIds.addAll(invoiceHeads);
        // 最终获取当前费用承担选中项目的发票serialno
        serialNos.addAll(invoiceHeadEntryDOs.stream().filter(invoiceHead -> invoiceHeadEntryIds.contains(invoiceHead.getPkValue())).map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList()));
        log.info("点击发票超链接，serialno: " + serialNos);
        // The invoice-cloud config is chosen by the cost company, which may come from the parent
        // page.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
        // 跳转小程序中间页
        ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this, config, serialNos, showInvoiceModel);
    }

    @Override
    public DynamicObject getCostCompanyDO() {
        // 优先获取本页面的费用承担公司
        IDataModel model = this.getModel();
        // This page's cost company is used first, then the parent page's; if neither has a value,
        // null is returned.
        if (model.getProperty("costcompany") != null && model.getValue("costcompany") != null) {
            return (DynamicObject) model.getValue("costcompany");
        } else {
            // 如果本页面无费用承担公司，则获取父页面的费用承担公司
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (parentView != null && parentView.getModel().getProperty("costcompany") != null && parentView.getModel().getValue("costcompany") != null) {
                return (DynamicObject) parentView.getModel().getValue("costcompany");
            }
            return null;
        }
    }


    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        //单据数据模型
        IDataModel model = this.getModel();

        //查看上一张页面
        IFormView pView = this.getView().getParentView();
        IDataModel pModel = pView.getModel();
        //拿到发票
        DynamicObjectCollection pInvoiceEntryDOs = pModel.getEntryEntity("invoiceentry");
        // Serial numbers from this page and the parent page are merged into one set, so an invoice
        // that appears on both counts once.
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        //合并两个的发票serialNo
        Set<String> serialNosFromPage = Sets.newHashSet();
        serialNosFromPage.addAll(invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet()));
        serialNosFromPage.addAll(pInvoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet()));
        return serialNosFromPage;

    }
    @Override
    protected int getCurrentIndex() {
        // This index picks the expense row used as the selected item and as the starting point for
        // incremental merging.
        return this.getModel().getEntryCurrentRowIndex("expenseentryentity");
    }

    @Override
    protected Long getOrSetSelectedExpenseEntryId() {

        DynamicObject selectedItem = this.getSelectedItem();
        // The id is never 0 here, because getSelectedItem assigns one first.
        return selectedItem.getLong("id");
    }

    @Override
    protected DynamicObject getSelectedItem(){
        int currentIndex = this.getCurrentIndex();
        DynamicObject curSelectedItem = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(currentIndex);
        long id = curSelectedItem.getLong("id");
        // 新行尚无主键时生成一个
        if (id == 0) {
            // New rows have id 0 until they are saved. A generated id lets invoices link to the
            // row now, and setting it on the row makes later calls return the same id.
            id = ORM.create().genLongId(this.getModel().getDataEntityType());
            curSelectedItem.set("id", id);
        }
        return curSelectedItem;
    }
}
