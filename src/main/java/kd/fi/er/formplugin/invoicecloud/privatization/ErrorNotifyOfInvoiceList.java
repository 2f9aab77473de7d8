/*
 * Lets a user re-send image notifications for the selected list rows from the execute toolbar
 * item. It turns the selected primary keys into request beans, sends each one, gathers the bill
 * numbers that failed into a single tip, and then hands every result back to PrivatizationUtils
 * for storage under the same background label.
 */
package kd.fi.er.formplugin.invoicecloud.privatization;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.invoicecloud.privatization.bean.ErrorInfoBean;
import kd.fi.er.business.invoicecloud.privatization.bean.ReqParamBean;
import kd.fi.er.business.invoicecloud.privatization.utils.PrivatizationUtils;

public class ErrorNotifyOfInvoiceList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The key is spelled excute and must match the toolbar item key exactly, because itemClick
        // compares against the same literal.
        this.addItemClickListeners("excute");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("excute".equals(key)) {
            ListSelectedRowCollection listColl = this.getSelectedRows();
            // 获取选中单据id集合。
            List<Long> selectRows = listColl.stream().map(selectRow -> ((Long) selectRow.getPrimaryKeyValue())).collect(Collectors.toList());
            List<ReqParamBean> paramBeans = PrivatizationUtils.querryBeans4Err(selectRows);
            List<ErrorInfoBean> errorList = Lists.newArrayListWithExpectedSize(paramBeans.size());
            // Failed bill numbers are joined with a full-width comma, so failures A and B build
            // "A，B，" before the trailing separator is removed.
            StringBuilder failNo = new StringBuilder();
            for (ReqParamBean reqParamBean : paramBeans) {
                ErrorInfoBean errorInfo = PrivatizationUtils.imageNotify(reqParamBean, ResManager.loadKDString("后台", "ErrorNotifyOfInvoiceList_0", "fi-er-formplugin"));
                errorList.add(errorInfo);
                if (!errorInfo.isSuccess()) {
                    failNo.append(errorInfo.getReqParamBean().getBillno());
                    failNo.append("，");
                }
            }
            String failNoStr = failNo.toString();
            // Drops only the last separator, so the tip reads "A，B".
            if (failNoStr.endsWith("，")) {
                failNoStr = failNoStr.substring(0, failNoStr.length() - 1);
            }
            String tipsInfo = "";
            // An empty bean list, or one where every notification succeeded, leaves the string
            // blank and leads to the success message.
            if (StringUtils.isNotBlank(failNoStr)) {
                tipsInfo = String.format(ResManager.loadKDString("后台，执行通知影像拉取发票：%s 发生错误，请查看错误信息log。", "ErrorNotifyOfInvoiceList_1", "fi-er-formplugin"), failNoStr);
            } else {
                tipsInfo = ResManager.loadKDString("后台，通知影像拉取发票：执行成功。", "ErrorNotifyOfInvoiceList_2", "fi-er-formplugin");
            }
            this.getView().showTipNotification(tipsInfo);
            // Runs after the tip is shown and receives successes as well as failures, so stored
            // error state is updated for every processed bean.
            PrivatizationUtils.updateErrorInfo(errorList,ResManager.loadKDString("后台", "ErrorNotifyOfInvoiceList_0", "fi-er-formplugin"));
        }
    }

}
