/*
 * Limits a mobile bill list to the rows that the special data-permission filter lets through, plus
 * the rows whose project owner field holds the current user. That combined filter is added to the
 * list's query filters each time they are set.
 */
package kd.fi.er.formplugin.daily.mobile.vehicle;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.mobile.BaseBillListRefreshAuditor;

public class DailyVehicleMobileListPlugin extends BaseBillListRefreshAuditor {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        //设置AppId
        getView().getFormShowParameter().setAppId("18X6P1ZSXS44");
        qFilters.addAll(getCommonFilters());
    }

    /**
     * 特殊数据权限过滤，并追加项目负责人为当前用户的数据
     */
    private List<QFilter> getCommonFilters() {
        // The two conditions are joined with or, so a row is shown if either one matches. The
        // result is returned as a one-element list for setFilter to append.
        QFilter specialFilter = CommonUtilHelper.getSpecialDataPermissionFilter(this.getView(), getEntityName());
        Long userid = Long.valueOf(RequestContext.get().getUserId());
        // 项目负责人也能看到
        specialFilter.or(new QFilter("projectower.fbasedataid_id", "=", userid));
        return Lists.newArrayList(specialFilter);
    }

    protected String getEntityName() {
        // Casts the view to MobileListView, so this plugin needs a mobile list view to work.
        return ((MobileListView) this.getView()).getListModel().getEntityId();
    }
}
