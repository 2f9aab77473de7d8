/*
 * Mobile form plugin for a trip reimbursement bill that imports invoices against the trip item row
 * the user currently has selected. A click on one of the two import-type controls stores its key
 * in the page cache and sets editentry to "4". A later click on invoice_add reads that key back
 * and starts the mobile import; beforeClick validates first, but only for the merge-by-item type.
 * The import page's result comes back through closedCallBack, which passes parsed invoice data to
 * handleXhInvoice and then resets the button rules. The create-entry service is bound to the row
 * from getSelectedItem, and getCurrentIndex reports the current entryentity row.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobByItemEntry;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimGridMobMergePlugIn extends AbstractImportInvoiceForReimMobByItemEntry {

	private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobMergePlugIn.class);

	/**
	 * 差旅报销单后端
	 * @return
	 */
	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;		
	}

	/**
	 * 获取生成差旅报销单费用明细的服务类
	 * @param invoiceContext
	 * @return
	 */
	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		// The service is bound to the single row returned by getSelectedItem, so imported invoices
		// are written against that row. That call may also give an unsaved row a new id.
		CreateTripItemEntryServiceImpl service = new CreateTripItemEntryServiceImpl(invoiceContext, this.getModel(),this.isOrgOffset());
		service.setCurSelectedItem(getSelectedItem());
		return service;
	}

	/**
	 * 获取自定义事件名称
	 * @return
	 */
	@Override
	public String getCustomeEventName() {
		return "alreadyBackFromInvoiceCloud";
	}

	/**
	 * 注册监听
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 相似发票勾选后添加按钮
		this.addClickListeners("invoice_add");
	}

	/**
	 * 导入完发票之后处理
	 * @param context
	 */
	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		super.loadAfterProcessUpdateData(context);
		//重算报销金额及应付金额
		AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(),true);
		AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),(String)this.getModel().getValue("loanchecktype"));
	}

	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// Refreshes the invoice count label once the base view update has finished.
		InvoiceUtils.updateInvoiceLabel(this.getView());
	}

	/**
	 * 点击类型
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			// invoice_add depends on a type key cached by an earlier import-type click. If none
			// was cached, defaultString passes an empty string to importInvoiceMob.
			if(StringUtils.equals(key,"invoice_add")){
				// 添加勾选相似发票后添加到当前
				importInvoiceMob(StringUtils.defaultString(this.getPageCache().get("importInvoiceTypeKey")));
			} else if (StringUtils.equals(key,"importinvoicemergebyitem") ||
					StringUtils.equals(key,"importinvoiceallforone")) {
				// Cached so that the later invoice_add click and beforeClick know which import
				// type was chosen. Clicking the other type afterwards overwrites it.
				this.getPageCache().put("importInvoiceTypeKey", key);
				// 统一使用修改明细
				this.getModel().setValue("editentry","4");
			}
		}
	}


	/**
	 * 对话框回调事件
	 * @param event
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		if(Objects.equals(actionId,"IMPORT_INVOICE_IN_MOB")){
			Object returnData = event.getReturnData();
			if(returnData instanceof JSONObject){
				JSONObject importInvoiceReturnData = (JSONObject)event.getReturnData();
				// 记录日志
				log.info("【发票云】发票云移动端返回过来的数据为:"+importInvoiceReturnData.toJSONString());
				InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
						"",
						ResManager.loadKDString("【发票云】发票云移动端返回","ImportInvoice_2",
								"fi-er-formplugin"),
						String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s","ImportInvoice_3",
								"fi-er-formplugin"), importInvoiceReturnData.toJSONString()));
				// The JSON is serialised to text and parsed again to map it onto
				// SimpleXhInvoiceVO.
				SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),SimpleXhInvoiceVO.class);
				if(simpleXhInvoiceVO.getInvoiceData() != null
						&& (!simpleXhInvoiceVO.getInvoiceData().isEmpty())){
					// If handling fails, the button rules are reset and the method returns at
					// once. This also skips the attachment deletion handling at the end.
					if(!handleXhInvoice(this,simpleXhInvoiceVO,this.getView().getModel())){
						invoiceDeletePageRule(isDeleting());
						return;
					}
				}
			} else{
				// 进行模拟数据
				if(ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()){
					// mock发票数据
					InvoicePluginUtils.mobTest(this,returnData);
				}
			}
			// 重新设置按钮的可用不可用
			invoiceDeletePageRule(isDeleting());
		}
		// Runs for every callback action, not only the invoice import, except when the import
		// branch above returned early.
		InvoicePluginUtils.handleDeleteAttachment(this,new InvoiceEvent<>(event));
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control cot = (Control) evt.getSource();
		String key = cot.getKey();
		if(StringUtils.equals(key,"invoice_add")){
			// The check runs only for the merge-by-item type; "importinvoiceallforone" and a page
			// where no type was chosen yet skip it.
			if("importinvoicemergebyitem".equalsIgnoreCase(this.getPageCache().get("importInvoiceTypeKey"))){
				checkInvoiceImport(evt,key);
			}
		}
	}

	/**
	 * 获取合并导入发票的增量服务
	 * @return
	 */
	@Override
	public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
		// The index argument is ignored. Each call builds a new service on the current model, with
		// the flag fixed at true.
		return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, this.getModel(), true);
	}
	
	@Override
	protected int getCurrentIndex() {
		// Current row of the item entry, whose rows sit inside the current tripentry row.
		return this.getModel().getEntryCurrentRowIndex("entryentity");
	}

	// 是否使用费用支出日期
	@Override
	protected boolean isUseExpenseDate() {
		//不启用费用支出日期
		return false;
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		// No company is supplied for this bill; every call returns null.
		return null;
	}

	@Override
	protected DynamicObject getSelectedItem() {
		int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
		int tripItemRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// The item row is looked up inside the currently focused trip row, so both current indexes
		// must point at existing rows.
		DynamicObject curSelectedItem = this.getModel().getEntryRowEntity("entryentity", tripItemRowIndex, tripRowIndex);
		// A zero primary key marks a row without an id yet. A new long id is generated for the
		// view's entity, so the row carries a non-zero id before the create-entry service receives
		// it.
		if(((Long) curSelectedItem.getPkValue()).longValue() == 0){
			Long entryId = ORM.create().genLongId(this.getView().getEntityId());
			curSelectedItem.set("id",entryId);
		}
		return curSelectedItem;
	}
}
