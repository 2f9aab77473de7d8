/*
 * Shows the current user's travel standards: the allowed classes for air, train and ship go into
 * labels, and the accommodation or allowance standards go into a filtered bill list. preOpenForm
 * runs first. It cancels the open when the user has no company, and it drops an add-new open to
 * view status when the company has not enabled high-season travel standards. initAccmodation runs
 * on both registerListener and afterCreateNewData. Each time it writes the high-season flag to the
 * model, fills the three labels and adds a filter listener to the list, stopping early when no
 * company is found.
 */
package kd.fi.er.formplugin.daily;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 我的差旅标准
 */
public class ErMyTripStandardPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(ErMyTripStandardPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only an open in add-new status is checked; any other status opens unchanged.
        if (e.getSource() instanceof FormShowParameter && ((FormShowParameter) e.getSource()).getStatus()
                .equals(OperationStatus.ADDNEW)) {
            Long companyId = TripStandardUtils.getCurrentUserCompanyId();
            if(companyId == null){
                // Cancelling shows the message instead of opening a form that has no company to
                // read standards for.
                e.setCancel(true);
                e.setCancelMessage(ResManager
                        .loadKDString("申请人公司为空，请联系管理员设置。", "CoreBaseBillEdit_0",
                                "fi-er-formplugin", new Object[0]));
                return;
            }
            // 未启用旺季差旅标准时以查看状态打开
            boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
            // Switching to VIEW makes the form read-only while high-season standards are off for
            // the company.
            if (!isOpenHighSeason) {
                ((FormShowParameter) e.getSource()).setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Called here and from afterCreateNewData, so the flag, labels and list filter are set
        // whichever event fires.
        initAccmodation();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initAccmodation();
    }

    protected void initAccmodation() {
        // 1.获取当前用户id
        Long userID = Long.valueOf(RequestContext.get().getUserId());

        // 显示差旅标准
        Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        // The flag is read and stored before the null-company check, so the model gets it even
        // when no standards are shown.
        boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        this.getModel().setValue("highseasontripstd", isOpenHighSeason);

        log.info(String.format("当前用户为：%d, 当前用户非兼职部门所在公司为：%d,所在组织:%d",userID,companyId, RequestContext.get().getOrgId()));

        if(companyId == null){
            this.getView().showErrorNotification(String.format(ResManager
                    .loadKDString("当前用户“%1$s”所在组织“%2$s”未查询其所在的公司，请设置公司。",
                            "ErMyTripStandardPlugin_0", "fi-er-formplugin",
                            new Object[0]),userID,RequestContext.get().getOrgId()) );
            // Returning here leaves the three labels at their default text and adds no filter
            // listener to the list.
            return;
        }
        // 后台获取当前用户角色的飞机标准
        String airStd = getVehicleStdByUserIDAndVehicleType(userID, "air", companyId);
        // An empty string from the helper means no approved standard was found, and the "not set"
        // text is shown instead.
        this.getLable("lab_planestd")
                .setText(StringUtils.isEmpty(airStd) ?
                        ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1",
                                "fi-er-formplugin", new Object[0])
                        : airStd);
        // 后台获取当前用户角色的火车标准
        String trainStd = getVehicleStdByUserIDAndVehicleType(userID, "train", companyId);
        this.getLable("lab_trainstd")
                .setText(StringUtils.isEmpty(trainStd) ?
                        ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1",
                                "fi-er-formplugin", new Object[0])
                        : trainStd);
        // 后台获取当前用户角色的轮船标准
        String shipStd = getVehicleStdByUserIDAndVehicleType(userID, "ship", companyId);
        this.getLable("lab_shipstd")
                .setText(StringUtils.isEmpty(shipStd) ?
                        ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1",
                                "fi-er-formplugin", new Object[0])
                        : shipStd);
        // 后台获取当前用户的住宿/补助标准
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        // The array is fetched once here and captured by the listener, so every later filter event
        // reuses the same result.
        DynamicObject[] accmodationStds = tripStdService.getAccmodationStdByUserId(userID, companyId);
        BillList billList = this.getControl("billlistap");
        // 通过过滤监听把列表限定为当前用户可用的住宿/补助标准
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                // A null or empty array takes the else branch, which shows an empty list rather
                // than all standards.
                if(accmodationStds != null && accmodationStds.length>0){
                    log.info("当前用户的住宿/补助标注:"+SerializationUtils.toJsonString(accmodationStds));
                    setFilterEvent.getQFilters()
                            .add(new QFilter("id", "in", Arrays.stream(accmodationStds).map(acc -> acc.getPkValue()).collect(Collectors.toList())));
                    setFilterEvent.setOrderBy("number");
                }else {
                    log.info("当前用户未查询到可用的住宿/补助标准");
                    // A saved record always has an id, so "id is null" matches nothing and the
                    // list stays empty.
                    setFilterEvent.getQFilters().add(QFilter.of("id is null"));
                }
            }
        });
    }

    /**
     * 得到用户某出差方式的交通标准（舱位）
     *
     * @param userId      用户Id
     * @param vehicleType 出差方式
     * @param companyId   公司id
     * @return 以顿号连接的舱位，未查询到标准时为空串
     */
    protected String getVehicleStdByUserIDAndVehicleType(Long userId, String vehicleType, Long companyId) {
        IErTripStdService tripStdService = new ErTripStdServiceImp();

        DynamicObject vehicleStd = tripStdService.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);

        if (vehicleStd == null) {
            log.info(String
                    .format("未查询到您(id=%d)已审核的%s差旅标准。请联系管理员。", userId,
                            vehicleType));
            return "";
        }
        // The stored class string is comma-separated and is rejoined with "、 ", so "x,y" becomes
        // "x、 y" and a single value comes back unchanged.
        return unionArrays(Arrays.asList(vehicleStd.getString("cabinstr").split(",")), "、 ");
    }

    /**
     * Joins the strings with the separator between neighbours; a null or empty list gives "", and
     * a single element is returned as it is.
     */
    protected static String unionArrays(List<String> strs, String split) {
        StringBuilder sb = new StringBuilder();
        if (strs == null || strs.size() == 0) {
            return "";
        }
        if (strs.size() == 1) {
            return strs.get(0);
        }

        strs.forEach((String s) -> {
            sb.append(s);
            sb.append(split);
        });
        // Each element is followed by the separator, so cutting at its last occurrence drops the
        // trailing one: ["a","b"] builds "a、 b、 " and returns "a、 b".
        return sb.subSequence(0, sb.lastIndexOf(split)).toString();
    }

    /*
     * 通过key获取label控件
     */
    protected Label getLable(String key) {
        // The cast expects the control under this key to be a Label.
        return (Label) this.getView().getControl(key);
    }

}
