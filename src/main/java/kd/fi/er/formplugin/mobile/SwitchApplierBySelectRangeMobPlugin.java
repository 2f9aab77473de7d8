/*
 * Mobile list plug-in used to pick an applier. It narrows the list with a filter built from the
 * org and bill type the caller passes. Tapping a row sends the chosen user's id, with the
 * department, company and position of the chosen user entry row, back to the parent view, then
 * closes.
 */
package kd.fi.er.formplugin.mobile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

/*
 * 移动端选择申请人范围的切换逻辑
 */
public class SwitchApplierBySelectRangeMobPlugin extends AbstractMobListPlugin {
    /**
     * Keys of the map returned to the parent.
     */
    private static final String APPLIER = "applier";

    private static final String DEPT = "dept";

    /**
     * Department field on the user's entry rows.
     */
    private static final String BASEDATA_DEPT = "dpt";

    private static final String COMPANY = "company";

    private static final String POSITION = "position";

    /**
     * Entry collection on the loaded user that holds department and position rows.
     */
    private static final String ENTRYENTITY = "entryentity";

    private static String BILLTYPE = "billtype";

    /**
     * 申请人id
     */
    private static String APPLIER_ID = "applierId";

    public void listRowClick(ListRowClickEvent evt) {
        // Default row handling is cancelled, so a tap only returns data. When no row is selected,
        // nothing is returned and the list stays open.
        evt.setCancel(true);
        // 当前选中行
        ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
        if (selectedRow != null) {
            Object userId = selectedRow.getPrimaryKeyValue();// 人员id
            // The entry key picks which of the user's department rows was tapped.
            Object userBasedataEntryId = selectedRow.getEntryPrimaryKeyValue();// 人员单据体id

            getView().returnDataToParent(getReturnData(userId, userBasedataEntryId));
            getView().close();
        }
    }

    /**
     * 获取选中人员的基本信息
     *
     * @param userId                 人员id
     * @param userBasedataEntryId    人员单据体id
     */
    private Map<String, Object> getReturnData(Object userId, Object userBasedataEntryId) {
        Map<String, Object> returnData = new HashMap<String, Object>();
        if (userId != null) {
            returnData.put(APPLIER, userId);
            // Loads the user with only the fields needed to read department and position.
            DynamicObject userInfo = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "id,dpt,position,isincharge,ispartjob");
            DynamicObjectCollection entryCollection = userInfo.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject entry : entryCollection) {
                // Only the entry row whose key matches the tapped row fills dept, company and
                // position. If no row matches, the map holds only the applier.
                if (userBasedataEntryId.equals(entry.getPkValue())) {
                    DynamicObject dept = entry.getDynamicObject(BASEDATA_DEPT);
                    Object deptId = 0l;
                    if (dept == null) {
                        // A matched row without a department stops the selection with a business
                        // error instead of returning partial data.
                        throw new KDBizException(ResManager.loadKDString("您选择的人员组织为空，请联系管理员设置。", "SwitchApplierBySelectRangeMobPlugin_0", "fi-er-formplugin"));
                    }
                    deptId = dept.getPkValue();
                    // The company is derived from the department id, which is cast to Long.
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) deptId);
                    // A missing position becomes an empty string.
                    String position = entry.getLocaleString(POSITION) == null ? "" : entry.getLocaleString(POSITION).getLocaleValue();
                    returnData.put(DEPT, deptId);
                    returnData.put(COMPANY, companyId);
                    returnData.put(POSITION, position);
                }
            }
        }
        // If userId is null, the map is empty.
        return returnData;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String isQuickReim = (String) this.getView().getFormShowParameter().getCustomParam("mscantype");
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam(BILLTYPE);
        // Any non-empty mscantype clears the bill type, so the filter is built without one.
        if (!StringUtils.isEmpty(isQuickReim)) {
            billtype = "";
        }
        Object dept = this.getView().getFormShowParameter().getCustomParam("org");
        // A missing org is treated as 0. Otherwise its text is parsed as a Long.
        Long deptId = dept == null ? 0L : Long.valueOf(dept.toString());
        // 对申请人F7过滤
        QFilter qFilterApplierF7 = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);
        // The filter is added only when one is returned; otherwise the list is left unfiltered by
        // this plug-in.
        if (qFilterApplierF7 != null) {
            e.getQFilters().add(qFilterApplierF7);
        }
    }
}
