/*
 * PC base plugin for importing invoices onto expense entry rows. "expenseimportinvoice" attaches
 * invoices to the selected row, and "mergebyitem" groups them by expense type. beforeItemClick
 * stops a merge when no row is selected or the row already has an invoice number.
 * importInvoiceByExpenseOrTripItem validates first, then either runs the simulator or opens the
 * selection page with the serial numbers already linked to the selected row.
 * getMergeInvoiceService picks its strategy from the cached click key, and
 * loadAfterProcessUpdateData refreshes linked fields after import.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票抽象类
 */
public abstract class AbstractImportInvoiceForReimPCByItemEntry extends AbstractImportInvoiceForReimByItemEntry implements InvoicePcClientInterface {


	private static final  Log  log = LogFactory.getLog(AbstractImportInvoiceForReimPCByItemEntry.class);
	@Override
	protected String getCloseCallBackKey() {
		// Key of the import-on-selected-row action.
		return "expenseimportinvoice";
	}
	/**
	 * 处理按费用明细可能使用的操作关键字【导入按费用类型合并发票】
	 * @return
	 */
	@Override
	protected String getAnotherCloseCallBackKey() {
		// Key of the merge-by-expense-type action, which beforeItemClick and
		// getMergeInvoiceService compare against.
		return "mergebyitem";
	}


	@Override
	public void registerListener(EventObject e) {
		// Listeners are added only for controls this form actually has, so a form missing either
		// button still loads.
		if (this.getControl("expenseimportinvoice") != null) {
			this.addClickListeners("expenseimportinvoice");
		}
		if (this.getControl("mergebyitem") != null) {
			this.addClickListeners("mergebyitem");
		}
	}


	@Override
	public void showInvoiceList(List<String> serialNos) {

	}

	/**
	 * Returns false here. isUseExpenseDate negates it, so expense dates are used unless a subclass
	 * overrides this.
	 */
	public boolean isTrip() {
		return false;
	}


	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String clickKey = evt.getItemKey();
		/**
		 * 针对点击按费用明细合并操作，这种情况必须要先选中一笔费用明细，否则不允许弹出
		 */
		if (StringUtils.equals(this.getAnotherCloseCallBackKey(), clickKey)) {
			DynamicObject selectedItem = this.getSelectedItem();
			if (selectedItem == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_3",
                        "fi-er-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// A non-blank "invoiceno_entry" means the row already carries an invoice, so the merge
			// is cancelled to keep that link intact.
			String invoiceCode = selectedItem.getString("invoiceno_entry");
			if (StringUtils.isNotBlank(invoiceCode)) {
				this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再按规则导入发票。",
                        "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}

	}

	/**
	 * 校验是否允许
	 * @return
	 */
	protected abstract boolean validateBeforeImport();
	/**
	 * 导入发票 按发票导入在费用明细和按费用类型归类的导入
	 */
	protected void importInvoiceByExpenseOrTripItem(String entryIdentifier, String key) {

		//校验不通过则终止
		boolean allow = this.validateBeforeImport();
		// The subclass check in validateBeforeImport must pass, or nothing is queried or shown.
		if (!allow) {
			return;
		}

		//目前只开放PC端的从数据模拟器获取数据的方式
		if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
			QueryBySerialNoAction action = new QueryBySerialNoAction("test");
			String apiReturnJson = action.execute();
			List<InvoiceVO> invoiceVOs;
			try {
				invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
				executeProcess(invoiceVOs);
			} catch (Exception e) {
				// The failure is logged at info level and shown to the user without rethrowing.
				log.info("导入发票报错：", e);
				getView().showErrorNotification(e.getMessage());
			}
		} else {
			// A null serial list becomes an empty string, so the page opens with nothing
			// preselected.
			String serialNo = this.getEntryInvoiceSerialNo(entryIdentifier);
			super.showSelectedInvoicePage(serialNo == null ? "" : serialNo, getExtView(), key);
		}
	}

	/**
	 * 获取费用分录已关联的发票的serialNo
	 *
	 * @return
	 */
	private String getEntryInvoiceSerialNo(String entryIdentifier) {
		// At least one row must be selected in the grid, and only the first selected row is used.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryIdentifier);
		int[] selectedRows = entryGrid.getSelectRows();
		Long entryId = ErCommonUtils.getPk(this.getModel().getEntryEntity(entryIdentifier).get(selectedRows[0]));
		// Gets the ids of the invoices linked to that entry and matches them against the primary
		// keys of "invoiceentry" rows.
		Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(this.getModel().getDataEntity(true), entryId);
		// Example: linked ids {11, 12} on rows with serialno "S1" and "S2" give "S1,S2". No match
		// gives an empty string.
		return this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry")
				.stream()
				.filter(v -> invoiceIds.contains(v.getPkValue()))
				.map(v -> v.getString("serialno"))
				.collect(Collectors.joining(","));
	}

	@Override
	public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
	}
	@Override
	public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new PreHandleInvoiceServiceImpl(invoiceContext);
	}
	@Override
	public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		return new CreateInvoiceEntryServiceImpl(invoiceContext, this.getModel());
	}
	@Override
	public String getTaxRegNum() {
		// Without a cost company there is no tax number to look up, so an empty string is returned
		// and logged.
		DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
		if (costCompanyDO == null) {
			log.info("当前单据费用承担公司为空");
			return "";
		}
		return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
	}


	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		// Adding a row to "invoiceentry" expands the invoice container so the new invoice is
		// visible.
		if (StringUtils.equals(name, "invoiceentry")) {
			AdvContainer invoiceHeadAdvCtn = (AdvContainer) this.getControl("invoice_entry_container");
			invoiceHeadAdvCtn.setCollapse(false);
		}

	}

	/**
	 * 非差旅单据使用费用日期
	 * @return
	 */
	@Override
	protected boolean isUseExpenseDate() {
		return !this.isTrip();
	}

	/**
	 * 导入后联动刷新
	 * @param context
	 */
	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		//联动刷新
		InvoiceProcessUtil.refreshLinkage(getExtView());
	}

	/**
	 * 合并或单分录上操作
	 * 合并：按费用类型分组后选择合并
	 * 按分录：某一行上操作，直接把这些发票都放到选中行上，无需是否合并
	 * @param invoiceContext
	 * @return
	 */
	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {

		//区分按费用类型分组还是单费用分录上操作
		if (checkCacheClickKey(this.getAnotherCloseCallBackKey())) {
			// Grouping by expense type also needs the current row, passed in through
			// setCurSelectedItem.
			MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
			service.setCurSelectedItem(this.getSelectedItem());
			return service;
		} else {
			// With no selected expense entry id, no merge service is returned.
			Long selectRowId = this.getOrSetSelectedExpenseEntryId();
            if (selectRowId == null) {
                return null;
            }
            return new MergeInvoicesInOneServiceImpl(invoiceContext, selectRowId, this.getModel());
		}

	}

}
