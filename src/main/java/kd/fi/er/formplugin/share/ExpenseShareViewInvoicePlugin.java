/*
 * Controls a view-invoice toolbar button on an expense-share bill. After data binding, the button
 * is shown or hidden from the bill status and from whether the invoice cloud is enabled for the
 * cost-bearing company. Clicking it collects the bill's invoice serial numbers and drops blank
 * ones. It then requires a tax registration number for that company before opening the invoice
 * list page with the serials and the company id.
 */
package kd.fi.er.formplugin.share;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ExpenseShareInvoiceUtil;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用分摊-查看发票
 */
public class ExpenseShareViewInvoicePlugin extends AbstractBillPlugIn {
	private static final Log logger = LogFactory.getLog(ExpenseShareViewInvoicePlugin.class);

	
	/**
	 * Toolbar item key shared by the visibility toggle in afterBindData and the click dispatch in
	 * itemClick.
	 */
	private static final String BAR_VIEW_INVOICE = "viewinvoice";	// 查看发票
	
	
	
	
	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = this.getModel();

		// 1.费用承担公司是否为空
		DynamicObject costCompanyDO = (DynamicObject) model.getValue("costcompany");
		// Without a cost company there is no primary key for looking up the invoice cloud setting,
		// so the button is left as the form defines it.
		if (costCompanyDO == null) {
			logger.info("当前单据费用承担公司为空");
			return;
		}
		// 2.按钮的可见性，根据单据状态判断是否启用。
		String billStatus = (String) model.getValue("billstatus");
		// A blank status counts as saved-draft, so a newly created bill still gets the visibility
		// check.
		billStatus = StringUtils.defaultIfBlank(billStatus, "A");
		List<String> allowEditStatusList = Arrays.asList("A", // A暂存
				"D" // D已驳回
		);
		// Only draft (A) and rejected (D) bills are touched; for any other status, e.g. C, the
		// button keeps its default visibility.
		if (allowEditStatusList.contains(billStatus)) {
			IFormView view = this.getView();
			// 3.判断发票云配置，是否开启
			boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long)costCompanyDO.getPkValue());
			if (invoiceIsEnabled) {
				// 显示按钮
				view.setVisible(true, BAR_VIEW_INVOICE);
			} else {
				// 隐藏按钮
				view.setVisible(false, BAR_VIEW_INVOICE);
			}
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();	// 获得被点击控件的标识
		// 按钮的key 进行判断
		if (StringUtils.equals(itemKey, BAR_VIEW_INVOICE)) {	// 查看发票
			this.showInvoiceList();
			return;
		}
	}

	/**
	 * 查看发票
	 */
	private void showInvoiceList() {
		// 获得所有的发票序列号
		Set<String> serialNos = this.getAllSerialNos();
		if (serialNos == null || serialNos.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("单据未关联发票。",
					"ExpenseShareViewInvoicePlugin_0", "fi-er-formplugin"));
			logger.info("需要展示的发票序列号为空.");
			return;
		}
		// 防止 string 为空的数据
		serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));
		if (serialNos.isEmpty()) {	// 不需要展示空的数据
			this.getView().showTipNotification(ResManager.loadKDString("单据未关联发票。",
					"ExpenseShareViewInvoicePlugin_0", "fi-er-formplugin"));
			logger.info("需要展示的发票序列号为空.");
			return;
		}
		// 1.获得发票云配置的税号，为空时提示维护配置
		String taxRegNum = this.getTaxRegNum();
		// The tax number is only tested for presence here; the call below is given the company id,
		// not this number.
		if (StringUtils.isBlank(taxRegNum)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。", "ExpenseShareViewInvoicePlugin_1", "fi-er-formplugin"));
			return;
		}
		
		// 2.弹出发票列表
		ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this,this.getModel(),serialNos,this.getCostCompanyId());
	}

	/**
	 * 获得所有的发票序列号
	 */
	protected Set<String> getAllSerialNos() {
		// Protected so a subclass can collect serial numbers differently; the bill's full data
		// entity is handed to the shared utility.
		return ExpenseShareInvoiceUtil.getAllSerialNos(this.getModel().getDataEntity(true));
	}
	
	/**
	 * 费用承担公司，发票云的税号
	 */
	private String getTaxRegNum() {
		DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
		if (costCompanyDO == null) {
			logger.info("当前单据费用承担公司为空");
			return "";
		}
		
		// 获得费用承担公司的发票云税号
		return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
		
	}
	
	/**
	 * 获得费用承担公司ID
	 */
	private Long getCostCompanyId() {
		return ErCommonUtils.getPk(this.getModel().getValue("costcompany"));
	}
}
