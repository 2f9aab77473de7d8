/*
 * Base list plugin for order lists. It turns clicks on the OA application number and reimbursement
 * number columns into opening the linked bill read-only in a new main tab. Subclasses supply
 * getEntity, which maps the list's bill form id to the entity the order is read from, and
 * getHasRight, which decides whether the opened bill gets the has-right flag. Both links read the
 * clicked order by its primary key and look up the target bill by bill number. Nothing opens when
 * the number or the target bill is missing.
 */
package kd.fi.er.formplugin.trip.order;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.formplugin.daily.ShowCompanyListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 订单 - 列表页面基类
 */
public abstract class OrderBillList extends ShowCompanyListPlugin {

	/**
	 * Given the list's bill form id, returns the entity used to build the order DAO; the result is
	 * also compared to er_vehiclebill and er_mealbill to choose fallback application forms.
	 */
	public abstract String getEntity(String billFormId);

	/**
	 * Only delegates to the parent class.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
	}
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();

		// 跳转OA申请单
		if ("oabillnum".equals(hyperLinkClickEvent.getFieldName())) {
			// Cancelling first stops the default link handling, even when no bill is found below.
			args.setCancel(true);
			IListView view = (IListView) this.getView();
			ListSelectedRow currenctRow = view.getCurrentSelectedRowInfo();
			Object pk = currenctRow.getPrimaryKeyValue();
			if (pk == null) {
				return;
			}
			ListShowParameter formShowParameter = (ListShowParameter) view.getFormShowParameter();
			String entity = formShowParameter.getBillFormId();
			entity = this.getEntity(entity);
			IErDao dao = ErDaoFactory.getInstance(entity);

			DynamicObject order = dao.queryOne("oabillnum, oabillformid", pk);
			String billno = order == null ? null : order.getString("oabillnum");
			if (order == null || StringUtils.isBlank(billno)) {
				args.setCancel(true);
				return;
			}
			// 确定OA申请单的formid
			String openFormId = "er_tripreqbill";
			if (StringUtils.isNotBlank(order.getString("oabillformid"))){
				openFormId = order.getString("oabillformid");
			}
			// Application forms are tried in order until one holds a bill with this number. The
			// order starts with the form recorded on the order (default er_tripreqbill), then
			// er_tripreqbill, then er_dailyvehiclebill for vehicle orders or
			// er_mealapplication_bill for meal orders, then er_dailyapplybill. For example, a meal
			// order with no recorded form and no trip request falls through to the meal
			// application lookup.
			QFilter qFilter = new QFilter("billno", "=", billno);
			QFilter[] qFilters = {qFilter};
			dao = ErDaoFactory.getInstance(openFormId);
			DynamicObject sourceObject = dao.queryOne("id", qFilters);
			 //商旅OA申请单
			if (sourceObject == null) {
				openFormId = "er_tripreqbill";
				dao = ErDaoFactory.getInstance(openFormId);
				sourceObject = dao.queryOne("id", qFilters);
			}
			//用车OA申请单
			if (sourceObject == null && "er_vehiclebill".equals(entity)) {
				openFormId = "er_dailyvehiclebill";
				dao = ErDaoFactory.getInstance(openFormId);
				sourceObject = dao.queryOne("id", qFilters);
			}
			//用餐OA申请单
			if (sourceObject == null && "er_mealbill".equals(entity)) {
				openFormId = "er_mealapplication_bill";
				dao = ErDaoFactory.getInstance(openFormId);
				sourceObject = dao.queryOne("id", qFilters);
			}
			if (sourceObject == null){//日常申请OA申请单
				openFormId = "er_dailyapplybill";
				dao = ErDaoFactory.getInstance(openFormId);
				sourceObject = dao.queryOne("id", qFilters);
			}
			// Opens the found bill in view mode as a new main tab, captioned with the form's
			// display name and sharing the list's parent form.
			if (sourceObject != null) {
				String id = sourceObject.getString("id");
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId(openFormId);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
				parameter.setCaption(MetadataServiceHelper.getDataEntityType(openFormId).getDisplayName().getLocaleValue());
				parameter.setStatus(OperationStatus.VIEW);
				parameter.setPkId(id);
				if (this.getHasRight()) {
					parameter.setHasRight(true);
				}
				this.getView().showForm(parameter);
			}
		}
		if ("reimbursenum".equals(hyperLinkClickEvent.getFieldName())) {
			args.setCancel(true);
			IListView view = (IListView) this.getView();
			ListSelectedRow currenctRow = view.getCurrentSelectedRowInfo();
			Object pk = currenctRow.getPrimaryKeyValue();
			if (pk == null) {
				return;
			}
			ListShowParameter formShowParameter = (ListShowParameter) view.getFormShowParameter();
			String entity = formShowParameter.getBillFormId();
			entity = this.getEntity(entity);
			String selectFields = "reimbursenum,reimbillformid";
			IErDao dao = ErDaoFactory.getInstance(entity);
			DynamicObject order = dao.queryOne(selectFields, pk);
			if (order == null) {
				args.setCancel(true);
				return;
			}
			String billNo = order.getString("reimbursenum");
			if (StringUtils.isBlank(billNo)) {
				args.setCancel(true);
				return;
			}
			DynamicObject reimbursebill = null;
			// 默认为商旅报销单，订单上记录了报销单formid时按其查询
			String formId = "er_tripreimbursebill";
			// A recorded form other than er_tripreimbursebill is queried as it is. A blank value
			// or er_tripreimbursebill queries er_tripreimbursebill and also reads billkind.
			String reimbillformid = order.getString("reimbillformid");
			if (!"er_tripreimbursebill".equals(reimbillformid) && !StringUtils.isBlank(reimbillformid)){
				if (StringUtils.isNotBlank(reimbillformid)){
					formId = reimbillformid;
					reimbursebill = QueryServiceHelper.queryOne(formId, "id", new QFilter[] { new QFilter("billno", "=", billNo) });
				}
			}else {
				//同时查询报销单单据类型
				reimbursebill = QueryServiceHelper.queryOne(formId, "id,billkind", new QFilter[] { new QFilter("billno", "=", billNo) });
			}


			// If no bill has this number, the click stays cancelled and nothing opens.
			if (null != reimbursebill) {
				BillShowParameter parameter = new BillShowParameter();
				//根据单据类型打开不同单据
				if("er_tripreimbursebill".equals(formId)){
					// billkind 1 opens the trip reimbursement in er_tripreimbill_grid and any
					// other value opens it in er_tripreimbursebill; both use the same id.
					int billkind= reimbursebill.getInt("billkind");
					if (billkind==1){
						parameter.setFormId("er_tripreimbill_grid");
					}else {
						parameter.setFormId("er_tripreimbursebill");
					}
				}else{
					//其他模块的单据
					parameter.setFormId(formId);

				}
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
				parameter.setPkId(reimbursebill.getLong("id"));
				parameter.setStatus(OperationStatus.VIEW);
				if (this.getHasRight()) {
					parameter.setHasRight(true);
				}
				this.getView().showForm(parameter);
			}
		}
	}

	/**
	 * When true, opened bills are flagged with setHasRight(true); when false, the flag is left
	 * unset.
	 */
	protected abstract boolean getHasRight();
}
