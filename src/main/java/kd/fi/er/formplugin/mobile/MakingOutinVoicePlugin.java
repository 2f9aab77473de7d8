/*
 * Mobile form showing a company's invoicing details. On new data, the company comes from the
 * current user's organisation, and the tax number, address, phone, bank, account and name fields
 * are filled from that company's bos_org record. Changing the company refills these fields, or
 * clears them when the company is removed. The company picker's list is given a fixed caption, and
 * any registered click opens er_mainpage as a floating form.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * @description:开票信息
 */
public class MakingOutinVoicePlugin extends AbstractMobBasePlugIn implements ClickListener {

    @Override
    public void initialize() {
        // Registers the caption listener before the picker can be opened; "back" is the only click
        // key registered.
        this.setCompanyF7Caption();
        this.addClickListeners(new String[]{"back"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        //设置默认公司
        Long userId = CommonServiceHelper.getCurrentUserID();
        // Stays 0 when the user map has no "org" entry, so the company lookup below then gets
        // organisation id 0.
        Long dptId = 0L;
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        if (userMap != null && userMap.size() > 0 && userMap.get("org") != null) {
            DynamicObject dept = (DynamicObject) userMap.get("org");
            dptId = (Long) dept.getPkValue();
        }
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyfromOrg(dptId);
        long companyId = 0;
        // companyId stays 0 when no company is found for the organisation; it is still written to
        // the field below.
        if (map.size() > 0) {
            companyId = (Long) map.get("id");
        }

        model.setValue("companyid", companyId);

        DynamicObject billingInfo = getDefaultMakeOutVoiceOrg(companyId);
        // With no bos_org record for the company, the billing fields are left as they are.
        if (billingInfo != null) {
            initBillingInfomation(model, billingInfo);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, which suits the single-row field handled here.
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "companyid":
                IDataModel model = this.getModel();
                // Clearing the company blanks all six billing fields and skips the lookup.
                if(propValue==null) {
                    model.setValue("taxpayerid", null);
                    model.setValue("address", null);
                    model.setValue("tel", null);
                    model.setValue("openbank", null);
                    model.setValue("account", null);
                    model.setValue("companyname", null);
                    return;
                }
                DynamicObject companyObj = (DynamicObject) propValue;
                long companyId = (Long) companyObj.getPkValue();
                DynamicObject billingInfo = getDefaultMakeOutVoiceOrg(companyId);
                if (billingInfo != null) {
                    initBillingInfomation(model, billingInfo);
                } else {
                    // When a company has no billing record, the tip is shown and the fields keep
                    // their earlier values.
                    this.getView().showTipNotification( ResManager.loadKDString("未查询到该公司的开票信息数据。","MakingOutinVoicePlugin_0","fi-er-formplugin"));
                }
                break;
        }
    }

    /**
     * Copies the bos_org billing columns onto form fields. For example, ftaxregnum goes to
     * taxpayerid and ffirmname to companyname.
     */
    protected void initBillingInfomation(IDataModel model, DynamicObject billingInfo) {
        //纳税人识别号
        String taxpayerid = billingInfo.getString("ftaxregnum");
        model.setValue("taxpayerid", taxpayerid);

        //营业地址
        String address = billingInfo.getString("faddress");
        model.setValue("address", address);
        //电话
        String tel = billingInfo.getString("phone");
        model.setValue("tel", tel);
        //开户行
        String openbank = billingInfo.getString("depositbank");
        model.setValue("openbank", openbank);
        //账户
        String account = billingInfo.getString("bankaccount");
        model.setValue("account", account);
        //公司名称
        String companyname = billingInfo.getString("ffirmname");
        model.setValue("companyname", companyname);

    }

    private void setCompanyF7Caption() {
        BasedataEdit companyF7 = (BasedataEdit)this.getControl("companyid");
        // Runs each time before the company list opens and sets that list's caption.
        companyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
       ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
       listShowParameter.setCaption(ResManager.loadKDString("开票信息","MakingOutinVoicePlugin_1","fi-er-formplugin"));
        });
    }

    /**
     * Loads only the listed bos_org properties through the cached loader; the company id is used
     * as the bos_org primary key.
     */
    private DynamicObject getDefaultMakeOutVoiceOrg(Long companyId) {
        return BusinessDataServiceHelper.loadSingleFromCache(companyId, "bos_org",
                "id,ffirmname,ftaxregnum,faddress,phone,depositbank,bankaccount,frepresentative");
    }

    @Override
    public void click(EventObject evt) {
        // The event source is not checked: whichever registered control is clicked opens
        // er_mainpage.
        super.click(evt);
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("er_mainpage");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(parameter);
    }
}
