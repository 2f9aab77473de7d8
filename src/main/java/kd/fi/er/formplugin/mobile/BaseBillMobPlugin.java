/*
 * Drives a mobile form that lists the user's plane and hotel orders under two tabs. Before data
 * binding, each tab label gets the order count summed from both strategies, and the rows for
 * tabpageap are loaded. Selecting a tab reloads the entry rows for that tab and toggles a panel.
 * The cancel or alter button on a plane bill opens an external-system page whose parameters carry
 * the current user's number.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.mytrip.HotelBillStrategy;
import kd.fi.er.business.mytrip.IOrderBillStrategy;
import kd.fi.er.business.mytrip.PlaneBillStrategy;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class BaseBillMobPlugin extends AbstractMobBillPlugIn implements TabSelectListener {

    @Override
    public void initialize() {
        super.initialize();

        // 绑定点击事件
        this.addClickListeners("btncancel", "btnalter");

        // 加载列表过程中，动态添加tab标签事件
        Tab tab = (Tab) this.getControl("TabAp");
        // Registering on TabAp is what routes its tab switches to tabSelected below.
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 初始化tab标签及其订单数据
        initTab();
    }

    private void initTab() {
        // 初始化tab标签统计
        initTabCount();

        // 默认加载未使用的单据
        showData("tabpageap");
    }

    private void initTabCount() {
        // 初始化tab标签统计

        // 机票
        IOrderBillStrategy planeStrategy = new PlaneBillStrategy();
        // 酒店
        IOrderBillStrategy hotelStrategy = new HotelBillStrategy();

        TabPage tabPage = this.getControl("tabpageap");
        // Each label sums what both strategies count for the same tab key. For example, 2 unused
        // plane orders and 3 unused hotel orders give 未使用(5).
        tabPage.setMessage(String.format(ResManager.loadKDString("未使用(%s)", "BaseBillMobPlugin_0", "fi-er-formplugin"),
                planeStrategy.count("tabpageap") + hotelStrategy.count("tabpageap")));

        tabPage = this.getControl("tabpageap1");
        tabPage.setMessage(String.format(ResManager.loadKDString("已关闭(%s)", "BaseBillMobPlugin_1", "fi-er-formplugin"),
                planeStrategy.count("tabpageap1") + hotelStrategy.count("tabpageap1")));
    }

    private void showData(String tabKey) {
        // 显示数据

        List<Map> orderBills = getData(tabKey);

        IDataModel model = this.getModel();
        // 删除行数据，那么行内数据也会删除
        model.deleteEntryData("entryentity");

        // Rows are cleared before the size check, so an empty tab ends with an empty entry rather
        // than keeping the previous tab's rows.
        int size = orderBills.size();
        if (size == 0) return;
        model.batchCreateNewEntryRow("entryentity", size);

        int idx = 0;
        // Rows are filled by index in the sorted order from getData. The source keys billId and
        // billType are written to the fields billid and billtype.
        for (Map bill : orderBills) {
            model.setValue("title", bill.get("title"), idx);
            model.setValue("amount", bill.get("amount"), idx);
            model.setValue("info", bill.get("info"), idx);
            model.setValue("address", bill.get("address"), idx);
            model.setValue("billid", bill.get("billId"), idx);
            model.setValue("billtype", bill.get("billType"), idx);
            model.setValue("orderStatus", bill.get("orderStatus"), idx);
            idx++;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control c = (Control) source;
            String key = c.getKey();
            // Only a billType of er_planebill reacts. Both buttons open the same external page
            // with business type domairorder.
            if ("er_planebill".equals(c.getModel().getValue("billType").toString())) {
                if ("btncancel".equalsIgnoreCase(key) || "btnalter".equalsIgnoreCase(key)) {
                    showPage(new FormModel("er_externalsystem", ResManager.loadKDString("退改签",
                            "BaseBillMobPlugin_2", "fi-er-formplugin"), "5", false, getZteSsoOrderParameter("domairorder")));
                }
            }
        }
    }
    
    /**
     * Builds the custom parameters for the external page: the invoke class name, the business
     * type, and a nested urlDataMap that holds the current user's number, queried from bos_user by
     * user id.
     */
    private static Map<String, Object> getZteSsoOrderParameter(String businessType) {
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
		customParam.put("businessType", businessType);
		Map<String, String> urlDataMap = new HashMap<String, String>();
		QFilter[] qFilters1 = new QFilter[] { new QFilter("id", "=", getCurrentUser()) };
		DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "number", qFilters1);
		urlDataMap.put("employeeNumber", userObject.get("number").toString());
		customParam.put("urlDataMap", urlDataMap);
		return customParam;
	}
    
    /**
     * The request context's user id is parsed as a Long, and a non-numeric id makes Long.valueOf
     * throw NumberFormatException.
     */
    private static Long getCurrentUser() throws NumberFormatException {
		RequestContext requestContext = RequestContext.get();
		return Long.valueOf(requestContext.getUserId());
	}
    

    private void showPage(FormModel formModel) {
        // A null model does nothing. An empty form id shows the 敬请期待 message instead of opening a
        // page.
        if (formModel == null) return;
        String formId = formModel.getFormId();
        if (StringUtils.isEmpty(formId)) {
            this.getView().showMessage(ResManager.loadKDString("敬请期待", "BaseBillMobPlugin_3", "fi-er-formplugin"));
            return;
        }

        ShowPageUtils.showPage(formModel, this);
    }

    private List<Map> getData(String tabKey) {
        // Plane rows come first and hotel rows are appended after them. The merged list is then
        // sorted by orderDate in place.
        List<Map> ret = new PlaneBillStrategy().getData(tabKey);
        ret.addAll(new HotelBillStrategy().getData(tabKey));

        orderByBeginDate(ret);
        return ret;
    }

    private List<Map> orderByBeginDate(List<Map> ret) {
        // Sorts ascending by orderDate. Each row must hold a non-null Date there, or the cast or
        // compareTo fails.
        ret.sort((v1, v2) -> {
            Date orderDate1 = (Date) v1.get("orderDate");
            Date orderDate2 = (Date) v2.get("orderDate");

            return orderDate1.compareTo(orderDate2);
        });

        return ret;
    }

	@Override
	public void tabSelected(TabSelectEvent arg0) {
		// 统一刷新列表
        String tabKey = arg0.getTabKey();
        showData(tabKey);
        
		IFormView view = this.getView();
        // Only tabpageap1 hides the panel, and any other tab shows it again, so switching back
        // restores it.
        if ("tabpageap1".equalsIgnoreCase(tabKey)) {
            // 隐藏包含已改签单子的容器
            view.setVisible(false, "cardentryflexpanelap3");
        } else {
            view.setVisible(true, "cardentryflexpanelap3");
        }
		
	}
}
