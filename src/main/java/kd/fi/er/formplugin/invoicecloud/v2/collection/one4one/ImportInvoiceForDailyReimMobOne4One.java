/*
 * Wires the mobile daily reimbursement form into the invoice import chain. A daily-reimbursement
 * pre-import check runs first, invoices are mapped to expense items from this form's own bill,
 * expense rows are created, and the steps before and after creation do nothing. After the data
 * reloads, write-off amounts are recalculated first; on public reimbursement bills, contract
 * entries and contract write-off are refreshed next. The view step then refreshes the invoice
 * count and amount labels, the expense amount, the page rules and the enabled state of the
 * auto-map button.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.MobShowUtils;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

/**
 * 日常报销单导入发票，仅移动端
 */
public class ImportInvoiceForDailyReimMobOne4One extends AbstractImportInvoiceForReimMobOne4One{
    
    /**
     * Logger used only to trace the public-bill refresh path.
     */
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobOne4One.class);
    
    
    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The pre-import check reads the live model of this form.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Mapping reads this form's own bill entity, unlike the trip child page, which reads its
        // parent.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,
                getBillType(),
                this.getModel().getDataEntity(true));
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // No extra work before expense rows are created.
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // isOrgOffset is passed through to decide how the created expense rows handle offsetting.
        return new CreateExpenseItemEntryServiceImpl(invoiceContext,
                this.getModel(),
                this.isOrgOffset());
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // No follow-up after expense rows are created.
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context){
        // The parent's data update runs first, so write-off and contract figures are computed on
        // the imported rows.
        super.loadAfterProcessUpdateData(context);
        
        refreshAccount();
        
        IDataModel dataModel = getModel();
        IFormView view = getView();

        // 对公单据 刷新合同分录
        if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){
            log.info("----走进对公报销单移动端导入发票后，刷新关联合同分录相关值方法----");
            // 刷新合同分录相关值
            PublicBillUtil.setExpContactInfo(dataModel, view);
            // 费用合同核销
            PublicBillUtil.writeOffContract(dataModel, PublicContractWriteOffFields.getInstance());

            // 按核销类型刷新合同分录本位币核销金额
            String writeOffType = (String) dataModel.getValue("writeofftype");
            // Runs only when the write-off type value is "1" and contract rows exist; each row's
            // local-currency write-off amount is refreshed from its own contractwriteoff value by
            // row index.
            if("1".equals(writeOffType) && dataModel.getEntryRowCount("contractentry") > 0){
                DynamicObjectCollection contracts = dataModel.getEntryEntity("contractentry");
                for(int i = 0; i < contracts.size(); i++){
                    PublicBillUtil.refreshContractCurrWriteAmount(dataModel,
                            contracts.get(i).getBigDecimal("contractwriteoff"),
                            i);
                }
            }

            // 更新界面核销信息
            PublicBillUtil.updateContractWriteoffView(dataModel, view);
        }
    }
    
    @Override
    protected void loadAfterProcessUpdateView(){
        // Parent view updates run before the mobile labels are rewritten.
        super.loadAfterProcessUpdateView();
        
        this.updateInvoiceLabel();

        CommonViewControlUtil.setExpenseAmount(getModel(), getView());

        MobShowUtils.updateInvoiceCloudEnable(getModel(), getView());
        MobShowUtils.accountPageRules(getModel(), getView());

        // 添加发票生成明细导入按钮使能
        InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[]{"automapinvoice"});
    }
    
    private void updateInvoiceLabel(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        
        // Sums each row's count field rather than counting rows, so one row with count 3 shows 3;
        // no rows give 0.
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        // With no rows the reduce is empty and the total falls back to zero.
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        
        Label countLab = this.getControl("lbl_invoicecount");
        Label amountLab = this.getControl("lbl_totalamount");
        // Both labels are assumed to be on this mobile form.
        countLab.setText(String.valueOf(invoiceCount));

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Without a currency the amount is shown with the ￥ sign and 4 decimals; otherwise it uses
        // the currency's sign and amount precision.
        Integer amtprecision = 4;
        String sign = "￥";
        if(currency != null){
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        // Formatting follows the current user's settings.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }
    /**
     * 刷新核销金额
     */
    protected void refreshAccount() {
        IDataModel model = getModel();
        // Entry writes below happen between beginInit and endInit; label and receive-amount
        // refreshes run only after endInit.
        model.beginInit();
        
        String writeOffType = (String)model.getValue("writeofftype");
        
        // Sorting comes before the amount calculation so write-off is computed in the sorted row
        // order.
        WriteOffMoneyUtils.sortWriteOffEntry(getView());// 对核销借款单及报销申请分录排序

        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, getView());// 计算核销金额

        // 原币核销时，按汇率刷新本位币金额
        if (WriteOffTypeEnum.ORGI_WO.getValue()
            .equalsIgnoreCase(writeOffType)) {
            if (model.getEntryRowCount("writeoffmoney") > 0) {
                // The row count is re-read on each pass; rows are not added or removed inside the
                // loop.
                for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                    BigDecimal woAmount = (BigDecimal)model.getValue("accloanamount", i);
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate", "writeoffquotetype", i);
                }
            }

            if (model.getEntryRowCount("writeoffapply") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                    BigDecimal woApplyAmount = (BigDecimal)model.getValue("reimbursedamount", i);
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount", "applyexchangerate", "writeoffapplyquotetype", i);
                }
            }
        }

        model.endInit();
        // Runs after endInit so the label shows the recalculated write-off total.
        CommonUtilHelper.setWriteOffAmountLable(model, getView());

        // Receive amount depends on the write-off amounts just computed.
        WriteOffMoneyUtils.refreshReceiveAmount(getModel(), writeOffType, getView());

        CommonViewControlUtil.expensePageRules(model, getView());//费用页签界面
        CommonViewControlUtil.setExpenseAmount(model, getView());
    }
}
