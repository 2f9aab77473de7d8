/*
 * Adapts a bill list's toolbar and actions. When the list is created for either of two app ids, it
 * hides a fixed set of buttons and then shows some others depending on the bill form. Before a
 * bill opens, it checks the trip request record with the same id for a loan flag and, if set,
 * passes that flag to the form and changes the caption. The loan-view button maps the app id to
 * one of three categories and opens a loan/repayment report filtered by the current user or by the
 * one selected bill. Print preview sets an audit variable.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 给列表加按钮
 */
public class BtnSettingPluginForBillList extends AbstractListPlugin {
	/**
	 * Used only to log the exception when the selected bill's lookup fails in showLoanList.
	 */
	private static final Log log = LogFactory.getLog(BtnSettingPluginForBillList.class);
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String appId = formShowParameter.getAppId();
		// 针对金蝶云差旅隐藏列表按钮
		if (("kdem".equalsIgnoreCase(appId))|| ("/J5TH+OKHVUA".equalsIgnoreCase(appId))) {
			// The shared hide set is applied first; the two checks below handle buttons outside
			// that set whose visibility depends on the bill form.
			hideButton(view);
			// 日常费用报销单和差旅报销单显示baritemap1按钮
			String billFormId = ((IListView) this.getView()).getBillFormId();
			String billCollection = String.join(",", "er_layout_dailyreimburse", "er_layout_tripreimburse");
			// This is a substring test on the comma-joined string, so for example
			// "er_layout_tripreimburse" matches and shows baritemap1, while any other form hides
			// it.
			if (billCollection.contains(billFormId)) {
				view.setVisible(true, "baritemap1");
			} else {
				view.setVisible(false, "baritemap1");
			}
			// 借款预览按钮显示出来
			if ( StringUtils.equals( "er_layout_dailyloanbill", ((IListView)this.getView()).getBillFormId())) {
				// bar_image is only ever switched on here; for other forms its visibility is left
				// unchanged.
				view.setVisible( true, "bar_image" );
			}
		}
	}
	/**
	 * Hides nine toolbar items in one call; the trailing comments name each.
	 */
	private void hideButton(IFormView view) {
		view.setVisible(false, "bar_pushrec" //列表上方的推单按钮
				, "bar_push" //列表上方的推下一步按钮
				, "baritemap4" //列表上方的流程任务，即审批流明细
				, "bar_receive" // 列表上方的放弃领单按钮
				, "pushpay" // 列表上方的推超支支付单 按钮
				, "baritemap" // 列表上方的"调整费用" 按钮
				, "baritemap2" // 列表上方的"补提单" 按钮
				, "baritemap3" // 列表上方的"刷新申请人费用" 按钮
				, "bar_selrec" // 列表上方的"领单" 按钮
		);
	}
	/**
	 * 打开单据之前,判断出差申请单是否借款,是则设置借款标识和标题.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter billShowParameter = e.getParameter();
		Object billId = billShowParameter.getPkId();
		// A null primary key skips the lookup, and the parameter and caption stay as given.
		if (billId != null) {
			// The trip request form is queried by this id whatever bill the list shows, and only
			// the isloan field is fetched.
			DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "isloan",
					new QFilter[] { new QFilter("id", "=", billId) });
			if (reqbill != null && reqbill.getBoolean("isloan")) {
				// The custom parameter and the loan caption are set together, and only when the
				// flag is true.
				billShowParameter.setCustomParam("isloan", true);

				billShowParameter
						.setCaption(ResManager.loadKDString("出差申请单(借)", "TripReqBillList_2", "fi-er-formplugin"));
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		final String itemKey = evt.getItemKey();
		IListView list = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		if ((!"bar".equals(itemKey) && !"trackup".equals(itemKey) && !"bar_trackup".equals(itemKey))
				|| primaryKeyValues.length > 1) {

		}
		if ((!"tracedown".equals(itemKey) && !"trackdown".equals(itemKey) && !"bar_trackdown".equals(itemKey)
				&& !"bar_query".equals(itemKey)) || primaryKeyValues.length > 1) {


		}
	}

	@Override
	public void itemClick(ItemClickEvent evt){
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("bar_viewloan".equals(key)) {
			String appid = this.getView().getFormShowParameter().getAppId();
			// Reduces the app id to "em", "er" or "fi" for showLoanList; an unlisted id falls back
			// to "er".
			switch(appid) {
				case "18X6P1ZSXS44":
				case "exp":
					showLoanList("em");
					break;
				case "18XD+/5EDN8X":
				case "tra":
					showLoanList("er");
					break;
				case "10MYBGBYHXDU":
				case "em":
				case "/J5TH+OKHVUA":
				case "kdem":
					showLoanList("fi");
					break;
				default:
					showLoanList("er");
					break;
				}
		} else if ("addestimateasset".equals(key)) {
			// Opens a new cost estimate asset bill in a main-window tab, regardless of the list
			// selection.
			BillShowParameter showParameter=new BillShowParameter();
			showParameter.setFormId("er_costestimateassetbill");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		}
	}
	/**
	 * 查看应还款. 
	 * app 当前应用 
	 */
	private void showLoanList( String app ) {
		// Selection is read from the list control "billlistap".
		BillList billList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Long userid = CommonServiceHelper.getCurrentUserID();
		if (userid == null) {
			this.getView().showTipNotification(ResManager.loadKDString("操作失败。用户信息获取失败。", "BtnSettingPluginForBillList_2", "fi-er-formplugin"));
			return;
		}
		String formId = ((ListView) this.getView()).getEntityTypeId();
		if (formId == null || "".equals(formId)) {
			this.getView().showTipNotification(ResManager.loadKDString("操作失败，请稍后再试。", "BtnSettingPluginForBillList_3", "fi-er-formplugin"));
			return;
		}
		FilterInfo filterinfo = new FilterInfo();
		// With nothing selected, "em" and "er" show the current user's report, while "fi" asks for
		// a selection. itemClick passes only these three values, so an empty selection always
		// returns inside this switch.
		if (selectedRows.size() == 0) {
			switch( app ) {
			case "em":
			case "er":
				filterinfo.getFilterItems().clear();
				filterinfo.addFilterItem("applier",userid);
				showReportList("er_employee_loan_repay", filterinfo);
				return;
			case "fi":
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BtnSettingPluginForBillList_4", "fi-er-formplugin"));
				return;
			}
		}
		if (selectedRows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据。", "BtnSettingPluginForBillList_5", "fi-er-formplugin"));
			return;
		}
		// Starts at 0 and is replaced by the selected bill's company before any report opens.
		Long orgid = 0L;
		Object primaryKey = selectedRows.get(0).getPrimaryKeyValue(); //获取得到被选择的第一条数据.
		try {
			QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", primaryKey) };
			// Reads the applier and company from the list's own entity. The applier replaces the
			// current user, so the report shows the bill's applier. Any exception here shows a
			// failure tip and aborts.
			DynamicObject row = QueryServiceHelper.queryOne(formId, "id,applier.id,company.id", qFilters);
			orgid = row.getLong("company.id");
			userid = row.getLong("applier.id");
		} catch (Exception e) {
			log.error(ResManager.loadKDString("查看借还款失败。", "BtnSettingPluginForBillList_7", "fi-er-formplugin"), e);
			this.getView().showTipNotification(ResManager.loadKDString("查看借还款失败。", "BtnSettingPluginForBillList_7", "fi-er-formplugin"));
			return;
		}
		// "em"/"er" filter only by applier on the general report; "fi" filters by loan payer and
		// company on the "_fi" report.
		switch(app) {
		case "em":
		case "er":
			filterinfo.getFilterItems().clear();
			filterinfo.addFilterItem("applier",userid);
			showReportList("er_employee_loan_repay", filterinfo);
			break;
		case "fi":
			filterinfo.getFilterItems().clear();
			filterinfo.addFilterItem("loanpayer",userid);
			filterinfo.addFilterItem("paramcompany",orgid);
			showReportList("er_employee_loan_repay_fi", filterinfo);
			break;
		}
	}
	

	private void showReportList(String formid, FilterInfo filterinfo) {
		ReportShowParameter showForm = new ReportShowParameter();
		if (filterinfo != null) {
			// Adds paramstatus = 0 to each filter passed in; a null filter opens the report
			// without a query parameter.
			filterinfo.addFilterItem("paramstatus", 0, "=");
			ReportQueryParam queryParam = new ReportQueryParam();
			queryParam.setFilter(filterinfo);
			showForm.setQueryParam(queryParam);
		}
		// Both reports open in a new main-window tab.
		showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showForm.setFormId(formid);
		this.getView().showForm(showForm);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		// 打印预览时设置自定义审计值
		if (StringUtils.equals( source.getOperateKey(), "printpreview" )) {
			OperateOption printOp = source.getOption();
			// Only the print preview operation gets this fixed value in its operation option;
			// other operations pass through unchanged.
			printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
		}
	}
}
