/*
 * Schedules delayed refreshes of a mobile list. When the page opens with the custom param
 * need_refresh set to Y, a client callback fires after 3000 ms. That callback refreshes the list
 * and schedules one more callback, which refreshes it again 3000 ms later.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;

import org.apache.commons.lang3.StringUtils;

public class BaseBillListRefreshAuditor extends AbstractMobListPlugin {

    public static final String REFRESH_AUDITOR     = "refresh_auditor";
    public static final String REFRESH_AUDITOR_SEC = "refresh_auditor_sec";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        regRefreshEvent();
    }

    /**
     * The page-cache flag is set whether or not a refresh was scheduled, so repeated
     * registerListener calls on the same page do not queue extra callbacks.
     */
    private void regRefreshEvent() {
        // 设置回调事件，待页面以及审核人展示后，刷新页面其他内容数据
        if (StringUtils.isBlank(getPageCache().get("regRefreshEvent"))) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> mapCustomParam = showParameter.getCustomParams();
            if (null != mapCustomParam && null != mapCustomParam.get("need_refresh")) {
                String isRefresh = mapCustomParam.get("need_refresh").toString();
                // 调用自定义回调函数
                if ("Y".equals(isRefresh)) {
                    this.getView().addClientCallBack(REFRESH_AUDITOR, 3000);
                }
            }
            getPageCache().put("regRefreshEvent", "done");
        }
    }

    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        switch (name) {
            // There is no break here. The first callback queues the second and then falls through
            // to refresh at once, so the list refreshes twice, at about 3 s and 6 s after opening.
            case REFRESH_AUDITOR:
                // 先刷新一次，并安排第二次刷新
                this.getView().addClientCallBack(REFRESH_AUDITOR_SEC, 3000);
            case REFRESH_AUDITOR_SEC:
                this.getView().invokeOperation("refresh");
            default:
                break;
        }
    }
}
