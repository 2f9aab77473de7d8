/*
 * Form plugin that fills, keeps in step and checks a payee account record. When a new record is
 * created it sets the creator, a default creating organization and, for employee payees, the payer
 * and the names taken from it. As fields change, it keeps the payer, the outside payer name and
 * the account name consistent, and it strips spaces from the account number. Before a save it runs
 * several checks, shows a notice for each one that fails, and cancels the save if any failed.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 人员收款信息新增和修改
 */
public class PayeeEdit extends AbstractBasePlugIn {
    private static final Log logger = LogFactory.getLog("PayeeEdit");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appid = getView().getFormShowParameter().getAppId();
        // In a full app the flag is set silently, and otherwise a view-only form loses its save
        // button.
        if (CommonServiceHelper.isFullApp(appid)) {
            getModel().setValue("fullapp", Boolean.TRUE);
            // Clears the dirty flag so that setting the flag above does not count as a user edit.
            getModel().setDataChanged(false);
        } else {
            if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus()))
                getView().setVisible(Boolean.FALSE, new String[]{"btnsave"});
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final IDataModel dataModel = this.getModel();
        final Long currentUserID = CommonServiceHelper.getCurrentUserID();
        dataModel.setValue("creator_id", currentUserID);

        final RequestContext requestContext = RequestContext.get();

        //提供默认值，创建组织：当前人所在公司
        Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
        // Fallback chain for the creating org: the user's company, then the user's main org, then
        // the request's org. A main org id of 0 means none was found, so the request org is used
        // instead.
        if (createOrgId == null) {
            createOrgId = UserServiceHelper.getUserMainOrgId(currentUserID);
            if (createOrgId == 0L) {
                createOrgId = RequestContext.get().getOrgId();
            }
        }

        //设置默认为当前用户
        final DynamicObject payer = (DynamicObject) dataModel.getValue("payer");
        final boolean isemployee = (boolean) dataModel.getValue("isemployee");
        // Setting the payer by user id turns it into a referenced object, which is read back here
        // so its name can be copied.
        if (payer == null && isemployee) {
            dataModel.setValue("payer", requestContext.getUserId());
            dataModel.setValue("outpayer", ((DynamicObject) dataModel.getValue("payer")).get("name"));
            dataModel.setValue("payeraccountname", ((DynamicObject) dataModel.getValue("payer")).get("name"));
        } else if (payer != null && isemployee) {
            dataModel.setValue("outpayer", ((DynamicObject) dataModel.getValue("payer")).get("name"));
        }
        // em 应用下，创建组织优先取父页面缓存中的值
        String appNum = getView().getFormShowParameter().getAppId();
        // A blank app id is treated as "em", so the parent-cache override below still applies.
        if (StringUtils.isBlank(appNum)) {
            appNum = "em";
        }
        String createOrg = null;
        // The value cached by the parent list view replaces the default chosen above. It must be a
        // numeric string, or Long.valueOf throws.
        if (StringUtils.containsAny(appNum, "em", "kdem")) {
            IFormView payeerListView = getView().getParentView();
            if (payeerListView != null) {
                createOrg = payeerListView.getPageCache().get("payeecreateorg");
            }
            if (!StringUtils.isEmpty(createOrg)) {
                createOrgId = Long.valueOf(createOrg);
            }
        }

        getModel().setValue("createorg", createOrgId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // Only the new value of the first change row is read.
        final Object propValue = valueSet[0].getNewValue();
        final IDataModel dataModel = this.getModel();
        switch (propName) {
            case "isemployee": {
                boolean isEmpoloyee = false;
                if (propValue != null) {
                    isEmpoloyee = (boolean) propValue;
                }
                // Both branches clear the payer. Only switching to a non-employee also clears the
                // outside payer name, and the account name is cleared either way.
                if (isEmpoloyee) {
                    getModel().setValue("payer", null);
                } else {
                    getModel().setValue("outpayer", "");
                    getModel().setValue("payer", null);
                }
                getModel().setValue("payeraccountname", "");
                break;
            }
            case "payeraccount":
                if (propValue != null) {
                    // Removes all whitespace from the account number, for example "6222 0201 2345"
                    // becomes "622202012345".
                    getModel().setValue("payeraccount", propValue.toString().replaceAll("\\s", ""));
                }
                break;
            case "outpayer":
                final boolean isemp = (boolean) getModel().getValue("isemployee");
                // For a non-employee payee, the typed payee name is also used as the account name.
                if (!isemp) {
                    getModel().setValue("payeraccountname", propValue);
                }
                break;
            case "payer":
                final DynamicObject payer = (DynamicObject) propValue;
                final boolean isemployee = (boolean) getModel().getValue("isemployee");
                // For an employee payee, the selected person's name fills both the outside payer
                // name and the account name.
                if (payer != null && isemployee) {
                    dataModel.setValue("outpayer", payer.get("name"));
                    dataModel.setValue("payeraccountname", payer.get("name"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only "save" is checked. Each failing check sets cancel and shows its own message instead
        // of returning early, so several messages can appear at once.
        final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        boolean cancel = false;
        switch (operateKey) {
            case "save": {
                final IDataModel model = this.getModel();
                //是否取账户币种值为是时，币种必录
                DynamicObject createorg = (DynamicObject) model.getValue("createorg");
                // With no creating org the parameter stays "0", so currency is not required.
                String isgetaccountcurrency = "0";//默认false
                if (createorg != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) createorg.getPkValue());
                }
                if ("1".equals(isgetaccountcurrency) && model.getValue("currency") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("收款分录是否取账户币种值为是，请输入“币种”。", "PayeeEdit_5", "fi-er-formplugin", new Object[0]));
                    cancel = true;
                }
                final DynamicObject payer = (DynamicObject) model.getValue("payer");
                final String outpayer = (String) model.getValue("outpayer");
                final boolean isemployee = (boolean) model.getValue("isemployee");
                // Fills in the current user as payer. The local payer variable stays null, though,
                // so the full-app checks below are skipped on this save.
                if (isemployee && payer == null)
                    model.setValue("payer", CommonServiceHelper.getCurrentUserID());
                //打开授权使用时必须指定使用人
                final boolean isshare = (boolean) model.getValue("isshare");
                final DynamicObjectCollection userid = (DynamicObjectCollection) model.getValue("userid");
                // The usage check runs only when sharing is on and the user collection exists but
                // is empty.
                if (isshare && userid != null && userid.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("收款信息若打开“授权使用”开关，则需指定使用人。", "PayeeEdit_0", "fi-er-formplugin", new Object[0]));
                    cancel = true;
                }
                if (!isemployee && StringUtils.isEmpty(outpayer)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写收款人。", "PayeeEdit_1", "fi-er-formplugin", new Object[0]));
                    cancel = true;
                }

                final String appId = this.getView().getFormShowParameter().getAppId();
                if (CommonServiceHelper.isFullApp(appId) && payer != null) {
                    final Long payerId = (Long) payer.getPkValue();
                    final Long creatorId = (Long) model.getValue("creator_id");
                    final Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
                    final boolean isdefault = (boolean) model.getValue("isdefault");

                    //判断 “只有本人或本人维护的账号才能进行修改”
                    if (!creatorId.equals(currentUserId) && !payerId.equals(currentUserId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("只有本人或本人维护的账号才能进行修改。", "PayeeEdit_3", "fi-er-formplugin", new Object[0]));
                        cancel = true;
                        break;
                    }

                    // A second default account is checked for any payer, and the current record
                    // is excluded from the lookup by its own key.
                    if (isdefault) {
                        //判断 “收款人已存在默认收款信息，无法再设置。”
                        final List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, model.getDataEntity().getPkValue(), false);
                        // Any other default account found for this payer blocks the save, because
                        // a payer may have only one default.
                        if (!defaultAccts.isEmpty()) {
                            this.getView().showErrorNotification(ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "PayeeEdit_2", "fi-er-formplugin", new Object[0]));
                            cancel = true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // The flag collected from all the checks above is applied once, here.
        args.setCancel(cancel);
    }
}
