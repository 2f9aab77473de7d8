/*
 * Customizes the daily-reimbursement pull-up plugin for the public reimbursement form. Loan bills
 * (er_dailyloanbill) are the only source offered, drawn with a fixed conversion rule, and the
 * bill's detailtype value serves as the detail type. When the company's supplier-filter setting is
 * on, five draw operations are cancelled until billpayerid is filled. Changing detailtype clears
 * the expense, invoice and contract entries, except for a contract/other switch allowed by the
 * relation-contract setting. Deleting the last expense row can also clear the payer.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.botp.Draw;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 对公报销单上拉单据插件
 */
public class PublicReimburseBotpUpPlugin extends ErDailyReimburseBotpUpPlugin {

	/**
	 * Used only to record that the three entries were cleared after a detailtype change.
	 */
	private static final Log log = LogFactory.getLog(PublicReimburseBotpUpPlugin.class);

	@Override
	protected List<String> getFilterEntity() {
		// Pairs with getRuleId below: the single entity listed here is the only one that gets a
		// rule id.
		return Collections.singletonList("er_dailyloanbill");
	}

	@Override
	protected String getRuleId(String entityName) {
		// Any other entity name yields null, so no rule is chosen for it.
		if ("er_dailyloanbill".equals(entityName)) {
			return "718587155932375040";
		}
		return null;
	}

	@Override
	protected String getDetailType() {
		Object detailtype = this.getModel().getValue("detailtype");
		// A null value becomes an empty string, so callers always receive a non-null detail type.
		return detailtype == null ? "" : detailtype.toString();
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		// The parent check runs first; a cancel it sets is kept, because this method only ever
		// sets cancel to true.
		super.beforeDoOperation(args);
		// isFilterSup reads the company setting before the source is tested, so it runs for every
		// operation. Operate keys are compared ignoring case, so "DRAW_PREPAY" matches as well as
		// "draw_prepay".
		if (isFilterSup() && args.getSource() instanceof Draw && (("draw_project").equalsIgnoreCase(((Draw) args.getSource()).getOperateKey())
				|| ("draw_prepay").equalsIgnoreCase(((Draw) args.getSource()).getOperateKey())
				|| ("draw_contract_expense").equalsIgnoreCase(((Draw) args.getSource()).getOperateKey())
				|| ("draw_estimate").equalsIgnoreCase(((Draw) args.getSource()).getOperateKey())
				|| ("drawcontractestimate").equalsIgnoreCase(((Draw) args.getSource()).getOperateKey())) ) {
			if (this.getModel().getValue("billpayerid") == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5f80\u6765\u5355\u4f4d\u3002", "PublicReimburseBotpUpPlugin_0", "fi-er-formplugin", new Object[0]));
				// Cancelling after the localized tip keeps the draw from running without a payer,
				// but only when the supplier filter is on.
				args.setCancel(true);
			}

		}
	}

	private boolean isFilterSup() {
		// The company reference is reduced to its primary key before the setting is looked up per
		// company.
		Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
		// 是否根据供应商过滤
		return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		IDataModel dataModel = getModel();
		// Only the first change record is read, so in a batch change the first row's old and new
		// values decide whether entries are cleared.
		Object oldValue = valueSet[0].getOldValue();
		Object newValue = valueSet[0].getNewValue();
		switch (propName) {
		case "detailtype": {
			String relationcontract = SystemParamterUtil.getRelationContract(ErCommonUtils.getPk(dataModel.getValue("company")));
			// Example: with relationcontract "1", going from biztype_contract to biztype_other
			// returns early and keeps all entries. Any other pair, a null old or new value, or a
			// different setting value falls through and clears them.
			if ("1".equals(relationcontract) && oldValue != null && newValue != null && (StringUtils.equals(oldValue.toString(), "biztype_contract") && StringUtils.equals(newValue.toString(), "biztype_other") || StringUtils.equals(oldValue.toString(), "biztype_other") && StringUtils.equals(newValue.toString(), "biztype_contract"))) {
				return;
			}
			// 清空分录
			dataModel.deleteEntryData("expenseentryentity");
			dataModel.deleteEntryData("invoiceentry");
			dataModel.deleteEntryData("contractentry");
			log.info("\u5207\u6362\u5173\u8054\u4e1a\u52a1\u6e05\u7a7a\u8d39\u7528\u660e\u7ec6\u5206\u5f55\u3001\u53d1\u7968\u5206\u5f55\u3001\u5173\u8054\u5408\u540c\u5206\u5f55");
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "expenseentryentity":
			int currRowCount = this.getModel().getEntryRowCount("expenseentryentity");
			// The condition below needs four things: no expense rows left, the supplier filter
			// off, payer type bd_supplier and automapinvoice on. Example: deleting the last row
			// while the filter is on keeps billpayerid.
			boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
			if (currRowCount <= 0 && !isFilterSup() && "bd_supplier".equals(this.getModel().getValue("billpayertype"))
					&& autoMapInvoice) {
				this.getModel().setValue("billpayerid", null);
			}
			break;
		default:
			break;
		}
	}

}
