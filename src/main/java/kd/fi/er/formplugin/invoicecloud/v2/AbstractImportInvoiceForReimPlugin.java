/*
 * Runs the invoice side of reimbursement-type bill forms: it registers the ordered invoice-import
 * services, checks the buyer name and tax number of VAT invoice rows against the invoice cloud
 * settings of the cost-bearing company, and drives the invoice panel, delete button and item
 * tax-amount editability. A cost-company change flows through updateInvoiceValidateInfo into
 * groupValidate or orgValidate, and both end in validateMsg, which writes each row's verdict.
 * Submit is intercepted: beforeDoOperation calls invoiceAmountValidator, which may cancel and show
 * a confirm, parking the operate option in the page cache under "invoice". confirmCallBack reads
 * that option back, marks it confirmed and re-invokes submit. Several helpers save and restore the
 * model's data-changed flag so these display fields do not leave the bill marked as edited.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.OperateOptionUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses must supply setDeleteAttachButtonVisible; the service factory methods called in
 * processInvoiceVO are hooks they can override to change individual pipeline steps.
 */
public abstract class AbstractImportInvoiceForReimPlugin extends AbstractImportInvoicePlugin {

	private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPlugin.class);
	/**
	 * 提交确认字段 resubmit确认标识
	 */
	private static final String INVOICE_SUBMIT_KEY = "invoice_Submit_Key";
	/**
	 * 记录开启发票云，提交时，是否触发过发票金额超限提示
	 */
	private static final String INVOICE_AFTER_SUBMIT_KEY = "invoice_After_Submit_Key";


	/**
	 * 单据附件面板
	 */
	protected final String INVOICE_ATTACH_PANEL_MB = "invoiceattachpanel";
	/**
	 * 删除发票弹框
	 */
	public static final String DELETE_ATTACH_CALLBACK_KEY = "delete_attach_callback_key";
	/**
	 * 删除发票
	 */
	protected final String DELETE_ATTACH = "deleteattach";
	/**
	 * 删除发票链接
	 */
	protected final String DELETE_ATTACH_HYPERLINK = "deleteattach_hyperlink";
	/**
	 * 查看发票区块内查看发票链接
	 */
	protected final String QUERY_ATTACH_HYPERLINK = "queryattach_hyperlink";
	/**
	 * Returns "expenseentryentity" when the model has that field, and "entryentity" when the model
	 * has "tripentry". The trip check tests one key but returns another. It yields "" when neither
	 * field exists, so callers must handle an empty key.
	 */
	protected String getItemEntryEntityKey() {
		if(getModel().getProperty("expenseentryentity")!=null){
			return "expenseentryentity";
		}
		if(getModel().getProperty("tripentry")!=null){
			return "entryentity";
		}

		return "";
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {DELETE_ATTACH_HYPERLINK,QUERY_ATTACH_HYPERLINK});
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		updateInvoiceLabelShow();
		setDeleteAttachButtonVisible();
		itemAmountEdit(null);
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		final IDataModel model = getModel();
		if (StringUtils.equals(name, this.getCostCompanyKey())) {
			DynamicObject newCostCompanyDO = (DynamicObject) newValue;
			if(newValue != null){
				// Rows are re-validated only when invoice cloud is enabled for the new cost
				// company, while the panel and item tax amounts refresh either way.
				boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
				if(invoiceIsEnabled){
					this.updateInvoiceValidateInfo((Long) newCostCompanyDO.getPkValue());
				}
				this.updateInvoiceLabelShow();
				InvoiceUtils.costChageRefreshItemTaxAmount(model, (Long) newCostCompanyDO.getPkValue());
			}
			this.setDeleteAttachButtonVisible();

		} else if(StringUtils.equals(name, "company")) {
			DynamicObject newCompany = (DynamicObject) newValue;
			// The new company may be null; on PC itemAmountEdit then falls back to the model
			// value, which by this point already holds the new value.
			itemAmountEdit(newCompany);
		}
	}

	/**
	 *   移动端和PC端批量上传发票时，要去根据开票公司的税号和开票公司名称匹配发票抬头，如果不一致，要进行提示展示。
	 */
	protected void updateInvoiceValidateInfo(Long companyId) {

		// A pattern of "2" together with more than one configured name selects per-group
		// validation below.
		String result = ErStdConfig.get("invoicecloud.configpattern");
		InvoiceCloudCfgBO cfgbo = KingdeeInvoiceCloudConfig.getConfig(companyId);
		// Without an invoice cloud config for the company, rows keep their previous verdicts and
		// messages.
		if (cfgbo == null) {
			return;
		}
		String companyName = KingdeeInvoiceCloudConfig.getCompanyNameBy(companyId);
		String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(companyId);
		List<String> companyNames = Lists.newArrayList();
		List<String> taxRegNums = Lists.newArrayList();
		// A name containing "=" is split into parallel lists, and index i of the names pairs with
		// index i of the tax numbers. For example, "A=B" with "111=222" gives [A, B] and [111,
		// 222]. The tax string is expected to hold the same number of parts.
		if (companyName != null && companyName.contains("=")) {
			// 参数多集团的情况，此时税号与发票主体一一对应
			companyNames = Arrays.asList(companyName.split("=")).stream()
					.map(v -> InvoiceUtils.removeSign(v))
					.collect(Collectors.toList());
			taxRegNums = Arrays.asList(taxRegNum.split("="));
		}

		IDataModel model = this.getModel();
		int invoiceCount = model.getEntryRowCount("invoiceentry");
		Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
		// Non-VAT rows are skipped, so their earlier validation fields stay as they were.
		for (int rowIndex = 0; rowIndex < invoiceCount; rowIndex++) {
			String invoiceType = (String) model.getValue("invoicetype", rowIndex);
			if (!vatInvoice.contains(invoiceType)) {
				// 只校验增值税发票
				continue;
			}

			// In every other case the single-org check compares the raw strings. With "A=B" but a
			// pattern other than "2", the whole "A=B" is compared against the buyer name.
			if (StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2") && companyNames.size() > 1) {
				// 多集团且有名称
				groupValidate(model, rowIndex, companyNames, taxRegNums);
			} else {
				orgValidate(model, rowIndex, companyName, taxRegNum);
			}
		}
	}

	/**
	 * Verdicts are " " for not checked, "1" for pass and "0" for fail. If the buyer name is blank
	 * both stay " ", and the tax number is not checked at all.
	 */
	private void groupValidate(IDataModel model, int rowIndex, List<String> companyNames, List<String> taxRegNums) {

		String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
		String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
		String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);

		String passVerifyBuyerName = " ";
		String passVerifyBuyerTaxNo = " ";
		if (StringUtils.isNotBlank(buyerCompanyName)) {
			// 发票名称不为空
			buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
			// The loop keeps scanning after a name match whose tax number differs, so a repeated
			// name can still pass on a later index. With names [A, A], taxes [1, 2] and buyer A/2,
			// i=0 sets only the name to "1", then i=1 matches the tax and stops.
			for (int i = 0; i < companyNames.size(); i++) {
				String companyName = companyNames.get(i);
				if (StringUtils.equals(companyName, buyerCompanyName)) {
					// 发票名称同参数名称一致，此时验证税号是否一致
					passVerifyBuyerName = "1";
					if (StringUtils.equals(taxRegNums.get(i), buyerTaxNo)) {
						// 税号同组织一致
						passVerifyBuyerTaxNo = "1";
						break;
					}
				}
			}

			// The personal-invoice flag "1" overrides any match result back to unchecked.
			if(StringUtils.equals(personalInvoice,"1")) {// 是个人开票，则不校验
				passVerifyBuyerName = " ";
				passVerifyBuyerTaxNo = " ";
			}else {
				if (!StringUtils.equals(passVerifyBuyerName, "1")) {
					// 没有存在的发票名称
					passVerifyBuyerName = "0";
					passVerifyBuyerTaxNo = "0";
				}
				if (StringUtils.equals(passVerifyBuyerName, "1") && !StringUtils.equals(passVerifyBuyerTaxNo, "1")) {
					passVerifyBuyerTaxNo = "0";
				}
			}
		}
		validateMsg(passVerifyBuyerName, passVerifyBuyerTaxNo, rowIndex);
	}

	/**
	 * Unlike groupValidate, the tax number is checked even when the buyer name is blank. A blank
	 * configured name or tax number counts as a mismatch unless the invoice is personal.
	 */
	private void orgValidate(IDataModel model, int rowIndex, String companyName, String taxRegNum) {
		String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
		String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
		String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);

		// 参数中的公司单个存在，正常判断
		String passVerifyBuyerName = " ";
		String passVerifyBuyerTaxNo = " ";

		if (StringUtils.isNotBlank(buyerCompanyName)) {
			// 发票名称不为空
			buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
			companyName = InvoiceUtils.removeSign(companyName);
			if (StringUtils.isNotBlank(companyName) && StringUtils.equals(companyName, buyerCompanyName)) {
				// 名称一致
				passVerifyBuyerName = "1";
			} else if (!StringUtils.equals(personalInvoice, "1")) {
				// 不是个人开票
				passVerifyBuyerName = "0";
			}
		}
		if (StringUtils.isNotBlank(taxRegNum) && StringUtils.equals(taxRegNum, buyerTaxNo)) {
			// 税号一致
			passVerifyBuyerTaxNo = "1";
		} else if (!StringUtils.equals(personalInvoice, "1")) {
			// 不是个人开票
			passVerifyBuyerTaxNo = "0";
		}

		// Applied last, so a personal invoice is never flagged, whatever the comparisons found.
		if (StringUtils.equals(personalInvoice, "1")) {
			// 个人开票不验证
			passVerifyBuyerName = " ";
			passVerifyBuyerTaxNo = " ";
		}
		validateMsg(passVerifyBuyerName, passVerifyBuyerTaxNo, rowIndex);
	}

	/**
	 * Builds the row message from up to three parts joined by a full-width comma: name mismatch,
	 * tax mismatch and consecutive-number flag ("sequencenum" equal to "1"). It then stores the
	 * message and both verdicts on the row. Callers here ignore the returned text.
	 */
	private String validateMsg(String passVerifyBuyerName, String passVerifyBuyerTaxNo, int rowIndex) {
		IDataModel model = this.getModel();
		// 显示结论
		StringBuilder validateMsg = new StringBuilder();
		String sequenceNum = (String) this.getModel().getValue("sequencenum", rowIndex);
		if (StringUtils.equals(passVerifyBuyerName, "0")) {
			validateMsg.append(
					ResManager.loadKDString("发票抬头与企业名称不一致。", "AbstractImportInvoiceForReimPlugin_1", "fi-er-formplugin"));
		}
		if (StringUtils.equals(passVerifyBuyerTaxNo, "0")) {
			// The separator is added only when earlier text exists, so a single problem gets no
			// leading comma.
			if (StringUtils.isNoneBlank(validateMsg)) {

				validateMsg.append('，');
			}
			validateMsg.append(
					ResManager.loadKDString("发票税号与企业税号不一致", "AbstractImportInvoiceForReimPlugin_2", "fi-er-formplugin"));
		}
		if (StringUtils.equals(sequenceNum, "1")) {
			if (StringUtils.isNoneBlank(validateMsg)) {

				validateMsg.append('，');
			}
			validateMsg.append(
					ResManager.loadKDString("发票连号", "AbstractImportInvoiceForReimPlugin_11", "fi-er-formplugin"));
		}
		model.setValue("validatemessage", validateMsg, rowIndex);
		model.setValue("passverifybuyername", passVerifyBuyerName, rowIndex);
		model.setValue("passverifybuyertaxno", passVerifyBuyerTaxNo, rowIndex);
		return validateMsg.toString();
	}

	/**
	 * 处理发票
	 */
	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) {

		// The twelve services below are created against the same context and registered in the
		// argument order of addProcessServices. Four are built directly here and cannot be swapped
		// through the factory hooks.
		IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext); // 导入之前 实现类
		IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);// 校验是否重复
		IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext); // 填充项目
		IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(
				invoiceContext, getView().getEntityId());
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		IInvoiceService mappingExpenseOrTripItemInvoiceService = getMappingItemImpl(invoiceContext);
		IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);

		IInvoiceService BeforeCreateItemServiceImpl=  getBeforeCreateItemServiceImpl(invoiceContext);
		IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());
		IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext); // 处理发票
		IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);
		IInvoiceService afterCreateExpenseOrTripItemService = getAfterCreateExpenseOrTripItemService(invoiceContext);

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
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// Item offsets are recomputed after the parent has refreshed the view from the processed
		// invoices.
		InvoiceOffsetUtils.updateItemOffset(this.getExtView());
	}

	@Override
	protected String getCostCompanyKey() {
		return "costcompany";
	}

	@Override
	public DynamicObject getCostCompanyDO() {
		return (DynamicObject)this.getModel().getValue(this.getCostCompanyKey());
	}

	@Override
	public String getTaxRegNum() {
		// An empty string is returned when no cost company is set, which callers must treat as no
		// tax number.
		DynamicObject costCompanyDO = this.getCostCompanyDO();
		if (costCompanyDO == null) {
			log.info("当前单据费用承担公司为空");
			return "";
		} else {
			return KingdeeInvoiceCloudConfig.getTaxRegNum((Long)costCompanyDO.getPkValue());
		}
	}

	protected List<String> getAllSerialNos(){
		return InvoiceServiceHelper.getAllSerialNos(this.getModel());
	}

	/**
	 * Returns a new empty list when the item has no linked invoices, otherwise one serial number
	 * per linked head row, in head-entry order.
	 */
	protected List<String> getSerialNosByItemEntryId(Long entryId) {
		List<DynamicObject> invoiceHeadDOs = this.getInvoiceHeadDOsByItemEntryId(entryId);
		if (invoiceHeadDOs.isEmpty()){
			return new ArrayList<>(0);
		}

		return invoiceHeadDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList());
	}

	/**
	 * An id of 0 returns an immutable empty list. Otherwise the item rows act as a join table:
	 * their "invoiceheadentryid" values for the given item are collected, then head rows whose
	 * primary key is in that set are kept.
	 */
	protected List<DynamicObject> getInvoiceHeadDOsByItemEntryId(Long entryId){
		if (Objects.equals(entryId, 0L)){
			return Collections.emptyList();
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
		DynamicObjectCollection invoiceItemEntryDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");

		Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream()
				.filter(invoiceItem -> Objects.equals(invoiceItem.getLong("itementryid"), entryId))
				.map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());

		return invoiceHeadEntryDOs.stream()
						.filter(invoiceHead -> invoiceHeadEntryIds.contains(invoiceHead.getPkValue()))
						.collect(Collectors.toList());
	}

	/**
	 * Head rows are matched when their number is in one set and their code is in the other, tested
	 * independently rather than as pairs. Numbers {1, 2} with codes {A, B} also match a head row
	 * (1, B). The matched serial numbers are then looked up as "keyserialno" in the merge entry,
	 * and their "serialno_merge" values are returned, duplicates included.
	 */
	protected List<String> getSerialNosByInvoiceNoAndCode(Set<String> invoiceNos, Set<String> invoiceCodes){
		List<String> serialNos = new ArrayList<>();
		if (invoiceNos.isEmpty() || invoiceCodes.isEmpty()) {
			log.info("发票号码或发票代码为空, 不需要查询发票序列号. invoiceNos: {}, invoiceCodes: {}", invoiceNos, invoiceCodes);
			return serialNos;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
		DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
		// Bill types without a merge entry keep an empty collection and so always return an empty
		// list below.
		boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
		if (hasInvoiceMergeEntry){
			invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
		}
		if (invoiceHeadEntryDOs.isEmpty() || invoiceMergeEntryDOs.isEmpty()){
			log.info("发票信息分录或发票合并信息分录为空, 不需要查询发票序列号. invoiceHeadEntryDOs: {}, invoiceMergeEntryDOs: {}", invoiceHeadEntryDOs, invoiceMergeEntryDOs);
			return serialNos;
		}

		Set<String> keySerialNos =
				invoiceHeadEntryDOs.stream().filter(invoiceHead -> {
					String invoiceNo = invoiceHead.getString("invoiceno");
					String invoiceCode = invoiceHead.getString("invoicecode");
					return invoiceNos.contains(invoiceNo) && invoiceCodes.contains(invoiceCode);
				}).map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toSet());
		if (keySerialNos.isEmpty()){
			log.info("根据发票号码,发票代码未查询到对应发票.发票号码:" + invoiceNos + ",发票代码:" + invoiceCodes);
			return serialNos;
		}

		serialNos = invoiceMergeEntryDOs.stream()
				.filter(invoiceMerge -> keySerialNos.contains(invoiceMerge.getString("keyserialno")))
				.map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
				.collect(Collectors.toList());

		return serialNos;
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final String entityName = e.getEntryProp().getName();
		// Only deletions from the invoice entry are vetted; other entries pass through untouched.
		if (StringUtils.equals(entityName, "invoiceentry")) {
			int[] rowIndexs = e.getRowIndexs();
			if (rowIndexs == null || rowIndexs.length == 0) {
				return;
			}

			DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
			List<DynamicObject> needDelHeadDOs = new ArrayList<>(rowIndexs.length);
			for (int rowIndex : rowIndexs){
				// Indexes past the end of the collection are ignored rather than raising an error.
				if (rowIndex < invoiceHeadDOs.size()){
					needDelHeadDOs.add(invoiceHeadDOs.get(rowIndex));
				}
			}
			boolean fromBusiTrip = needDelHeadDOs.stream()
					.anyMatch(invoiceHead -> StringUtils.equals(invoiceHead.getString("invoicefrom"), InvoiceFrom.TripBusiness.getValue()));
			final boolean allowdeleteinvoice = Boolean.parseBoolean(this.getView().getPageCache().get("allowdeleteinvoice"));
			// A single trip-business invoice among the selected rows cancels the whole deletion
			// unless the page cache allows it. A missing cache value parses as false.
			if (!allowdeleteinvoice && fromBusiTrip) {
				e.setCancel(true);
				// The deletion stays cancelled here; only the tip is suppressed when the page
				// cache marks an entry deletion that skips invoice checks.
				if (Boolean.parseBoolean(this.getView().getPageCache().get("deleteentryentitynocheckinvoiceentry"))) {
					return;
				}
				this.getView().showTipNotification(
						ResManager.loadKDString("月结订单发票不允许删除。", "AbstractImportInvoiceForReimPlugin_3", "fi-er-formplugin"));
			}
		}
	}

	/**
	 * 按钮操作后
	 *
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String key = afterDoOperationEventArgs.getOperateKey();
		// Unsubmit and no-approval switch invoice cloud use back on through the parent; any
		// successful operation then refreshes the panel.
		if (StringUtils.equals(key, "unsubmit") || StringUtils.equals(key, "noapproval")) {
			this.updateInvoiceCloudEnable();
		}
		if ((afterDoOperationEventArgs.getOperationResult() != null) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			this.updateInvoiceLabelShow();
		}
	}

	/**
	 * 根据发票分录及发票云配置确定显示还是隐藏发票面板
	 */
	protected void updateInvoiceLabelShow() {
		// Applies only on mobile. The panel shows when invoice rows exist, or when the cost
		// company has invoice cloud enabled, or, for trip reimbursements only, when the company
		// parameter "isusedmonthlyinvoiceentry" equals 1. With no rows and no cost company it
		// stays hidden.
		if (this.isPc()) {
			return;
		}

		if (this.getModel().getDataEntity(true).getDynamicObjectType().getProperties().get("invoiceentry") == null) {
			return;
		}

		boolean isShowInvoicePanel = false;
		DynamicObjectCollection invoiceEntryDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
		if (invoiceEntryDOs.size() > 0) {
			isShowInvoicePanel = true;

		}else {
			DynamicObject CostCompanyDO = this.getCostCompanyDO();
			if(CostCompanyDO != null){
				Long companyId = (Long) CostCompanyDO.getPkValue();
				boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(companyId);
				if(invoiceIsEnabled){
					isShowInvoicePanel = true;
				}else{
					if (ErEntityTypeUtils.isTripReimburseBill(this.getModel().getDataEntityType().getName())){
						int showInvoiceEntry = SystemParamterUtil.getloancheckparam(companyId, "isusedmonthlyinvoiceentry");
						if (showInvoiceEntry == 1)
							isShowInvoicePanel = true;
					}
				}

			}
		}

		invoicePanelForMob(isShowInvoicePanel);
	}

	/**
	 * 设置“删除发票”按钮是否可见
	 */
	protected abstract void setDeleteAttachButtonVisible();

	@Override
	protected void setInvoiceCloudEnable(boolean isEnable) {
		String key = this.invoiceCloudEnableKey();
		// The value is written only when the bill type has the field. The data-changed flag is
		// then set to false regardless of its earlier state.
		if (this.getModel().getDataEntityType().getProperty(key) != null) {
			this.getModel().setValue(key, Boolean.valueOf(isEnable));
		}

		this.getModel().setDataChanged(false);
	}

	@Override
	protected String invoiceCloudEnableKey() {
		String entityId = this.getView().getEntityId();
		// Trip reimbursements and the "er_tripreimexpenseitem_m" entity use "invoicecloudenable";
		// every other bill uses "isenableinvoice".
		if (ErEntityTypeUtils.isTripReimburseBill(entityId) || StringUtils.equals(entityId, "er_tripreimexpenseitem_m")) {
			return "invoicecloudenable";
		} else {
			return "isenableinvoice";
		}
	}

	protected void invoicePanelForMob(boolean isShow) {
		// The dirty flag is saved first and restored after the write, so toggling the panel does
		// not prompt an unsaved-changes warning.
		boolean isDataChange = this.getModel().getDataChanged();
		if (this.getModel().getDataEntityType().getProperty("isshowinvoicepanel") != null) {
			this.getModel().setValue("isshowinvoicepanel", Boolean.valueOf(isShow));
			this.getView().updateView("isshowinvoicepanel");
		}
		this.getModel().setDataChanged(isDataChange);
	}


	/**
	 * 设置行事项含税金额是否可编辑
	 */
	protected void itemAmountEdit(DynamicObject company) {
		final IDataModel model = this.getModel();
		boolean isDataChange = model.getDataChanged();
		// On PC the given company is used when present, otherwise the model's "company". On mobile
		// the parameter is ignored and billCompany4Mob supplies the id. Either way the dirty flag
		// is restored afterwards.
		if (this.isPc()) {
			boolean allowEdit = true;
			if (company != null) {
				allowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(company));
			} else  {
				allowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(model.getValue("company")));
			}
			if(model.getDataEntityType().getProperty("itemamountedit") != null){
				this.getModel().setValue("itemamountedit",allowEdit);
			}
		}else {
			if(model.getDataEntityType().getProperty("itemamountedit") != null)
				model.setValue("itemamountedit", ErCommonUtils.isAllowEditTaxAndTaxrate(billCompany4Mob()));

		}
		this.getModel().setDataChanged(isDataChange);

	}



	/**
	 * 获得移动端单据的申请人公司
	 */
	protected long billCompany4Mob() {
		IDataModel model = this.getModel();
		long companyid = 0L;
		if (model.getDataEntityType().getProperty("company") != null) {
			companyid = ErCommonUtils.getPk(model.getValue("company"));
		}

		return companyid;
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Editability is recomputed on every load and new-bill creation, so it follows the current
		// company's setting.
		itemAmountEdit(null);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		itemAmountEdit(null);
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		final String operateKey = operate.getOperateKey();
		// Only submit is checked. It is skipped when an "afterconfirm" variable exists on the
		// option, and also when "isValidate" is already "1" from an earlier pass.
		if (StringUtils.equals(operateKey, "submit")) {
			RefObject<Boolean> hasNotBeenConfirmed = new RefObject<Boolean>();
			final boolean bl = operate.getOption().tryGetVariableValue("afterconfirm", hasNotBeenConfirmed);
			if (!bl) {
				String isValidate = ((Submit) args.getSource()).getOption().getVariables().get("isValidate");
				if (StringUtils.equals(isValidate, "1")) {
					return;
				}
				IDataModel model = this.getModel();

				final String entityId = this.getView().getEntityId();
				// Only public, daily and trip reimbursements and the checking pay bill are
				// checked; any other entity leaves type null and skips validation.
				InvoiceUtils.BillEntityType type = null;
				if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
					type = InvoiceUtils.BillEntityType.PublicReimburse;
				} else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
					type = InvoiceUtils.BillEntityType.DailyReimburse;
				} else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
					type = InvoiceUtils.BillEntityType.TripReimburse;
				} else if (StringUtils.equals(entityId, "er_checkingpaybill")) {
					type = InvoiceUtils.BillEntityType.CheckingPayBill;
				} else {
					type = null;
				}
				if (type != null && model.getDataEntityType().getProperty("invoiceentry") != null) {
					this.invoiceAmountValidator(args, type);
					((Submit) args.getSource()).getOption().setVariableValue("isValidate","1");
				}
			}
		}
	}

	protected void invoiceAmountValidator(final BeforeDoOperationEventArgs args, final InvoiceUtils.BillEntityType type) {
		OperateOption option = ((Submit) args.getSource()).getOption();
		// Once the user has confirmed, the flag is "true" and the whole check is skipped on the
		// re-invoked submit.
		if (!Boolean.parseBoolean(option.getVariables().get("invoice_After_Submit_Key"))) {
			final DynamicObject dataEntity = this.getModel().getDataEntity(true);
			final DynamicObject company = this.getCompany(dataEntity);
			// Company-level parameter from the applicant "company" field, not the cost company.
			// When it is off, the message stays empty and nothing is shown.
			final Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(ErCommonUtils.getPk(company));
			final List<String> resultList = Lists.newArrayList();
			if (mustCheck) {
				resultList.addAll(InvoiceUtils.checkAmount(this.getModel(), type));
			}
			// Messages are joined with a full-width semicolon; an empty list yields "", which
			// invoiceShowTips ignores.
			final String resultMsg = resultList.stream().collect(Collectors.joining("；"));
			invoiceShowTips(resultMsg, args);
		}
	}

	private void invoiceShowTips(String resultMsg,BeforeDoOperationEventArgs args) {
		OperateOption option = ((Submit) args.getSource()).getOption();
		// A submit already cancelled by another handler gets no dialog. Otherwise the submit is
		// cancelled and its option is cached under "invoice" for confirmCallBack to reuse.
		if (StringUtils.isNotBlank(resultMsg) && !args.isCancel()) {
			final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
					AbstractImportInvoiceForReimPlugin.INVOICE_SUBMIT_KEY, this);
			final String message = String.format(ResManager.loadKDString("%1$s，是否提交？",
					"AbstractImportInvoiceForReimPlugin_10", "fi-er-formplugin"), resultMsg);
			this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
					ConfirmTypes.Default, confirmCallBacks);
			args.setCancel(true);
			OperateOptionUtils.setCurrentOpration(this.getPageCache(), option , "invoice");
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Object source = evt.getSource();
		if (source instanceof Control) {
			final Control ctl = (Control) source;
			final String key = ctl.getKey();
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			switch (key) {
				// The delete link records the callback key before opening the dialog so the later
				// close event can be routed. Both links pass the bill's primary key as text.
				case DELETE_ATTACH_HYPERLINK:
					this.setClickKey(AbstractImportInvoiceForReimPlugin.DELETE_ATTACH_CALLBACK_KEY);
					openInvoiceCloudDel(dataEntity.getPkValue().toString(),
							dataEntity.getDataEntityType().getName(), this.getView());
					break;
				case QUERY_ATTACH_HYPERLINK:
					openInvoiceCloudQuery(dataEntity.getPkValue().toString(),
							dataEntity.getDataEntityType().getName(), this.getView());
					break;
				default:
					break;
			}
			// These two keys fall outside the switch and additionally trigger setVector.
			if ("vectorap111".equals(key) || "flex_arow111".equals(key))
				this.setVector(this.getView());
		}
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity){
		// The applicant company is what both the amount check and the invoice currency lookup use.
		return  dataEntity.getDynamicObject("company");
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes answer to this dialog resumes the submit. It reuses the cached option with
		// the confirmation flag set, so invoiceAmountValidator skips the check that raised the
		// dialog.
		if (AbstractImportInvoiceForReimPlugin.INVOICE_SUBMIT_KEY.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			OperateOption operateOption = OperateOptionUtils.getCurrentOpration(this.getPageCache(), "invoice");
			operateOption.setVariableValue(AbstractImportInvoiceForReimPlugin.INVOICE_AFTER_SUBMIT_KEY, "true");
			this.getView().invokeOperation("submit",operateOption);
		}
	}

	@Override
	protected long getInvoiceCurrency() {

		// Reads the currency from the applicant company's parameter and falls back to 1 when the
		// company or its id is missing.
		DynamicObject company = this.getCompany(this.getModel().getDataEntity(true));
		if(company != null){
			final Long companyId = ErCommonUtils.getPk(company);
			log.info("申请人公司ID为companyId：" + companyId);
			if(companyId!=null){
				return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
			}
		}else{
			log.info("申请人公司为空");
		}
		return 1L;
	}


	@Override
	protected boolean isUseExpenseDate(){
		// Always true for reimbursement bills; subclasses may override it.
		return true;
	}

	protected void updateAutomapinvoiceEnable(){
		// Delegates to InvoiceUtils for the single "automapinvoice" field.
		InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[]{"automapinvoice"});
	}



}
