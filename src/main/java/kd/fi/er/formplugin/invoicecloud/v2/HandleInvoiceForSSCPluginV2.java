/*
 * Approval-screen plugin for importing invoices in shared-service review, built on the
 * reimbursement import base class. On binding, it shows or hides two import toolbar items
 * depending on whether the cost-bearing company has the invoice cloud enabled, and it collapses
 * the invoice panel when there are no rows. Deleting an invoice row is blocked if an item row
 * refers to it and has a non-zero expense item id. Imported invoice data goes through a chain of
 * six invoice services. Ticking an offset flag on a row copies that row's tax amount into its
 * offset amount.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票管理-审批界面插件，处理发票信息(共享导入发票)
 */
public class HandleInvoiceForSSCPluginV2 extends AbstractImportInvoiceForReimPCPlugin {

	private static final Log log= LogFactory.getLog(HandleInvoiceForSSCPluginV2.class);

	@Override
	protected String getCloseCallBackKey() {
		return "importinvoice";
	}

	@Override
	public void afterBindData(EventObject e) {
		// If there is no cost company, toolbar visibility is left unchanged and only a log line is
		// written.
		DynamicObject newCostCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
		if (newCostCompanyDO != null) {
			boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
			if (invoiceIsEnabled) {
				log.info("共享审批界面: 该费用承担公司启用发票云了.");
				this.getView().setVisible(true,new String[]{"advcontoolbarap31", "advcontoolbarap22"});
			} else {
				log.info("共享审批界面: 该费用承担公司未启用发票云.");
				this.getView().setVisible(false,new String[]{"advcontoolbarap31", "advcontoolbarap22"});
			}
			log.info("共享审批界面,费用承担公司是: " + SerializationUtils.toJsonString(newCostCompanyDO));
		} else {
			log.info("共享审批界面,费用承担公司为空.");
		}
		// The invoice panel starts expanded only if it already has at least one row, and starts
		// collapsed otherwise.
		int invoiceCount = getModel().getEntryRowCount("invoiceentry");
		AdvContainer invoiceHeadAdvCtn = getControl("invoice_entry_container");
		if(invoiceCount>0){
			invoiceHeadAdvCtn.setCollapse(false);
		}else{
			invoiceHeadAdvCtn.setCollapse(true);
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] rowIndexs = e.getRowIndexs();
		String name = e.getEntryProp().getName();
		if (StringUtils.equals(name,"invoiceentry")) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
			// Collects the ids of invoice heads that some item row refers to with a non-zero
			// itementryid; any selected head in this set cannot be deleted.
			Set<Long> invoiceHeadWithExpenseItemIds = dataEntity.getDynamicObjectCollection("invoiceitementry")
					.stream()
					.filter(invoiceItem -> !Objects.equals(invoiceItem.getLong("itementryid"), 0L))
					.map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid"))
					.collect(Collectors.toSet());

			ArrayList<Object> notAllowDeleteInvoiceRowIndexs = Lists.newArrayList();
			for (int rowIndex : rowIndexs) {
				DynamicObject invoiceHeadDO = invoiceHeadEntryDOs.get(rowIndex);
				Object invoiceHeadId = invoiceHeadDO.getPkValue();
				// Membership is tested with the row's primary key object, so it matches only when
				// that key is a Long equal to a stored id.
				if (invoiceHeadWithExpenseItemIds.contains(invoiceHeadId)){
					// Adds one because row numbers shown to the user start at 1: selecting indexes
					// 0 and 2 where only index 2 is linked reports "第3 行".
					notAllowDeleteInvoiceRowIndexs.add(rowIndex+1);
				}
			}

			if (!notAllowDeleteInvoiceRowIndexs.isEmpty()){
				// Cancelling is all or nothing: one linked row keeps every selected row, including
				// unlinked ones, from being deleted.
				e.setCancel(true);
				String info = notAllowDeleteInvoiceRowIndexs.stream().map(i -> String.format(ResManager.loadKDString("第%1$s %2$s", "HandleInvoiceForSSCPluginV2_3", "fi-er-formplugin", new Object[0]), i
						, ResManager.loadKDString("行", "HandleInvoiceForSSCPluginV2_1", "fi-er-formplugin", new Object[0])))
						.collect(Collectors.joining(","));
				this.getView().showMessage(
						String.format(
							ResManager.loadKDString("所选发票“%s”不是共享导入发票，无法删除。", "HandleInvoiceForSSCPluginV2_2", "fi-er-formplugin", new Object[0]), info));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Matches the import item key case-insensitively.
		if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
			// In the dev configuration, the picker page is skipped: a serial-number query with a
			// fixed argument runs, and its JSON is parsed and processed at once. A parse failure
			// is only logged, so nothing is imported.
			if (ErStdConfig.isDev()) {
				QueryBySerialNoAction action = new QueryBySerialNoAction("test");
				String apiReturnJson = action.execute();
				try {
					List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
					executeProcess(invoiceVOs);
				} catch (InvoiceCloudException e) {
                    log.error(e);
                }
			}else{
                //展示发票列表
				showSelectedInvoicePage(getExtView(),itemKey);
			}
		}
	}

	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) {
		// 导入之前
		IInvoiceService beforeImportServiceImpl = this.getBeforeImportInvoiceServiceImpl(invoiceContext);
		// 发票去重
		IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
		// 发票预处理
		IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
		// 发票对应字段导入，发票V0->发票BO
		IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
		// 计算抵扣金额
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		// 创建发票分录
		IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
		// The services are registered in this order: pre-import hook, duplicate removal,
		// pre-processing, copying the VO into the invoice entry BO (keyed by this view's entity
		// id), offset amount calculation, and finally creation of the entry rows.
		this.addProcessServices(beforeImportServiceImpl, removeDuplicateInvoiceService, addInvoiceItemService,copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, createInvoiceEntryServiceImpl);
	}

	@Override
	protected void loadAfterProcessUpdateView(){
	    super.loadAfterProcessUpdateView();
		// After the base class refreshes the view, the invoice validation summary is recalculated
		// so it matches the newly imported rows.
		this.updateInvoiceValidateSummary(getView());
	}

	@Override
	protected String getItemEntryEntityKey() {
		return "";
	}

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return null;
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (StringUtils.equals(name,"offset_invoice")){
			// Only the first change in the change set is read, so the row index and new value come
			// from a single row.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			Boolean isOffset = (Boolean) e.getChangeSet()[0].getNewValue();
			BigDecimal offsetAmount = BigDecimal.ZERO;
			// Example: for a row with taxamount_invoice 13.00, ticking the flag sets offsetamount
			// to 13.00, and unticking it resets offsetamount to zero.
			if (isOffset){
				offsetAmount = (BigDecimal) this.getModel().getValue("taxamount_invoice",rowIndex);
			}
			this.getModel().setValue("offsetamount",offsetAmount,rowIndex);
		}
	}

	@Override
	public void valiateAllInvoice() {

	}

	@Override
	public void valiateSelectedInvocie() {

	}

	@Override
	protected String getClickKey() {
		// Returns the same key as getCloseCallBackKey, so click handling and callback handling use
		// one identifier.
		return "importinvoice";
	}
}
