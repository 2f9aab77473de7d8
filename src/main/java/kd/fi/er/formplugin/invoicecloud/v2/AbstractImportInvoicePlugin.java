/*
 * Imports cloud invoices into an expense bill and keeps the bill's invoice-entry UI in step with
 * that work. Listeners toggle the entry's delete mode and expand/collapse arrow. Other methods
 * open the cloud import or delete pages and handle their results: closedCallBack on PC,
 * customEvent on mobile. Returned serial numbers become InvoiceVO lists, and a merge-rule count
 * decides whether import runs on a background thread behind a progress bar. executeProcess builds
 * an InvoiceContext, runs validators, lets the subclass fill processServices in processInvoiceVO,
 * then runs them in order and refreshes model and view. Page-cache keys and the page-id-keyed
 * ErCloudFrameworkCache carry state between requests and the background task.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.cache.ErCloudFrameworkCache;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceCloudDeserializeServicePC;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoiceFormPluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoicePluginServiceFactory;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceCurrencyValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceTypeValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云导入实现 Base类
 */
public abstract class AbstractImportInvoicePlugin extends AbstractBillPlugIn
		implements IInvoiceCloudWebParse, HyperLinkClickListener, PagerClickListener {

	private static final Log log = LogFactory.getLog(AbstractImportInvoicePlugin.class);

	/**
	 * Page-cache key read by checkCacheClickKey; this class only reads it, so the auto-fill
	 * callback key is chosen only when something else stored a matching value here.
	 */
	protected static final String CLICK_KEY = "clickKey";

	/**
	 * Action id of the close callback given to the mobile import page opened by importInvoiceMob.
	 */
	protected static final String IMPORT_INVOICE_IN_MOB = "IMPORT_INVOICE_IN_MOB";

	/**
	 * Control key of the label that turns delete mode on; invoiceDeletePageRule shows it only in
	 * normal mode.
	 */
	public static final String LAB_DELETE_INVOICE = "lab_delete_invoice";

	/**
	 * Control key of the label that ends delete mode; shown only while delete mode is on.
	 */
	public static final String LAB_DONE_INVOICE = "lab_done_invoice";

	/**
	 * Key of the per-row delete icon inside the invoice card entry, toggled row by row in
	 * invoiceDeletePageRule.
	 */
	public static final String DELINVOICEHEADENTRY = "delinvoiceheadentry";

	/**
	 * 删除发票分录确认的回调标识
	 */
	private static final String DELETE_ENTRY_CALLBACK = "beforedeleteentry";

	/**
	 * 缓存用来保存发票信息分录的状态（普通、删除）
	 */
	private static final String IS_DELETING_INVOICE = "is_deleting_invoice";

	public static final String FLEX_AROW111 = "flex_arow111";

	/**
	 * Arrow control whose font class shows whether the invoice entry is expanded (zhankai4) or
	 * collapsed (shouqi7).
	 */
	public static final String VECTORAP111 = "vectorap111";

	/**
	 * Page-cache key whose presence, whatever its value, means the invoice entry is expanded;
	 * absence means collapsed.
	 */
	public static final String SHOW_INVOICE_ENTRY = "show_invoice_entry";

	/****
	 * 是否是发票云PC/Mob变更插件，增加新的处理逻辑
	 */
	protected boolean isNewPlugin = false;

	/**
	 * 发票云发票选择之后的执行操作
	 */
	protected PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy =
			PluginProxy.create(null, AfterSelectInvoice.class, "FI_ER_INVOICE_AFTERSELECTINVOICE", null);

	/**
	 * Ordered service pipeline filled through addProcessServices and run by process() in insertion
	 * order; it lives as long as this plugin instance.
	 */
	private List<IInvoiceService> processServices = new ArrayList<>();

	/**
	 * Validators run by executeInvoiceValidators; they record problems in the context's results,
	 * which validateInvoiceInfo reads afterwards.
	 */
	private List<InvoiceValidator> invoiceValidators = new ArrayList<>();

	/**
	 * Stays null until the mobile branch of isEnableSynAfterImport finds invoices; it then holds
	 * "isquery" mapped to the JSON array of the queried InvoiceVOs.
	 */
	private Map isqueryInvoiceMap = null;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册附件面板的附件删除监听
		Map<String, Object> panelMap = InvoicePluginUtils.getAttachmentPanel(this);
		// The helper returns a map with "panel" and "model" entries; the listener ties attachment
		// removal on that panel to that model.
		InvoiceAttachmentRemoveListener.register((AttachmentPanel) panelMap.get("panel"),
												(IDataModel) panelMap.get("model"));
		// These keys are dispatched in click(); keys without a case there fall through to the
		// default branch.
		addClickListeners(new String[] {LAB_DELETE_INVOICE, LAB_DONE_INVOICE,
							DELINVOICEHEADENTRY, FLEX_AROW111,
							VECTORAP111, "lbl_invoicecount", "invoiceno", "vectorapinvoice"});
		// 添加分录超链接监听
		if (getControl("invoiceentry") instanceof kd.bos.form.cardentry.CardEntry) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("invoiceentry");
			if (null != entryGrid) {
				// Hyperlink clicks go to hyperLinkClick and page changes to pagerClick, which
				// reapplies delete icons to the rows of the new page.
				entryGrid.addHyperClickListener(this);
				// 子单据体 添加分页监听
				entryGrid.addPagerClickListener(this);
			}
		}
		// 附件管理按钮事件
		if (this.getControl("tbmain") != null) {
			// Toolbar item clicks are only wired for toolbars present on this form, so forms
			// lacking them need no overrides.
			this.addItemClickListeners("tbmain");
		}
		if (this.getControl("invoiceentry") != null) {
			((EntryGrid) this.getControl("invoiceentry")).addHyperClickListener(this);
		}
		if (this.getControl("advcontoolbarap22") != null) {
			this.addItemClickListeners("advcontoolbarap22");
		}
		if (this.getControl("advcontoolbarap31") != null) {
			this.addItemClickListeners("advcontoolbarap31");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new bill gets the package sign only when the page cache has no PACKAGE_IMPORT value.
		String sign = this.getPageCache().get("PACKAGE_IMPORT");
		if (StringUtils.isEmpty(sign)) {
			InvoicePackageUtil.setPackageSign(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Order matters: the cached delete mode is restored first, then the enable flag is
		// written, then the quick-reimbursement import runs on top of that state.
		super.afterBindData(e);
		// PC第一次打开单据，初始化删除图标隐藏显示
		invoiceDeletePageRule(isDeleting());
		updateInvoiceCloudEnable();
		InvoicePluginUtils.importInvoiceForQuickReim(this);
	}

	protected void updateInvoiceCloudEnable() {
		// With no cost company nothing changes. The enable flag is written for any status, but the
		// enable/disable hooks run only for editable statuses.
		DynamicObject newCostCompanyDO = getCostCompanyDO();
		String billStatus = (String) this.getModel().getValue("billstatus");
		// A blank status is treated as "A", so a bill not yet given a status counts as editable.
		billStatus = StringUtils.defaultIfBlank(billStatus, "A");
		List<String> allowEditStatusList =
								Arrays.asList("A", "D");
		if (newCostCompanyDO != null) {
			boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
			setInvoiceCloudEnable(invoiceIsEnabled);
			if (allowEditStatusList.contains(billStatus)) {
				if (invoiceIsEnabled) {
					processWhenInvoiceIsEnable();
				} else {
					processWhenInvoiceIsDisable();
				}
			}
		}
	}

	protected void setInvoiceCloudEnable(boolean isEnable) {
		String key = invoiceCloudEnableKey();
		// The flag is written only if the bill type has the property. setDataChanged(false) then
		// keeps this automatic write from marking the bill as modified.
		if (this.getModel().getDataEntityType().getProperty(key) != null) {
			this.getModel().setValue(key, isEnable);
		}
		this.getModel().setDataChanged(false);
	}

	protected String invoiceCloudEnableKey() {
		String entityId = this.getView().getEntityId();
		// Trip reimbursement bills and er_tripreimexpenseitem_m store the flag in
		// invoicecloudenable; every other entity uses isenableinvoice.
		if (ErEntityTypeUtils.isTripReimburseBill(entityId) ||
								StringUtils.equals(entityId, "er_tripreimexpenseitem_m")) {
			return "invoicecloudenable";
		}
		return "isenableinvoice";
	}

	/**
	 * Hook for subclasses, called only when the cost company has invoice cloud enabled and the
	 * bill status is A or D.
	 */
	protected void processWhenInvoiceIsEnable() {
	}

	/**
	 * Hook for subclasses, called only when invoice cloud is disabled for the cost company and the
	 * bill status is A or D.
	 */
	protected void processWhenInvoiceIsDisable() {
	}

	/**
	 * 控制发票信息分录的删除图标显示与否
	 */
	public void invoiceDeletePageRule(boolean delete) {
		log.info("控制发票信息分录的删除图标显示与否:{}", delete);
		// Entities without an invoiceentry property return here before any UI change, so the
		// cached delete mode is left as it was.
		boolean flag = this.getModel().getDataEntity(true).getDataEntityType().getProperties()
				.containsKey("invoiceentry");
		if (!flag) {
			return;
		}
		// 隐藏显示按钮
		if (delete) {
			// Delete mode shows the done label and hides the delete label; normal mode does the
			// reverse.
			this.getView().setVisible(Boolean.TRUE, new String[] {LAB_DONE_INVOICE});
			this.getView().setVisible(Boolean.FALSE, new String[] {LAB_DELETE_INVOICE});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {LAB_DONE_INVOICE});
			this.getView().setVisible(Boolean.TRUE, new String[] {LAB_DELETE_INVOICE});
		}
		// 如果存在预缴税行，控制隐藏删除按钮
		if ((ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) ||
								ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) &&
				this.getModel().getEntryRowCount("withholdingentry") > 0) {
			// Daily and public reimbursements with prepaid-tax rows hide both labels and force
			// normal mode, so the cache and row icons below follow the forced value, not the
			// argument.
			this.getView().setVisible(Boolean.FALSE, new String[] {LAB_DONE_INVOICE});
			this.getView().setVisible(Boolean.FALSE, new String[] {LAB_DELETE_INVOICE});
			delete = false;
		}
		// The cache is written after any forced change, so isDeleting() returns the mode actually
		// shown.
		changeDeleteInvoiceStatus(delete);
		// 获取到发票分录的总数
		int invoiceEntrySize = this.getModel().getEntryRowCount("invoiceentry");
		log.info("控制发票信息分录的删除图标 invoiceEntrySize {}", invoiceEntrySize);
		// An empty entry hides both labels, but the mode stored just above is kept for when rows
		// appear.
		if (0 == invoiceEntrySize) {
			this.getView().setVisible(Boolean.FALSE, new String[] {LAB_DELETE_INVOICE});
			this.getView().setVisible(Boolean.FALSE, new String[] {LAB_DONE_INVOICE});
		}
		// 控制所有行的删除图标 以及展开箭头
		if (this.getControl("invoiceentry") instanceof kd.bos.form.cardentry.CardEntry) {
			// Row icons and the arrow are only handled for the card-entry layout. Every row from 0
			// to the model's row count gets the same visibility as the delete mode.
			CardEntry invoiceCard = (CardEntry) this.getControl("invoiceentry");
			log.info("控制发票信息分录的删除图标 invoiceCard {}", invoiceCard);
			if (null != invoiceCard) {
				for (int rowIndex = 0; rowIndex < invoiceEntrySize; rowIndex++) {
					// 删除按钮
					invoiceCard.setChildVisible(delete, rowIndex, new String[] {DELINVOICEHEADENTRY});
				}
				Vector vector = (Vector) this.getView().getControl("vectorap111");

				log.info("控制发票信息分录的删除图标 SHOW_INVOICE_ENTRY {}", this.getPageCache().get(SHOW_INVOICE_ENTRY));
				// Font class and entry visibility both follow the presence of SHOW_INVOICE_ENTRY:
				// present gives zhankai4 and a visible entry, absent gives shouqi7 and a hidden
				// one.
				if (null != getPageCache().get(SHOW_INVOICE_ENTRY)) {
					vector.setFontClass("kdfont kdfont-zhankai4");
				} else {
					vector.setFontClass("kdfont kdfont-shouqi7");
				}
				// 展开收起
				this.getView().setVisible(
						null != this.getPageCache().get(SHOW_INVOICE_ENTRY),
						new String[] {"invoiceentry"});
			}
		}

	}

	/**
	 * 新增修改缓存中发票分录状态
	 */
	private void changeDeleteInvoiceStatus(boolean status) {
		IPageCache pageCache = getPageCache();
		// Stored as the string "true" or "false", which isDeleting parses back.
		pageCache.put(IS_DELETING_INVOICE, String.valueOf(status));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		// Only the delete-entry confirmation answered Yes is handled; every other callback id or
		// answer leaves the rows untouched.
		if (!StringUtils.equals(callBackId, DELETE_ENTRY_CALLBACK)) {
			return;
		}
		if (event.getResult() != MessageBoxResult.Yes) {
			return;
		}
		// The transfer object must already be in the page cache under the same key as the callback
		// id; this class reads it but never stores it.
		ConfirmTransferBO transfer = (ConfirmTransferBO) ErCacheUtils.getValueFromPageCache(getPageCache(),
				DELETE_ENTRY_CALLBACK, ConfirmTransferBO.class);
		if (transfer == null || transfer.getDeleteIds() == null) {
			return;
		}
		// 标志可以删除
		transfer.setOK(true);
		// 删除后要立即清除缓存
		ErCacheUtils.removeInPage(getPageCache(), DELETE_ENTRY_CALLBACK);
		// 删除行
		getModel().deleteEntryRows(transfer.getEntryName(),
				transfer.getDeleteIds().stream().mapToInt(Integer::intValue).toArray());
	}

	/**
	 * 判断当前发票分录是否处于删除状态
	 */
	public boolean isDeleting() {
		IPageCache pageCache = getPageCache();
		String status = pageCache.get(IS_DELETING_INVOICE);
		// A missing key parses as false, so a page that never set the mode is in normal mode.
		return Boolean.parseBoolean(status);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			Vector vector = (Vector) this.getView().getControl("vectorap111");
			switch (key) {
				case LAB_DELETE_INVOICE:
					// Entering delete mode also forces the entry open. Storing "false" still means
					// expanded, because only the key's presence is checked.
					invoiceDeletePageRule(true);
					vector.setFontClass("kdfont kdfont-zhankai4");
					getPageCache().put(SHOW_INVOICE_ENTRY, "false");
					this.getView().setVisible(
							true,
							new String[] {"invoiceentry"});
					break;
				case LAB_DONE_INVOICE:
					invoiceDeletePageRule(false);
					break;
				case "lbl_invoicecount":
					// Shows every serial number bound in the model, using the invoice-cloud config
					// of the current cost company.
					List<String> serialNos = InvoiceServiceHelper.getAllSerialNos(getModel());
					ShowInvoiceCloudPageUtil.showAllInvoiceList(
							this,
							KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())),
							serialNos);
					break;
				case "vectorapinvoice":
					EntryGrid entryGrid = (EntryGrid) this.getView().getControl("invoiceentry");
					// Only the selected rows are shown; for example, selected rows {1, 3} send the
					// serialno values of rows 1 and 3. With no selection nothing opens.
					int[] rowIndexs = entryGrid.getSelectRows();
					List<String> serialNos1 = new ArrayList<>();
					if (rowIndexs != null && rowIndexs.length > 0) {
						for (int rowIndex : rowIndexs) {
							String serialNo = (String) this.getModel().getValue("serialno", rowIndex);
							serialNos1.add(serialNo);
						}
						ShowInvoiceCloudPageUtil.showAllInvoiceList(
								this,
								KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())),
								serialNos1);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 监听箭头展开收起
	 */
	public void setVector(IFormView view) {

		// Without the arrow control nothing toggles.
		Vector vector = (Vector) this.getView().getControl("vectorap111");
		if (vector == null) {
			return;
		}
		// Each call flips the state. Absent becomes present ("false", expanded, zhankai4); present
		// is removed (collapsed, shouqi7).
		if (null == getPageCache().get(SHOW_INVOICE_ENTRY)) {
			vector.setFontClass("kdfont kdfont-zhankai4");
			getPageCache().put(SHOW_INVOICE_ENTRY, "false");
		} else {
			vector.setFontClass("kdfont kdfont-shouqi7");
			getPageCache().remove(SHOW_INVOICE_ENTRY);
		}
		// 展开收起
		view.setVisible(
				null != this.getPageCache().get(SHOW_INVOICE_ENTRY),
				new String[] {"invoiceentry"});
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
		// 发票号跳转到发票云
		if (!isPc()) {
			String fieldName = hlcEvent.getFieldName();
			int rowIndex = hlcEvent.getRowIndex();
			if (StringUtils.equals(fieldName, "invoiceno")) {
				String serialNo = (String) this.getModel().getValue("serialno", rowIndex);
				// The list page receives a one-element set holding the clicked row's serial
				// number.
				Set<String> serialNos = Sets.newHashSet(serialNo);
				ShowInvoiceCloudPageUtil.showAllInvoiceList(
						this,
						KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())),
						serialNos);
			}
		}
	}

	protected String getCloseCallBackKey() {
		// Action id for the manually opened import page; the empty default matches no real
		// callback until a subclass overrides it.
		return "";
	}

	protected String getAnotherCloseCallBackKey() {
		// Action id used when the import page is opened for automatic filling; it is chosen only
		// if checkCacheClickKey confirms it.
		return "";
	}

	/***
	 * 1、手动选择发票会走一份逻辑 getCloseCallBackKey()
	 * 2、自动回填发票也会走一份逻辑 getAnotherCloseCallBackKey()
	 * @param clickKey
	 * @return
	 */
	protected boolean checkCacheClickKey(String clickKey) {
		// True only when the cached key is non-blank and equals both the argument and
		// getAnotherCloseCallBackKey(). For example, cache "auto", argument "auto" and override
		// "auto" gives true; with the default "" the blank check gives false.
		String cacheClickKey = this.getPageCache().get(CLICK_KEY);
		if (StringUtils.isNoneBlank(cacheClickKey) &&
				StringUtils.equals(cacheClickKey, clickKey) &&
				StringUtils.equals(getAnotherCloseCallBackKey(), clickKey)) {
			return true;
		}
		return false;
	}

	@Override
	public IWebJsonParseService getWebParaParse() {
		// Default deserializer for PC web return data; a new instance is made on each call.
		return new InvoiceCloudDeserializeServicePC();
	}

	/**
	 * 显示发票列表，抽出，子类实现逻辑
	 */
	public void showInvoiceList(List<String> serialNos) {
	}

	public boolean isPc() {
		// Only InvoicePcClientInterface counts as PC; every other plugin, mobile or not, takes the
		// non-PC paths.
		if (this instanceof InvoicePcClientInterface) {
			return true;
		} else if (this instanceof InvoiceMobClientInterface) {
			return false;
		}
		return false;
	}

	protected void showDeleteAttachPage() {
		// 打开删除页面
		ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
		// The cost company must be set, because its primary key is read without a null check; the
		// tax registration number comes from getTaxRegNum(), which defaults to "".
		importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(this.getView().getModel().getDataEntity()));
		importRequestParam.setTaxRegNum(this.getTaxRegNum());
		DynamicObject costCompanyDO = getCostCompanyDO();
		importRequestParam.setInvoiceCompanyId((Long) costCompanyDO.getPkValue());
		if (isPc()) {
			// Both clients use the delete_attach_callback_key action id, which closedCallBack
			// stops at after processing deleted attachments.
			ShowInvoiceCloudPageUtil.showDeleteAttachPageInPC(this, getModel(),
					new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
		} else {
			ShowInvoiceCloudPageUtil.showDeleteAttachPageInMob(this, getModel(),
					new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
		}
	}

	protected void showSelectedInvoicePage(IFormView view, String key) {
		// The click key is cached before the page opens, so the later callback can be matched to
		// the button that started it.
		setClickKey(key);
		showSelectedInvoicePage("", view);
	}

	protected void showSelectedInvoicePage(String serialNo, IFormView view, String key) {
		setClickKey(key);
		showSelectedInvoicePage(serialNo, view);
	}

	protected void showSelectedInvoicePage(String serialNo, IFormView view) {
		// Without an explicit mode, "0" (whole bill) is sent.
		showSelectedInvoicePage(serialNo, "0", view);
	}

	/**
	 * 输入：serialNo发票序列号
	 *       optMode操作类型，0：整单返回修改（整单操作）；1：单张发票返回修改（分录操作）
	 * @param serialNo
	 * @param optMode
	 * @param view
	 */
	protected void showSelectedInvoicePage(String serialNo, String optMode, IFormView view) {
		log.info(String.format("showSelectedInvoicePage method input parameter serialNo is : %s", serialNo));
		// Three checks run in order: cost company, invoice-cloud config, registered firm name. The
		// first failure shows a tip and returns without opening the page.
		DynamicObject costCompany = getCostCompanyDO();
		// 组织为空，则给出提示
		if (costCompany == null) {
			getView().showTipNotification(ResManager.loadKDString("请先填写费用承担公司。",
					"AbstractImportInvoicePlugin_0", "fi-er-formplugin", new Object[0]));
			return;
		}
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costCompany.getPkValue());
		if (config == null) {
			getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。",
					"AbstractImportInvoicePlugin_8", "fi-er-formplugin", new Object[0]));
			return;
		}
		String firmName = config.getFirmname();
		if (StringUtils.isBlank(firmName)) {
			getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
					"AbstractImportInvoicePlugin_1", "fi-er-formplugin", new Object[0]));
			return;
		}
		ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
		importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(view.getModel().getDataEntity()));
		// Unlike the delete page, the tax registration number here comes from the cost company's
		// invoice-cloud config.
		importRequestParam.setTaxRegNum(config.getTaxRegnum());
		importRequestParam.setInvoiceCompanyId((Long) getCostCompanyDO().getPkValue());
		importRequestParam.setEntityName(view.getEntityId());
		importRequestParam.setSerialNo(serialNo);
		// A blank mode leaves the request parameter at its default.
		if (StringUtils.isNotBlank(optMode)) {
			importRequestParam.setOptMode(optMode);
		}

		// The auto-fill key is used only when checkCacheClickKey accepts it, otherwise the manual
		// key. closedCallBack applies the same test to decide whether to import.
		String callBackKey = getAnotherCloseCallBackKey();
		if (!checkCacheClickKey(callBackKey)) {
			callBackKey = getCloseCallBackKey();
		}
		// The PC import page is opened whatever the client type.
		ShowInvoiceCloudPageUtil.showImportInvoicePageInPC(this,
				view.getModel(), new CloseCallBack(this, callBackKey), importRequestParam);
	}

	protected void openInvoiceCloudDel(String billId, String entityId, IFormView view) {
		// The arguments are not used; this always opens the delete-attachment page.
		showDeleteAttachPage();
	}

	protected void openInvoiceCloudQuery(String billId, String entityId, IFormView view) {
		// Same as openInvoiceCloudDel: the arguments are ignored and the delete-attachment page
		// opens.
		showDeleteAttachPage();
	}

	/**
	 * 构建发票导入的配置
	 * @param invoiceContext
	 */
	protected void buildInvoiceConfig(InvoiceContext invoiceContext) {
		// Fills the config object the context already holds. Offset comes from the applicant and
		// cost companies, and currency from getInvoiceCurrency; the remaining switches come from
		// ErStdConfig.
		InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
		invoiceConfig.setOrgOffset(isOrgOffset());
		invoiceConfig.setImportNonDeductionTaxAmout(isNonOffsetImportTaxAmout());
		// 设置配置项：是否通过日期计算抵免年度
		invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
		// 设置配置项：抵免年度来源日期
		invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
		invoiceConfig.setUseExpenseDate(isUseExpenseDate());
		invoiceConfig.setInvoiceCurrencyId(getInvoiceCurrency());

		// 设置配置项：发票必须与费用项目、差旅费用项目对应
		invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
		// 设置配置项：系统按项目名称-专票费用项目-普票费用项目进行精确匹配
		invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
		// 设置配置项：系统自动生成导入发票日志
		invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());
	}

	/**
	 * Subclasses prepare the context and pipeline here. executeProcess calls it after validation
	 * and before process(), so services added through addProcessServices in this call run in the
	 * same import.
	 */
	public abstract void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException;

	@Deprecated
	public void processInvoiceVO(List<InvoiceVO> invoiceVOs) throws InvoiceCloudException {
		InvoiceContext invoiceContext = new InvoiceContext();
		buildInvoiceConfig(invoiceContext);
		invoiceContext.setInvoiceVOs(invoiceVOs);
		processInvoiceVO(invoiceContext);
	}

	private void registerInvoiceValidators() {
		// Built-in validators come first (currency, then type), then any subclass extras; a null
		// or empty extra list adds nothing.
		invoiceValidators.add(new InvoiceCurrencyValidator());
		invoiceValidators.add(new InvoiceTypeValidator());
		List<InvoiceValidator> otherInvoiceValidators = addInvoiceValidators();
		if (otherInvoiceValidators != null && !otherInvoiceValidators.isEmpty()) {
			invoiceValidators.addAll(otherInvoiceValidators);
		}
	}

	private void executeInvoiceValidators(InvoiceContext context) {
		// Validators see the model and view through proxies and report through the context, not
		// through a return value.
		DataModelProxy proxy = new DataModelProxy(this.getModel());
		FormViewProxy proxyView = new FormViewProxy(this.getView());
		for (InvoiceValidator invoiceValidator : invoiceValidators) {
			invoiceValidator.validator(proxyView, proxy, context);
		}
	}

	/**
	 * The first message at level "error" (case-insensitive) shows its text and returns false;
	 * other levels pass. Example: {A: [warn], B: [error "x"]} shows "x" and returns false.
	 */
	private final boolean validateInvoiceInfo(InvoiceContext invoiceContext) {
		Map<String, InvoiceProcessResult> invoiceResult = invoiceContext.getInvoiceResult();
		Iterator<Map.Entry<String, InvoiceProcessResult>> iterator = invoiceResult.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, InvoiceProcessResult> entry = iterator.next();
			InvoiceProcessResult result = entry.getValue();
			List<InvoiceProcessMessage> processResult = result.getProcessResult();
			for (InvoiceProcessMessage processMessage : processResult) {
				if (StringUtils.equalsIgnoreCase("error", processMessage.getLevel())) {
					getView().showTipNotification(String.format(ResManager.loadKDString("发票业务检查不通过，原因：%1$s",
							"AbstractImportInvoicePlugin_6", "fi-er-formplugin", new Object[0]),
							processMessage.getMessage()));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Appends in argument order; duplicates are kept and run twice.
	 */
	protected final void addProcessServices(IInvoiceService... services) {
		for (IInvoiceService service : services) {
			processServices.add(service);
		}
	}

	/**
	 * Logs the chain first, for example "【A】 -->> 【B】", then runs each service in turn; the first
	 * failure stops the remaining ones.
	 */
	private final void process() {
		try {
			// 拼接执行逻辑
			String serviceSeqStr = processServices.stream()
					.map(service -> "【" + service.getClass().getSimpleName() + "】")
					.collect(Collectors.joining(" -->> "));
			log.info("【发票流程】" + this.getClass().getSimpleName() + "发票流程执行顺序:" + serviceSeqStr);

			if (!CollectionUtils.isEmpty(processServices)) {
				int allSize = processServices.size();
				int index = 1;
				for (IInvoiceService processService : processServices) {
					String serviceName = processService.getClass().getSimpleName();
					if (processService != null) {
						try {
							log.info("【导入发票】开始执行： " + serviceName + " ......");
							long startTime = System.currentTimeMillis();
							processService.process();
							// Progress is published only during a background import (isSyn set).
							// It uses the services finished before this one: with 4 services,
							// during the third the value is (3-1)/4*100 = 50.0, and the regex
							// strips ".0" to give "50".
							if (this.getView().getPageCache().get("isSyn") != null) {
								// 设置进度值
								String percent = String.valueOf(((float) (index - 1) / allSize) * 100)
                                        .replaceAll("\\.[0-9]*","");
								ErCloudFrameworkCache.putValueByPageId(this.getView().getPageId(), "task_percent",
                                        percent);
							}
							index += 1;
							long endTime = System.currentTimeMillis();
							// Integer division, so a run under one second logs 0s.
							long actionTime = (endTime - startTime) / 1000;
							log.info("【导入发票】 " + serviceName + " 执行结束，共耗时：" + actionTime + "s");
						} catch (Exception e) {
							throw e;
						}
					}
				}
			}
		} catch (Exception e) {
			String msg = ResManager.loadKDString("【发票导入】异常：", "AbstractImportInvoicePlugin_0",
					"fi-er-business", new Object[0]);
			log.error(msg, e);
			// Any failure is rethrown as KDBizException with the localized prefix followed by the
			// original message.
			throw new KDBizException(e, new ErrorCode("0", msg + e.getMessage()));
		}
	}

	/**
	 * Order: config, selected items, bound serial numbers, view references, validators, result
	 * check, processInvoiceVO, pipeline, then refresh steps only if invoice entries were produced.
	 */
	public final void executeProcess(List<InvoiceVO> queryInvoiceDetail) {
		try {
			InvoiceContext invoiceContext = new InvoiceContext();
			buildInvoiceConfig(invoiceContext);
			invoiceContext.setInvoiceVOs(queryInvoiceDetail);
			// Only the two subclass families supply selected items: the non-auto plugin gives its
			// list, and the by-item-entry plugin gives a one-element list.
			if (AbstractImportInvoiceNonautoPlugin.class.isAssignableFrom(this.getClass())) {
				invoiceContext.setSelectItem(((AbstractImportInvoiceNonautoPlugin) this).getSelectedItems());
			} else if (AbstractImportInvoiceForReimByItemEntry.class.isAssignableFrom(this.getClass())) {
				DynamicObject selectedItem = ((AbstractImportInvoiceForReimByItemEntry) this).getSelectedItem();
				invoiceContext.setSelectItem(Collections.singletonList(selectedItem));
			}
			// 当前单据已绑定的发票号
			invoiceContext.setCurrentPageInvoiceSerialNos(getCurrentPageInvoiceSerialNos());
			invoiceContext.setView(this.getView());
			invoiceContext.setExtView(this.getExtView());
			invoiceContext.setImportInvoiceClass(this.getClass());

			// 增加发票校验的流程
			registerInvoiceValidators();
			executeInvoiceValidators(invoiceContext);

			// 校验发票信息
			if (!validateInvoiceInfo(invoiceContext)) {
				return;
			}

			// 设置发票对象
			processInvoiceVO(invoiceContext);
			// 处理发票
			long startProcessTime = System.currentTimeMillis();
			process();
			long endProcessTime = System.currentTimeMillis();
			log.info(String.format("【发票导入】执行导入共耗时：%s s", (endProcessTime - startProcessTime) / 1000));

			// Model refresh, view locking and the extension service run only when the pipeline
			// produced invoice entry objects.
			if (CollectionUtils.isNotEmpty(invoiceContext.getInvoiceEntryBOs())) {
				long startUpdateDataTime = System.currentTimeMillis();
				loadAfterProcessUpdateData(invoiceContext);
				long endUpdateDataTime = System.currentTimeMillis();
				log.info(String.format("【发票导入】刷新数据共耗时：%s s", (endUpdateDataTime - startUpdateDataTime) / 1000));
				loadAfterProcessUpdateView();
				// isProxyView is set only around the extension call, so getView() returns the sync
				// proxy during that call if a background import is also flagged.
				ErCloudFrameworkCache.putValueByPageId(super.getView().getPageId(), "isProxyView", "true");
				loadAfterProcessExtServiceI(invoiceContext);
				ErCloudFrameworkCache.removeCache(super.getView().getPageId(), "isProxyView");
			}
			// The click key is cleared after a completed import, so a later callback is not
			// matched to this button.
			this.getView().getPageCache().remove("invoice.ClickKey");
		} catch (InvoiceCloudException e) {
			this.getView().showErrorNotification(ResManager.loadKDString("【发票导入】异常：",
					"AbstractImportInvoicePlugin_0", "fi-er-business", new Object[0]));
			log.error("【发票导入】异常：", e);
		}
	}

	public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
		// Default pre-handling step; each factory method builds a new service bound to the given
		// context, and subclasses override these to change a step.
		return new PreHandleInvoiceServiceImpl(invoiceContext);
	}

	public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
		// Default before-import step does nothing.
		return new DoNothingImpl(invoiceContext);
	}

	public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
	}

	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		return new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), getModel());
	}

	public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
		// Default before-create-item, create-item and after-create-item steps are all
		// DoNothingImpl.
		return new DoNothingImpl(invoiceContext);
	}

	public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		// Default creation writes invoice entries into this plugin's model.
		return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
	}

	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return new DoNothingImpl(invoiceContext);
	}

	public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return new DoNothingImpl(invoiceContext);
	}

	public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
		// Item mapping uses the subclass's bill type and the full data entity.
		return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(),
				getModel().getDataEntity(true));
	}

	/**
	 * 获取当前页面发票的序列号，如果存在重复导入
	 * 子类可以重写这个方法，单据对应的分录为invoiceentry
	 */
	protected Set<String> getCurrentPageInvoiceSerialNos() {
		// Read from the ext view's model. The set removes repeated serial numbers, and a bill
		// without invoiceentry gives an empty set.
		if (getExtView().getModel().getProperty("invoiceentry") != null) {
			return getExtView().getModel().getEntryEntity("invoiceentry").stream()
					.map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet());
		} else {
		return Collections.emptySet();
		}
	}

	/**
	 * 增加发票校验的实现类
	 */
	protected List<InvoiceValidator> addInvoiceValidators() {
		// Null means no extra validators; registerInvoiceValidators skips it.
		return null;
	}

	/**
	 * Bill type passed to the item-mapping service in getMappingItemImpl.
	 */
	public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

	public String getTaxRegNum() {
		// Empty by default; the delete-attachment request sends whatever a subclass returns.
		return "";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 单据进度条提示回调处理
		if (progressCloseCallBack(closedCallBackEvent.getActionId())) {
			return;
		}
		if (!isPc()) {
			// 手机端走的是customEvent
			return;
		}
		Object returnData = closedCallBackEvent.getReturnData();
		log.info("【发票云】发票云PC前端返回过来的数据为:" + JSON.toJSONString(returnData));
		// 记录日志
		String billNo = "";
		// The bill number is logged only when the entity has one; otherwise "" is logged.
		IDataEntityProperty billNoProp = getModel().getProperty("billno");
		if (billNoProp != null) {
			billNo = (String) getModel().getValue("billno");
		}
		InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, billNo,
				ResManager.loadKDString("【发票云】发票云PC前端返回", "ImportInvoice_0", "fi-er-formplugin", new Object[0]),
				String.format(
						ResManager.loadKDString("【发票云】发票云PC前端返回过来的数据为:%s", "ImportInvoice_1", "fi-er-formplugin",
								new Object[0]),
						JSON.toJSONString(returnData)));
		// Deleted attachments are handled before the null check, so they are processed even when
		// the page returned no data.
		InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<ClosedCallBackEvent>(closedCallBackEvent));
		if (returnData == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equals(actionId, "delete_attach_callback_key")) {
			return;
		}
		// 如果是星环，其他走原来的流程
		InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();
		// The selectBillingPool action switches to the Xh invoice service; every other action uses
		// the default service.
		if (StringUtils.equals(actionId, "selectBillingPool")) {
			invoiceFormPluginService = InvoicePluginServiceFactory.getXhInvoiceService();
		}
		log.info("actionId:" + actionId + ",getCloseCallBackKey:" + getCloseCallBackKey() + ",checkCacheClickKey:"
				+ checkCacheClickKey(actionId));
		// Import runs for the manual key or for the confirmed auto-fill key. Exceptions are shown
		// as an error notification, and the extension call below still runs.
		if (StringUtils.equals(actionId, getCloseCallBackKey()) || checkCacheClickKey(actionId)) {
			try {
				afterImportInvoicePCandMob(invoiceFormPluginService, closedCallBackEvent, null);
			} catch (Exception e) {
				log.error(e);
				getView().showErrorNotification(e.getMessage());
			}
		} else if (StringUtils.equals(actionId, "editinvoice")) {
			// 编辑
			invoiceFormPluginService.afterEditInvoicePC(this, new InvoiceEvent<ClosedCallBackEvent>(closedCallBackEvent));
		}
		log.info("【发票导入】发票导入处理完成后，二开执行后续操作。");
		IFormView view = this.getExtView();
		// Every PC callback that reaches this point with data, whatever its action id, calls
		// finish on the registered AfterSelectInvoice extensions with the ext view.
		afterSelectInvoicePluginProxy.callReplace(proxy -> {
			proxy.finish(view);
			return null;
		});
		log.info("【发票导入】发票导入处理完成后，二开执行后续操作结束。");
	}

	protected void afterImportInvoicePCandMob(InvoiceFormPluginService invoiceFormPluginService,
			ClosedCallBackEvent closedCallBackEvent, CustomEventArgs e) throws Exception {
		// Bills without automapinvoice are treated as not auto-filling.
		IDataEntityProperty automapinvoiceProp = getModel().getProperty("automapinvoice");
		IFormView view = this.getView();
		boolean isAutoMapInvoice = false;
		if (automapinvoiceProp != null) {
			isAutoMapInvoice = (Boolean) getModel().getValue("automapinvoice");
		}
		// 建议扩展 afterImportInvoice
		if (!isAutoMapInvoice) {
			// 非自动回填发票类型的单据
			if (isPc()) {
				invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent<ClosedCallBackEvent>(closedCallBackEvent));
			} else {
				invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent<CustomEventArgs>(e));
			}
		} else {
			// 是否是表头发票
			boolean isHeadImport = StringUtils.equals(getClickKey(), "selectinvoice");
			boolean isEnableSyn = isEnableSynAfterImport(closedCallBackEvent, e);
			log.info("getClickKey：" + getClickKey() + " isEnableSynAfterImport:" + isEnableSyn);
			// 只要是移动端或者是PC的表头发票，则走同步或异步
			if ((isPc() && isHeadImport) || !isPc()) {
				if (isEnableSyn) {
					Map<String, Object> paramMap = new HashMap<>();
					// 选择发票进度条
					paramMap.put("formId", "er_progressbar");
					paramMap.put("showType", ShowType.Modal);
					paramMap.put("needCallBack", Boolean.TRUE);
					ShowPageUtils.showWebForm(paramMap, this);
					// isSyn is set before the thread starts, so process() publishes progress and
					// getView() may return the proxy.
					this.getView().getPageCache().put("isSyn", "true");
					// Runs as an ER_WORK_TASK with the current request context.
					ThreadService.execute(new Runnable() {
						@Override
						public void run() {
							try {
								afterImportInvoice(invoiceFormPluginService, closedCallBackEvent, e);
								view.getActionResult();
							} catch (Exception e1) {
								// Only the first error is kept; a later failure does not overwrite
								// an existing task_error.
								String error = ErCloudFrameworkCache.getValueByPageId(view.getPageId(), "task_error");
								if (error != null && !error.isEmpty()) {
									return;
								}
								ErCloudFrameworkCache.putValueByPageId(view.getPageId(),
										"task_error", e1.getMessage());
							} finally {
								// 100 is written even after an error, so the progress bar always
								// reaches its end.
								ErCloudFrameworkCache.putValueByPageId(view.getPageId(),
										"task_percent", "100");
							}
						}
					}, TaskType.ER_WORK_TASK, RequestContext.get());
				} else {
					// 不需要走异步
					if (isPc()) {
						invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent<ClosedCallBackEvent>(closedCallBackEvent));
					} else {
						invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent<CustomEventArgs>(e));
					}
				}
			} else {
				// 不需要走异步
				if (isPc()) {
					invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent<ClosedCallBackEvent>(closedCallBackEvent));
				} else {
					invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent<CustomEventArgs>(e));
				}
			}
		}
	}

	/****
	 * 选择发票之后的导入处理
	 */
	protected void afterImportInvoice(InvoiceFormPluginService invoiceFormPluginService,
			ClosedCallBackEvent closedCallBackEvent, CustomEventArgs e) throws Exception {
		// PC和移动端分开处理
		if (isPc()) {
			// Hook run on the background thread; subclasses may override it to change
			// background-import behaviour.
			invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent<ClosedCallBackEvent>(closedCallBackEvent));
		} else {
			invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent<CustomEventArgs>(e));
		}
	}
	/****
	 * 选择发票之后，是异步执行还是同步执行
	 * @return  true--异步处理 false-- 同步处理
	 */
	protected Boolean isEnableSynAfterImport(ClosedCallBackEvent closedCallBackEvent, CustomEventArgs event) throws Exception {
		// A true result means background import. invoiceDatas stays null, and the result false,
		// when nothing can be parsed or queried.
		List<InvoiceVO> invoiceDatas = null;
		if (isPc()) {
				// The Xh path is taken when it is enabled globally or the action is
				// selectBillingPool.
				boolean isXhInvoiceService = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()
						|| StringUtils.equals(closedCallBackEvent.getActionId(), "selectBillingPool");
				Object returnData = closedCallBackEvent.getReturnData();
				// 星环对接，星环单独处理
				if (isXhInvoiceService) {
					// Only a JSONObject result is parsed; any other type leaves the invoice list
					// null.
					if (returnData instanceof JSONObject) {
						JSONObject importInvoiceReturnData = (JSONObject) returnData;
						String jsonString = importInvoiceReturnData.toJSONString();
						SimpleXhInvoiceVO simpleXhInvoiceVO =
								JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
						if (simpleXhInvoiceVO == null) {
							return false;
						}
						// 不存在时从data节点解析
						List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
						// When the payload has no invoice list, the "data" array is used; if that
						// is also missing the result is false.
						if (invoiceData == null) {
							JSONArray data = importInvoiceReturnData.getJSONArray("data");
							if (data == null) {
								return false;
							}
							List<InvoiceVO> invoiceVOS = data.toJavaList(InvoiceVO.class);
							simpleXhInvoiceVO.setInvoiceData(invoiceVOS);
						}
						invoiceDatas = simpleXhInvoiceVO.getInvoiceData();
					}
				} else {
					Map<String, String> returnDataMap = (Map<String, String>) returnData;
					// State "0" carries comma-separated serial numbers in msg; for example "S1,S2"
					// becomes {S1, S2} and is queried in one request.
					if ("0".equals(returnDataMap.get("state"))) {
						String serialNosStr = returnDataMap.get("msg");
						serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
						String[] serialNoArr = serialNosStr.split(",");
						Set<String> serialNos = Arrays.stream(serialNoArr).collect(Collectors.toSet());
						try {
							if (serialNos != null && !serialNos.isEmpty()) {
								QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(this, serialNosStr);
								List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, getAfterSelectInvoicePluginProxy());
								if (!CollectionUtils.isEmpty(invoiceVOs)) {
									// The queried invoices are stored as JSON under "isquery" in
									// the callback's own return-data map.
									returnDataMap.put("isquery", JSONArray.toJSONString(invoiceVOs));
								}
								invoiceDatas = invoiceVOs;
							}
						} catch (InvoiceCloudException e) {
							log.error(e);
						} catch (Exception e) {
							throw new KDException(ThrowableHelper.toString(e));
						}
					}
				}
		} else {
			InvoiceEvent invoiceEvent = new InvoiceEvent<>(event);
			String msg = (String) invoiceEvent.getReturnData();
			// Mobile serial numbers are taken from the event text. This query does not pass the
			// extension proxy, and its results go to isqueryInvoiceMap.
			String serialNosStr = InvoicePluginUtils.getOutSideInvoiceSerialNos(msg);
			if (!StringUtils.isBlank(serialNosStr)) {
				QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(this, serialNosStr);
				List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
				if (!CollectionUtils.isEmpty(invoiceVOs)) {
					isqueryInvoiceMap = new HashMap<>();
					getQueryInvoiceMap().put("isquery", JSONArray.toJSONString(invoiceVOs));
				}
				invoiceDatas = invoiceVOs;
			}
		}
		// Invoice types with an enabled merge rule of mergetype 2 count as one each, other types
		// count per invoice. Example: 5 invoices of type X with a rule plus 3 of type Y without
		// gives 1+3 = 4.
		if (invoiceDatas != null && invoiceDatas.size() > 0) {
			Map<String, List<InvoiceVO>> invoiceTypeMap =
									invoiceDatas.stream().collect(Collectors.groupingBy(InvoiceVO::getInvoiceType));
			Set<String> invoicetypes = new HashSet<>(invoiceTypeMap.keySet());
			// 添加发票合并
			invoicetypes.add(InvoiceTypeEnum.key_11.getValue());
			QFilter qFilter = new QFilter("invoicetype", "in", invoicetypes);
			qFilter.and("enable", "=", "1");
			qFilter.and("mergetype", "=", "2");
			Map<Object, DynamicObject> invoiceMergeRule = BusinessDataServiceHelper.loadFromCache("er_invoicemergerule",
					"id,invoicetype", new QFilter[] {qFilter});
			Map<String, List<DynamicObject>> invoiceMergeRuleMap =
					invoiceMergeRule.values().stream().collect(Collectors.groupingBy(rule -> rule.getString("invoicetype")));
			int ruleSize = 0;
			for (Map.Entry<String, List<InvoiceVO>> typeKey : invoiceTypeMap.entrySet()) {
				if (invoiceMergeRuleMap.containsKey(typeKey.getKey())) {
					ruleSize++;
					continue;
				}
				List<InvoiceVO> vos = typeKey.getValue();
				if (vos != null) {
					ruleSize += vos.size();
				}
			}
			// 超过配置的张数开启异步处理
			int synImportInvoiceValue = ErStdConfig.getSynImportInvoiceValue();
			log.info("ruleSize：" + ruleSize + " SynImportInvoiceValue:" + synImportInvoiceValue);
			// Strictly greater: with threshold 4, a count of 4 imports directly and 5 runs in the
			// background.
			if (ruleSize > synImportInvoiceValue) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 处理选择发票逻辑之后的进度条问题
	 */
	private boolean progressCloseCallBack(String event) {
		log.info("closedCallBackEvent.getActionId():" + event);
		// Only the er_progressbar action is handled. It refreshes the view, clears progress and
		// isSyn, shows and clears any task error and then any sync tip, and returns true so
		// closedCallBack stops.
		if (StringUtils.equals("er_progressbar", event)) {
			//  判断是否存在异常信息
			this.getView().updateView();
			String pageId = this.getView().getPageId();
			ErCloudFrameworkCache.removeCache(pageId, "task_percent");
			this.getView().getPageCache().remove("isSyn");
			String taskError = ErCloudFrameworkCache.getValueByPageId(pageId, "task_error");
			if (StringUtils.isNotBlank(taskError)) {
				this.getView().showMessage(ResManager.loadKDString("部分数据导入异常，详情如下。",
						"EntryImportBillFormPlugin_1", "fi-er-formplugin", new Object[0]),
						taskError, MessageTypes.Default);
				ErCloudFrameworkCache.removeCache(pageId, "task_error");
			}
			String synTipMessage = ErCloudFrameworkCache.getValueByPageId(pageId, "synTipMessage");
			if (StringUtils.isNotBlank(synTipMessage)) {
				this.getView().showMessage(synTipMessage);
				ErCloudFrameworkCache.removeCache(pageId, "synTipMessage");
			}
			return true;
		}
		return false;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// PC results arrive through closedCallBack, so PC ignores custom events.
		if (isPc()) {
			return;
		}
		// 记录日志
		String billNo = "";
		if (getModel().getProperty("billno") != null) {
			billNo = (String) getModel().getValue("billno");
		}
		// 手机端走的是customEvent
		String msg = e.getEventArgs();
		String eventName = e.getEventName();
		log.info("【发票云】外部 发票助手返回事件名称：" + eventName + "，返回：" + msg);
		InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo,
				ResManager.loadKDString("采集发票序列号", "ImportInvoice_4", "fi-er-formplugin", new Object[0]), msg);

		// 处理删除的附件
		InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<CustomEventArgs>(e));

		if (this instanceof InvoiceMobClientInterface) {
			// The event name must match the client's name, ignoring case, and a click key must be
			// cached.
			if (((InvoiceMobClientInterface) this).getCustomeEventName().equalsIgnoreCase(eventName)) {
				// 如果找不到当前处理标识,跳过
				if (!isCurrentClickKey()) {
					return;
				}
				try {
					// 如果是外部费用工具，其他走原来的流程
					InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory
							.getOutSideInvoiceService();
					afterImportInvoicePCandMob(invoiceFormPluginService, null, e);
					log.info("发票导入处理完成后，二开执行后续操作");
					afterSelectInvoicePluginProxy.callReplace(proxy -> {
						proxy.finish(this.getView());
						return null;
					});
					log.info("end 发票导入处理完成后，二开执行后续操作");
					// Delete icons are reapplied because the import changed the invoice rows.
					invoiceDeletePageRule(isDeleting());
				} catch (Exception e2) {
					log.error(e2);
					getView().showErrorNotification(e2.getMessage());
				}

			}
		}
	}

	public IFormView getExtView() {
		// Returns getView(), so a background import sees the proxy when both flags are set;
		// subclasses may return another view.
		return this.getView();
	}

	/**
	 * 编辑发票结果处理
	 */
	public void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {
	}

	public DynamicObject getCostCompanyDO() {
		// The field comes from getCostCompanyKey(); the result is null when the field is empty.
		return (DynamicObject) getModel().getValue(getCostCompanyKey());
	}

	/**
	 * Chooses whether the expense date is used, stored in the config by buildInvoiceConfig.
	 */
	protected abstract boolean isUseExpenseDate();

	protected boolean handleXhInvoice(AbstractImportInvoicePlugin plugin,
			SimpleXhInvoiceVO simpleXhInvoiceVO, IDataModel model) {
		// The list must not be null. A non-empty list runs executeProcess on the given plugin,
		// which may not be this one, and returns true.
		List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();
		if (!queryInvoiceDetail.isEmpty()) {
			plugin.executeProcess(queryInvoiceDetail);
			return true;
		}
		log.info("星瀚发票云返回发票数据为空");
		return false;
	}

	/**
	 * 附件面板标识
	 */
	public String getAttachmentPanelId() {
		// Default key of the attachment panel; subclasses with another panel override it.
		return "attachmentpanel";
	}

	/**
	 * Company whose settings decide invoice currency and tax offset; subclasses read it from the
	 * data entity.
	 */
	protected abstract DynamicObject getCompany(DynamicObject dataEntity);

	protected DynamicObject getCompany() {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		return getCompany(dataEntity);
	}

	protected long getInvoiceCurrency() {
		// 申请人所在公司的本位币币种为发票结果的币种
		DynamicObject company = getCompany(this.getModel().getDataEntity(true));
		if (company != null) {
			Long companyId = ErCommonUtils.getPk(company);
			log.info("申请人公司ID为null，companyId：" + companyId);
            if (companyId != null) {
                    return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
                }
		} else {
            log.info("申请人公司为空");
        }
        return 1;
	}

	protected boolean isOrgOffset() {
		// Offset is decided from the primary keys of the applicant company and the cost company
		// together.
		return InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(getCompany()),
				ErCommonUtils.getPk(getCostCompanyDO()));
	}

	protected boolean isNonOffsetImportTaxAmout() {
		// Reads the cost company's invoice-cloud setting for importing non-deductible tax.
		return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(getCostCompanyDO()));
	}

	private boolean isCurrentClickKey() {
		// A blank key gives false. Otherwise it is compared with getClickKey(), which reads the
		// same cache entry, so any non-blank key gives true.
		String key = getPageCache().get("invoice.ClickKey");
		if (StringUtils.isBlank(key)) {
			return false;
		}
		if (StringUtils.equals(getClickKey(), key)) {
			return true;
		}
		return false;
	}

	protected void setClickKey(String key) {
		// Shared with isCurrentClickKey and cleared by executeProcess after a completed import.
		getPageCache().put("invoice.ClickKey", key);
	}

	protected String getClickKey() {
		return getPageCache().get("invoice.ClickKey");
	}

	public PluginProxy<AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
		return afterSelectInvoicePluginProxy;
	}

	/**
	 * 扩展点进行处理后的后续处理
	 */
	private void loadAfterProcessExtServiceI(InvoiceContext context) {
		// The extension service is looked up as a singleton; if none is registered, this step is
		// skipped.
		IAfterProcessExtService afterService =
				InvoiceServiceFactory.getSingletonService(IAfterProcessExtService.class);
		if (afterService != null) {
			afterService.afterProcess(getView(), context);
		}
	}

	/**
	 * 扩展点进行处理后的后续数据处理
	 */
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		// iscurrency becomes true when the entries have no currency ids, or only null, or only 0.
		// For example {null} or {0} sets it, while {1} or {0, 1} leaves it unchanged; it is never
		// set to false here.
		if (getModel().getProperty("iscurrency") != null) {
			Set<Long> invoiceCurrencyId = context.getInvoiceEntryBOs().stream()
					.map(bo -> bo.getInvoiceCurrencyId())
					.collect(Collectors.toSet());
			if (invoiceCurrencyId.isEmpty() ||
					(invoiceCurrencyId.size() == 1 &&
										(invoiceCurrencyId.contains(null) || invoiceCurrencyId.contains(0L)))) {
				getModel().setValue("iscurrency", Boolean.TRUE);
			}
		}
	}

	@Override
	public void pagerClick(PagerClickEvent event) {
		//表格控件分页获取焦点时触发
		invoiceDeletePageRule(isDeleting());
	}

	/**
	 * 扩展点进行处理后的后续界面处理
	 */
	protected void loadAfterProcessUpdateView() {
		// Locks the automatic-mapping switch once invoices have been imported.
		this.getView().setEnable(Boolean.FALSE, new String[] {"automapinvoice"});
	}

	public boolean isNewPlugin() {
		return isNewPlugin;
	}

	protected String getCostCompanyKey() {
		// Default field of the cost company; subclasses with another field override this.
		return "costcompany";
	}

	protected void importInvoiceMob(String key) {
		setClickKey(key);
		long orgId;
		// Without a cost company, the organization comes from the current request context.
		Object org1 = getCostCompanyDO();
		if (null == org1) {
			RequestContext requestContext = RequestContext.get();
			orgId = requestContext.getOrgId();
		} else {
			orgId = ((DynamicObject) org1).getLong("id");
		}
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
		if (config == null) {
			getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。",
					"ImportInvoiceForTripReimGridMobPlugin_0", "fi-er-formplugin", new Object[0]));
			return;
		}
		String firmName = config.getFirmname();
		if (StringUtils.isBlank(firmName)) {
			getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
					"ImportInvoiceForTripReimGridMobPlugin_1", "fi-er-formplugin", new Object[0]));
			return;
		}
		log.info("打开小程序，选择发票");
		IDataModel model = getExtView().getModel();
		DynamicObject dataEntity = model.getDataEntity();
		Long billId = (Long) dataEntity.getPkValue();
		// A bill without a primary key gets a new id, written into the model, so the request
		// carries the same id the bill will use.
		if (billId == null || Objects.equals(billId, 0L)) {
			// 新单据，生成主键
			billId = ORM.create().genLongId(model.getDataEntityType());
			model.setValue("id", billId);
		}
		ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
		importRequestParam.setBillId(String.valueOf(billId));
		importRequestParam.setInvoiceCompanyId(orgId);
		importRequestParam.setTaxRegNum(config.getTaxRegnum());
		importRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
		// The mobile page answers with IMPORT_INVOICE_IN_MOB; on mobile, results are then
		// processed through customEvent.
		InvoiceService.getInstanceService().showImportInvoicePageInMob(this,
				model, new CloseCallBack(this,
				IMPORT_INVOICE_IN_MOB), importRequestParam);
	}

	@Override
	public IFormView getView() {
		// The proxy is returned only when isSyn is in the page cache and isProxyView is in the
		// framework cache; a new proxy is built on each such call.
		if (super.getView().getPageCache().get("isSyn") !=  null
				&& ErCloudFrameworkCache.getValueByPageId(super.getView().getPageId(), "isProxyView") != null){
			return new SynInvoiceViewProxy(super.getView()).getInstance();
		}
		return super.getView();
	}

	public Map getQueryInvoiceMap() {
		// Null until a mobile query returns invoices.
		return isqueryInvoiceMap;
	}

	/**
	 * 发票分录体的删除图标的关联参数
	 */
	private static class ConfirmTransferBO {

		/**
		 * 要删除的行
		 */
		private List<Integer> deleteIds;

		/**
		 * 要操作的分录实体
		 */
		private String entryName;

		/**
		 * 确认是否删除，true 同意操作
		 */
		private boolean isOK;

		/**
		 * isOK
		 * @return isOK
		 */
		public boolean isOK() {
			return isOK;
		}

		/**
		 * setOK
		 * @param OK OK
		 */
		public void setOK(boolean OK) {
			isOK = OK;
		}

		/**
		 * getDeleteIds
		 * @return deleteIds
		 */
		public List<Integer> getDeleteIds() {
			return deleteIds;
		}

		/**
		 * setDeleteIds
		 * @param deleteIds deleteIds
		 */
		public void setDeleteIds(List<Integer> deleteIds) {
			this.deleteIds = deleteIds;
		}

		/**
		 * getEntryName
		 * @return entryName
		 */
		public String getEntryName() {
			return entryName;
		}

		/**
		 * setEntryName
		 * @param entryName entryName
		 */
		public void setEntryName(String entryName) {
			this.entryName = entryName;
		}
	}
}
