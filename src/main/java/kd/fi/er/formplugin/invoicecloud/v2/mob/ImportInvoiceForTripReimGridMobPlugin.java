/*
 * Mobile form plugin for a trip reimbursement bill whose trip item rows (entryentity) sit inside
 * trip rows (tripentry). It gives the base import flow a service that runs before item rows are
 * created, plus the trip item create-entry service. After an import it recalculates the
 * reimbursement and payable amounts, refreshes the invoice count label, and shows or hides the row
 * delete/done labels. A click on the invoice icon gathers serial numbers for the current item row
 * and shows them in a mini program. The count label shows every invoice on the bill, and the add
 * button starts a mobile import. The import result returns through closedCallBack, which hands
 * parsed invoices to handleXhInvoice and then saves the returned attachments.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单移动端导入发票
 *
 */
public class ImportInvoiceForTripReimGridMobPlugin extends AbstractImportInvoiceForReimMobPlugin {

	private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobPlugin.class);

	/**
	 * Item entry key. Its rows are nested inside each tripentry row, as the lookup in click shows.
	 */
	private static final String TRIP_ITEM_ENTRY = "entryentity";

	private static final String TRIP_ENTRY = "tripentry";

	/**
	 * These two labels are shown only while the item entry has rows; entryPageRule toggles them.
	 */
	private static final String LAB_ENTRY_DELETE = "lab_entry_delete";

	private static final String LAB_ENTRY_DONE = "lab_entry_done";

	/**
	 * 差旅报销单后端
	 * @return
	 */
	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;		
	}

	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		super.loadAfterProcessUpdateData(context);
		//重算报销金额及应付金额
		AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(),false);
		AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),(String)this.getModel().getValue("loanchecktype"));
	}

	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// After the label refresh, entryPageRule brings the delete/done labels in line with the
		// current item row count.
		InvoiceUtils.updateInvoiceLabel(this.getView());
		// 处理单据状态规则
		entryPageRule();
	}

	protected void entryPageRule(){
		// Row count of the item entry as reported by the model. Zero hides both labels and resets
		// editentry to "0"; any other count shows them again.
		int index = this.getModel().getEntryRowCount("entryentity");
		if(index==0){
			// 如果没有分录的情况下，设置不允许取消对象
			this.getModel().setValue("editentry","0");
			this.getView().setVisible(false, new String[]{LAB_ENTRY_DELETE,LAB_ENTRY_DONE});
		}else{
			// 有数据的情况下设置可以用
			this.getView().setVisible(true, new String[]{LAB_ENTRY_DELETE,LAB_ENTRY_DONE});
		}
	}

	/**
	 * 获取生成差旅报销单费用明细的服务类
	 * @param invoiceContext
	 * @return
	 */
	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		CreateTripItemEntryServiceImpl createTripItemEntryServiceImpl = new CreateTripItemEntryServiceImpl(invoiceContext, this.getModel(),this.isOrgOffset());
		return createTripItemEntryServiceImpl;
	}

	/**
	 * 导入发票前去掉重复报销同一个发票的明细
	 * @param invoiceContext
	 * @return
	 */
	@Override
	public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
		return new TripRemoveSameItemServiceImpl(invoiceContext, this.getModel());
	}

	/**
	 * 当前单据为移动单据
	 * @return
	 */
	@Override
	public boolean isPc() {
		return false;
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
	 * 删除行后更新发票数量或费用明细行号
	 * @param e
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Branches on which entry lost rows. Other entries get nothing beyond the base handling.
		String name = e.getEntryProp().getName();
		if(StringUtils.equals(name,"invoiceentry")){
			// 重新计算发票数量，设置label控件和缓存id
			InvoiceUtils.updateInvoiceLabel(this.getView());
		} else if(StringUtils.equals(name,getItemEntryEntityKey())){
			//如果删除的是费用明细需要重新更新一下行号
			final int rowIndex = e.getRowIndexs()[0];
			int size = this.getModel().getEntryRowCount(getItemEntryEntityKey());
			for (int i = rowIndex; i < size; i++) {
				this.getView().updateView(getItemEntryEntityKey(), i);
			}
		}
	}

	/**
	 * 删除整个发票分录后更新发票数量
	 * @param e
	 */
	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		super.afterDeleteEntry(e);
		String name = e.getEntryProp().getName();
		if(StringUtils.equals(name,"invoiceentry")){
			// 重新计算发票数量，设置label控件和缓存id
			InvoiceUtils.updateInvoiceLabel(this.getView());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 计算发票数量，设置label控件和缓存id
		InvoiceUtils.updateInvoiceLabel(this.getView());
		// 注册checkback回调事件
		ShowInvoiceCloudPageUtil.registCheckback(this);
	}

	/**
	 * 注册监听
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 发票图标、发票数量和添加发票按钮
		this.addClickListeners("image_invoice","lbl_invoicecount","btn_add_invoice");
	}

	@Override
	public void click(EventObject evt) {
		// The base click runs first, so its own control handling happens before the keys checked
		// here.
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			if(StringUtils.equals(key,"image_invoice")){
				// 查看当前费用明细行关联的发票
				IDataModel model = this.getModel();
				DynamicObject dataEntity = model.getDataEntity(true);
				DynamicObjectCollection tripEntryEntities =
						dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
				int tripIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
				int rowIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ITEM_ENTRY);

				// Both indexes are the focused rows. The item row is read from the item collection
				// of the focused trip row, not from a flat list.
				DynamicObject tripEntryDO = tripEntryEntities.get(tripIndex);
				// 费用明细entityID
				DynamicObject expenseEntryDO = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(rowIndex);
				// This primary key is the value matched against expenseentryid in the
				// invoiceandexpense mapping below.
				Long itemEntryID = (Long) expenseEntryDO.getPkValue();
				List<String> serialNos = new ArrayList<>();
				// Serial numbers come from three sources and are appended to one list, so the same
				// number can appear more than once.
				serialNos.addAll(getSerialNosByItemEntryId(itemEntryID));
				String rawInvoiceNo = expenseEntryDO.getString("invoiceno_entry");
				String rawInvoiceCode = expenseEntryDO.getString("invoicelink");
				if(StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)){
					// 通过发票号码和代码,可以将多条明细的给查询出来
					Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
					Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
					invoiceNos.add(rawInvoiceNo);
					invoiceCodes.add(rawInvoiceCode);
					// Runs only when both the invoice number and the invoice code on the row are
					// non-empty.
					List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos,invoiceCodes);
					serialNos.addAll(serialNosFromInvoiceMergeEntry);
				}
				// 费用明细关联发票id
				Set<Long> invoiceEntryIds =
						dataEntity.getDynamicObjectCollection("invoiceandexpense").stream().filter((entry) -> Objects.equals(entry.getLong("expenseentryid"),itemEntryID))
								.map((entry)-> entry.getLong("invoiceentryid")).collect(Collectors.toSet());
				// 发票明细中已经存在的
				List<String> mapSerialNos =
						dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter((entry) -> invoiceEntryIds.contains(entry.getPkValue()))
								.map((entry) -> entry.getString("serialno")).collect(Collectors.toList());
				// mapSerialNos holds the serial numbers of invoiceentry rows whose primary keys
				// the mapping ties to this item id.
				serialNos.addAll(mapSerialNos);
				showInvoiceList(serialNos);
			} else if (StringUtils.equals(key,"lbl_invoicecount")){
				List<String> serialNos = getAllSerialNos();
				// Ignores the current row and passes every serial number on the bill, with the
				// invoice cloud configuration of the cost company.
				ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())), serialNos);
			}else if("btn_add_invoice".equalsIgnoreCase(key)){
				// 导入发票
				importInvoiceMob(key);
			}
		}
	}

	/**
	 * 获取费用明细实体key
	 *
	 * @return
	 */
	@Override
	protected String getItemEntryEntityKey() {
		return TRIP_ITEM_ENTRY;
	}

	/**
	 * 差旅移动端特殊处理，展开费用明细所有查看发票只需要查看与当前明细行直接关联的发票即可
	 *
	 * @param serialNos
	 */
	@Override
	public void showInvoiceList(List<String> serialNos){
		// A null or empty list only logs a message and opens nothing.
		if(serialNos == null || serialNos.isEmpty()){
			log.info("发票序列号为空, 不需要查看发票");
			return;
		}
		// 弹出小程序展示发票列表
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
		// The configuration is looked up by the cost company's primary key each time a list is
		// shown.
		ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
	}
	
	@Override
	protected void processWhenInvoiceIsEnable() {
		// The import panel is hidden only when the invoice cloud is enabled but its mobile use is
		// not; otherwise the view is left unchanged.
		if(KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()){
			//隐藏导入发票面板
			this.getView().setVisible(false,new String[]{"flex_importinvoice"});
		}
	}

	/**
	 * No view change is made when invoicing is disabled.
	 */
	@Override
	protected void processWhenInvoiceIsDisable() {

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
				// When the invoice list is null or empty, invoice handling is skipped, but the
				// attachments below are still saved.
				if(simpleXhInvoiceVO.getInvoiceData() != null
						&& (!simpleXhInvoiceVO.getInvoiceData().isEmpty())){
					// A failed handling resets the button rules and returns at once. No
					// attachments are saved, and the deletion handling at the end is skipped.
					if(!handleXhInvoice(this,simpleXhInvoiceVO,this.getModel())){
						invoiceDeletePageRule(isDeleting());
						return;
					}
				}
				//设置附件
				InvoicePluginUtils.saveAttachment(this,this.getView(),simpleXhInvoiceVO.getAttachData());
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
		// Runs for every callback action, except after the early return above.
		InvoicePluginUtils.handleDeleteAttachment(this,new InvoiceEvent<>(event));
	}

	/**
	 * 获取当前点击的按钮
	 *
	 * @return
	 */
	@Override
	protected String getClickKey() {
		// Same key that click sends to importInvoiceMob.
		return "btn_add_invoice";
	}
}
