/*
 * Edit plugin for travel expense item records. The icon button opens the er_expenseitempic modal,
 * and closedCallBack stores the returned icon. propertyChanged copies longnumber into number,
 * derives the tax rate and invoice flags from attribute, and zeroes the tax rate when isvactax is
 * cleared. beforeDoOperation puts in a default icon on save or submit-and-new when none is set.
 * afterLoadData sets a default creating org on records whose isinit is "1" and turns icon paths
 * that start with "/" into full client paths.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅费用类型插件，添加几个按钮控制窗口
 *
 */
public class TripExpenseItemEdit extends AbstractBasePlugIn {

	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners("tbmain");// 给工具条加按钮监听事件
		this.addClickListeners("expenseitemicon");// 监听图标按钮点击事件
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		switch (key) {
		case "expenseitemicon":
			paramMap.put("formId", "er_expenseitempic");
			paramMap.put("formName", ResManager.loadKDString("差旅项目图标", "TripExpenseItemEdit_0", "fi-er-formplugin"));
			paramMap.put("showType", ShowType.Modal);
			// The page is opened with a callback request, so its result returns through
			// closedCallBack, which checks the action id er_expenseitempic.
			paramMap.put("needCallBack", true);
			paramMap.put("formType", "7");
			ShowPageUtils.showPage(paramMap, this);
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 交互弹窗业务
		if ("er_expenseitempic".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			IDataModel model = getModel();
			String iconField = (String) closedCallBackEvent.getReturnData();

			// A null return, as when the dialog is closed without a choice, keeps the current
			// icon.
			if (iconField != null) {
				model.setValue("expenseitemicon", iconField);
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataModel model = getModel();
		String propName = e.getProperty().getName();
		// A null longnumber also sets number to null.
		if ("longnumber".equalsIgnoreCase(propName)) {
			// A cleared longnumber clears number as well.
			Object longNumberValue = model.getValue(propName);
			String getLongNumber = longNumberValue == null ? null : longNumberValue.toString();
			this.getModel().setValue("number", getLongNumber);
		} else if (StringUtils.equals("attribute", propName)) {
			String attribute = (String) model.getValue("attribute");
			// Worked values: attribute "2" or "4" gives tax rate 9, "3" gives 3, "7" gives 3
			// through the later block, and any other value gives 0.
			if (Arrays.asList(new String[] { "2", "4" }).contains(attribute)) {
				model.setValue("taxrate", 9);
			} else if (StringUtils.equals(attribute, "3")) {
				model.setValue("taxrate", 3);
			} else {
				model.setValue("taxrate", 0);
			}
			// For "7", the else branch above first sets 0, then this block overrides it to 3 and
			// clears isdefault.
			if (StringUtils.equals(attribute, "7")) {
				model.setValue("taxrate", 3);
				model.setValue("isdefault", 0);
			}
			
			//属性为1时不可抵扣、非增值税、允许无发票，否则相反
			if (StringUtils.equals(attribute, "1")) {
				model.setValue("isoffset", 0);
				model.setValue("isvactax", 0);
				model.setValue("noinvoice", 1);
			}else {
				model.setValue("isoffset", 1);
				model.setValue("isvactax", 1);
				model.setValue("noinvoice", 0);
			}
		} else if(StringUtils.equals("isvactax", propName)) {
			Boolean isvactax = (Boolean) model.getValue("isvactax");
			// Unchecking isvactax forces the tax rate to 0; checking it leaves the rate unchanged.
			if(!isvactax) {
				model.setValue("taxrate", 0);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
		IDataModel model = getModel();
		// The icon is read before super.beforeDoOperation runs, so the check below uses the value
		// from before the base handler.
		String iconUrl = (String) model.getValue("expenseitemicon");
		super.beforeDoOperation(beforeDoOperationEventArgs);
		String operationKey = "";
		Object opt = beforeDoOperationEventArgs.getSource();
		if (opt instanceof Save) {
			Save saveOpt = (Save) opt;
			operationKey = saveOpt.getOperateKey();
		}
		if (opt instanceof SubmitAndNew) {
			SubmitAndNew submitOpt = (SubmitAndNew) opt;
			operationKey = submitOpt.getOperateKey();
		}
		// Only the "save" and "submitandnew" keys get a default; any other operation leaves
		// operationKey empty and skips this.
		if ((operationKey.equals("submitandnew") || operationKey.equals("save"))
				&& (iconUrl == null || iconUrl.equals(" "))) {
			// The default icon is an absolute path under the client context path, followed by a
			// colour value after a comma.
			String server = RequestContext.get().getClientFullContextPath();
			model.setValue("expenseitemicon", server + "icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff");
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		// 判断是否是初始化来源
		if ("1".equals(model.getValue("isinit"))) {
			// 该值为空设置默认组织
			if (model.getValue("createorg") == null) {
				// getFirstUpdateOrg is used only when createorg is empty.
				model.setValue("createorg", getFirstUpdateOrg());
			}
		}
		String expenseitemicon = (String) model.getValue("expenseitemicon");
		if (StringUtils.isNotBlank(expenseitemicon) && expenseitemicon.startsWith("/")) {
			String server = RequestContext.get().getClientFullContextPath();
			// The last character of the context path is dropped so that joining it with an icon
			// path starting with "/" leaves a single separator.
			server = server.substring(0, server.length() - 1);
			expenseitemicon = server + expenseitemicon;
			model.setValue("expenseitemicon", expenseitemicon);
		}
	}

	/**
	 * 获取默认组织
	 * 
	 * @return 组织ID
	 */
	private Object getFirstUpdateOrg() {
		// 默认组织
		Object defaultOrg = OrgUnitServiceHelper.getRootOrgId();
		// Looks up the company of the current request org; its "id" is preferred.
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(RequestContext.get().getOrgId());
		if (null != company) {
			Object orgid = company.get("id");
			if (orgid != null) {
				return orgid;
			}
		}

		// When no company or company id is found, the root org id is used.
		return defaultOrg;
	}

}
