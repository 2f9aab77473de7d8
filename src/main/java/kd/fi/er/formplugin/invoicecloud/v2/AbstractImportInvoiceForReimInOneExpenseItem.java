/*
 * Imports invoices from the invoice cloud onto a single expense entry of a reimbursement form,
 * started by the "selectinvoiceallinone" toolbar item. itemClick takes one of two paths. In dev
 * mode with the PC simulator flag off, it fetches a test payload with QueryBySerialNoAction,
 * parses it into InvoiceVO objects and hands them to executeProcess. Otherwise it opens the
 * invoice selection page. processInvoiceVO builds nine services over one InvoiceContext and
 * registers them in a fixed pipeline order. The protected get...Service factory methods are the
 * points where subclasses swap single stages.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单-》费用明细-》自定义费用分录头上导入发票
 */
public abstract class AbstractImportInvoiceForReimInOneExpenseItem  extends AbstractImportInvoicePlugin {

	private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimInOneExpenseItem.class);

	@Override
	protected String getCloseCallBackKey() {
		// Matches getClickKey, so the item that opens the selection page is also the key its close
		// callback comes back under.
		return "selectinvoiceallinone";
	}


	@Override
	public void showInvoiceList(List<String> serialNos) {

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// The comparison ignores case, and every other toolbar item is left to other handlers.
		if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
			//目前只开放PC端的从数据模拟器获取数据的方式
			if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
				// Simulator path: the literal serial "test" is queried and the returned JSON feeds
				// the same processing as a real selection.
				QueryBySerialNoAction action = new QueryBySerialNoAction("test");
				String apiReturnJson = action.execute();
				List<InvoiceVO> invoiceVOs;
				try {
					invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
					executeProcess(invoiceVOs);
				} catch (Exception e) {
					log.error(e);
					getView().showErrorNotification(e.getMessage());
				}
			} else {
				// The item key goes with the selection page so the close callback can be matched
				// back to this import.
				showSelectedInvoicePage(getExtView(), itemKey);
			}
		}
	}

	/**
	 * 执行导入
	 * @param invoiceContext
	 */
	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException  {
		// The model is read once here, and its full data entity is passed to the item mapping
		// stage.
		IDataModel model = getModel();
		/**
		 * 前置处理
		 */
		IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
		/**
		 * 移除重复发票
		 */
		IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
		/**
		 * 添加发票项目明明细
		 */
		IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
		/**
		 * 拷贝InvoiceVO到InvoiceEntryBo对象信息
		 */
		IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
		/**
		 * 冲销
		 */
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		/**
		 * 将发票识别项目进行映射
		 */
		IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));
		/**
		 * 合并发票把同样的信息合并在一起
		 */
		IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);
		/**
		 * 生成报销单发票分录
		 */
		IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
		/**
		 * 创建费用分录
		 */
		IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

		// All stages share invoiceContext, and the argument order is the stage order. Duplicates
		// are removed and items mapped before merging, and invoice entries are created before
		// expense entries. Reordering changes what each later stage finds in the context.
		addProcessServices(beforeImportServiceImpl,
				removeDuplicateInvoiceService,
				addInvoiceItemService,
				copyInvoiceVOToInvoiceEntryBOService,
				offsetAmountInvoiceService,
				mappingExpenseOrTripItemInvoiceService,
				mergeInvoiceServiceImpl,
				createInvoiceEntryServiceImpl,
				createExpenseOrTripItemService);
	}

	@Override
	public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
		// The pre-import stage uses the daily-reimbursement implementation bound to this form's
		// model.
		return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
	}

	@Override
	public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
	}

	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		// The merge stage puts all selected invoices onto one entry, keyed by the form's entity
		// id.
		return new MergeInvoicesInOneServiceImpl(invoiceContext, getView().getEntityId(), getModel());
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		// The org offset setting is passed through so expense entry creation can apply it.
		return new CreateExpenseItemEntryServiceImpl(invoiceContext, getModel(), isOrgOffset());
	}

	@Override
	public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new PreHandleInvoiceServiceImpl(invoiceContext);
	}

	@Override
	public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		// The company is read from the header field "company" of the given data entity.
		return dataEntity.getDynamicObject("company");
	}

	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// Runs after the base refresh so the validation summary reflects the newly created invoice
		// entries.
		InvoiceProcessUtil.updateInvoiceValidateSummary(getExtView());
	}

	@Override
	protected String getClickKey() {
		return "selectinvoiceallinone";
	}
}
