/*
 * Lists the people the current user may file a bill for, and returns the tapped row to the page
 * that opened this one. When the data is created, it works out the bill type and gets the
 * consignor ids for the current user from EntrustReimburseUtils. It saves those ids in the page
 * cache and turns them into row maps, either from an extension service or one map per user
 * position. fillUserInfo writes each map into a new row of the applier entry. The row-click
 * listener set in registerListener calls returnData, which sends applier, dept, company and
 * position to the parent view and closes this page.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 代申请人选择页面
 *
 */
public class SwitchApplierMobPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {

    /**
     * Keys shared by the row maps built in fetchData and the entry fields set in fillUserInfo;
     * HEAD names the "showhead" field, which controls whether a row shows the avatar.
     */
    public static final String APPLIERENTRY = "applierentry";
    public static final String APPLIER = "applier";
    public static final String DEPT = "dept";
    public static final String COMPANY = "company";
    public static final String HEAD = "showhead";
    public static final String POSITION = "position";
    public static final String ISINCHARGE = "isincharge";
    public static final String ISPARTJOB = "ispartjob";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // With this listener, every row click on the entry goes through entryRowClick and then
        // returnData.
        EntryGrid applierEntry = this.getControl(APPLIERENTRY);
        applierEntry.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        returnData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        if (billtype == null || "".equals(billtype.trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到单据类型。", "SwitchApplierMobPlugin_0", "fi-er-formplugin", new Object[0]));
            this.getView().close();
        }
        // The code expects a chain of views: this page was opened by a personal info page, which
        // was opened by a bill. When that bill exists, its entity id replaces the billtype
        // parameter.
        IFormView userInfoView = this.getView().getParentView(); // 个人信息页面
        if (userInfoView != null) {
            IFormView billView = userInfoView.getParentView();
            String parentBillType = "";
            Boolean isloan = false;
            if (billView != null) {
                parentBillType = billView.getEntityId();
                if (ErEntityTypeUtils.isTripReqBill(parentBillType)) {
                    isloan = (Boolean) billView.getModel().getValue("isloan");
                }
            }
            if (StringUtils.isNotEmpty(parentBillType)) {
                billtype = parentBillType;
                // For example, a trip request parent with isloan true gives er_loanbill, while any
                // other parent bill keeps its own entity id.
                if (isloan) {
                    billtype = "er_loanbill";
                }
            }
        }
        Long applierId = CommonServiceHelper.getCurrentUserID();
        Set<Long> consignors = EntrustReimburseUtils.addConsignor(applierId, billtype);
        // The consignor ids are kept in the page cache as a Base64 string under "appliers".
        getPageCache().put("appliers", SerializationUtils.serializeToBase64(consignors));
        List<Map<String, Object>> appliers = fetchData(consignors);
        fillUserInfo(appliers);
    }

    private List<Map<String, Object>> fetchData(Set<Long> applierIds) {
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        // An extension service can supply the whole list. Its result is used unless it is null or
        // the string "-1", and it goes straight to fillUserInfo, so its maps must use the same
        // keys.
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.switchApplierMob", "switchApplierMob", new Object[]{applierIds, billtype}, new Class[]{Set.class, String.class});
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            return (List) invokeExtService;
        }

        List<Map<String, Object>> appliers = new ArrayList<>();
        for (Long applierId : applierIds) {
            // There is one query per applier id, and each position of that user can become its own
            // row.
            DynamicObject[] userpositions = BusinessDataServiceHelper.load("bos_userposition", "user,org,position,orgstructure,isincharge,ispartjob", new QFilter[]{new QFilter("user", "=", applierId)});
            // showHead is true only for the first kept position of each user, so the avatar
            // appears once per person. For example, a user with three positions, the first of them
            // frozen, gives two rows: the second position with showHead true and an image, and the
            // third with false.
            boolean showHead = true;
            for (DynamicObject userposition : userpositions) {
                Map<String, Object> infos = new HashMap<>();
                DynamicObject bos_adminorg_structure = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg_structure", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(userposition.getDynamicObject("orgstructure")))});
                // A position whose org structure is frozen is skipped before showHead is cleared,
                // so the next kept position can still show the avatar.
                if (bos_adminorg_structure.getBoolean("isfreeze")) continue;
                long org_id = userposition.getLong("org_id");
                infos.put(DEPT, org_id);
                infos.put(APPLIER, userposition.getLong("user_id"));
                infos.put(POSITION, userposition.get("position"));
                // The company is derived from the department. A row whose company ends up as 0 is
                // later refused by returnData.
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(org_id);
                infos.put(COMPANY, companyId);
                infos.put(ISINCHARGE, userposition.getBoolean(ISINCHARGE));
                infos.put(ISPARTJOB, userposition.getBoolean(ISPARTJOB));
                infos.put(HEAD, showHead);
                if (showHead) {
                    String applierPicUrl = ErCommonUtils.getUserImageFullPath(userposition.getLong("user_id"));
                    infos.put("user_head_img", applierPicUrl);
                }
                showHead = false;

                appliers.add(infos);
            }
        }
        return appliers;
    }

    private void fillUserInfo(List<Map<String, Object>> appliers) {
        appliers.forEach(applier -> {
            // Rows are created in list order, one per map, and each value goes to the field with
            // the same key.
            int rowIndex = this.getModel().createNewEntryRow(APPLIERENTRY);
            this.getModel().setValue(APPLIER, applier.get(APPLIER), rowIndex);
            this.getModel().setValue(DEPT, applier.get(DEPT), rowIndex);
            this.getModel().setValue(COMPANY, applier.get(COMPANY), rowIndex);
            this.getModel().setValue(HEAD, applier.get(HEAD), rowIndex);
            this.getModel().setValue(POSITION, applier.get(POSITION), rowIndex);
            this.getModel().setValue("user_head_img", applier.get("user_head_img"), rowIndex);
        });

    }

    private void returnData() {

        Map<String, Object> returnData = new HashMap<>();
        // The row is taken from the entry's current row index.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(APPLIERENTRY);
        DynamicObjectCollection applierEntry = this.getModel().getEntryEntity(APPLIERENTRY);
        DynamicObject applier = applierEntry.get(rowIndex);
        long companyId = applier.getLong("company_id");
        // A company_id of 0 means the row has no company. The exception stops the method before
        // returnDataToParent and close, so nothing is returned and the page stays open.
        if (companyId == 0) {
            throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "SwitchApplierMobPlugin_1", "fi-er-formplugin", new Object[0]));
        }
        returnData.put("applier", applier.getLong("applier_id"));
        returnData.put("dept", applier.getLong("dept_id"));
        returnData.put("company", companyId);
        returnData.put("position", applier.get(POSITION));

        // The data must be handed to the parent before close.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
