/*
 * Stops a new bill from opening when the current user's default bill data lacks values the bill
 * needs. preOpenForm acts only when the form is opened in ADDNEW status. It hands the form id to
 * check through tips. check reads the user's defaults from CoreBaseBillServiceHelper.createNewData
 * and tests them in a fixed order: company, position, department, then cost company or cost center
 * according to the company's cost org use mode, then currency, and for some loan and reimbursement
 * bills the currency of the default payee account. The first failure's text becomes the cancel
 * message and the open is aborted.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class CheckCurrentUserInfoPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CheckCurrentUserInfoPlugin.class);

    /**
     * Only ADDNEW opens are checked, so existing bills open unchecked, and a source that is not a
     * FormShowParameter skips all checks.
     */
    public void preOpenForm(PreOpenFormEventArgs e){
        if (e.getSource() instanceof FormShowParameter) {
            if (((FormShowParameter)e.getSource()).getStatus().equals(OperationStatus.ADDNEW)) {
                this.tips(Long.valueOf(RequestContext.get().getUserId()), e);
            }
        }

    }

    private void tips(Long userId, PreOpenFormEventArgs e) {
        String entityId = ((FormShowParameter)e.getSource()).getFormId();
        // A null result means every check passed; any other value is shown as the cancel message
        // and setCancel(true) stops the form from opening.
        String msg = check(userId, entityId,e);
        if (msg != null) {
            e.setCancelMessage(msg);
            e.setCancel(true);
        }
    }
    /**
     * Counts an empty String, a Long equal to zero and null as empty; any other object, such as a
     * DynamicObject, counts as present when it is not null. For example, 0L gives true and 5L
     * gives false.
     */
    private static boolean nullJudgement(Object obj) {
        if (obj instanceof String) {
            return obj.toString().isEmpty();
        } else if (obj instanceof Long) {
            return ((Long)obj).compareTo(0L) == 0;
        } else {
            return obj == null;
        }
    }

    /**
     * Returns at the first failed check, so a user missing both company and department sees only
     * the company message; returns null when nothing blocks the open.
     */
    public static String check(Long userId, String entityId,PreOpenFormEventArgs preopenform) {
        Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(userId);
        Object companypk = userInfo.get("company");
        if (nullJudgement(companypk)) {
            logger.warn("登录人: {}, 申请人公司为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_3", "fi-er-formplugin", new Object[0]);
        } else if (nullJudgement(userInfo.get("applierpositionstr"))) {
            logger.warn("登录人: {}, 主职位为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_0", "fi-er-formplugin", new Object[0]);
        } else if (nullJudgement(userInfo.get("org"))) {
            logger.warn("登录人: {}, 部门为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_2", "fi-er-formplugin", new Object[0]);
        } else {
            // The cast requires the company value to be a Long, which nullJudgement has already
            // shown is not zero.
            Long company = (Long)companypk;
            // These three bill types need only the company, position and department checks, so
            // they return before the cost and currency checks.
            if (ErEntityTypeUtils.isReimCtlApplyBill(entityId) || ErEntityTypeUtils.isAccountChangeBill(entityId) || ErEntityTypeUtils.isStakeholderChangeBill(entityId)) {
                return null;
            } else {
                String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
                DynamicObject costCenter;
                DynamicObject costCompany;
                // Mode "0" reads the cost company from the user data, while "1" and "2" derive the
                // cost center from the cost department and then the cost company from that center.
                // Any other mode skips both checks.
                if (orgUseMode.equals("0")) {
                    if (nullJudgement(userInfo.get("costcompany"))) {
                        logger.warn("登录人: {}, 费用承担公司为空，请联系管理员设置。", RequestContext.get().getUserId());
                        return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4", "fi-er-formplugin", new Object[0]);
                    }
                } else if (orgUseMode.equals("1") || orgUseMode.equals("2")) {
                    costCenter = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(userInfo.get("costdept")));
                    if (nullJudgement(costCenter)) {
                        logger.warn("登录人: {}, 成本中心为空，请联系管理员设置。", RequestContext.get().getUserId());
                        return ResManager.loadKDString("成本中心为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_9", "fi-er-formplugin", new Object[0]);
                    }

                    costCompany = ErCostCenterUtil.getCostCompanyByCostCenter(costCenter);
                    if (nullJudgement(costCompany)) {
                        logger.warn("登录人: {}, 费用承担公司为空，请联系管理员设置。", RequestContext.get().getUserId());
                        return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4", "fi-er-formplugin", new Object[0]);
                    }
                }

                // The currency check runs after the mode branch for every mode, including unknown
                // ones.
                if (nullJudgement(userInfo.get("currency"))) {
                    logger.warn("登录人: {}, 本位币为空，请联系管理员设置。", RequestContext.get().getUserId());
                    return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_5", "fi-er-formplugin", new Object[0]);
                } else {
                    // Stays true for desktop bills and for sources that are not BillShowParameter;
                    // only a mobile bill whose bill status is not ADDNEW turns it off.
                    Boolean needCheck = true;
                    if (preopenform.getSource() instanceof BillShowParameter) {
                        needCheck = true;
                        MobileBillShowParameter parameter;
                        if (preopenform.getSource() instanceof MobileBillShowParameter) {
                            parameter = (MobileBillShowParameter)preopenform.getSource();
                            if (!BillOperationStatus.ADDNEW.equals(parameter.getBillStatus())) {
                                needCheck = false;
                            }
                        }
                    }

                    // The payee currency check runs only when this company parameter is "1" and
                    // needCheck holds.
                    String isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(company);
                    if ("1".equals(isgetaccountcurrency) && needCheck) {
                        // A trip request opened with an isloan custom parameter is checked as a
                        // daily loan bill when that flag is true. A String is parsed with
                        // Boolean.valueOf, so "true" in any case gives true and other text gives
                        // false; any type other than String or Boolean leaves the flag false.
                        if ("er_tripreqbill".equals(entityId) && ((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan") != null) {
                            Boolean isloan = false;
                            if (((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan") instanceof String) {
                                String strisloan = (String)((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan");
                                isloan = Boolean.valueOf(strisloan);
                            } else if (((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan") instanceof Boolean) {
                                isloan = (Boolean)((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan");
                            }

                            if (isloan.booleanValue()) {
                                entityId = "er_dailyloanbill";
                            }
                        } else if ("er_tripreqbill_mob".equals(entityId)) {
                            // The mobile trip request accepts only a Boolean flag here, and a
                            // missing flag means the bill is not a loan.
                            Boolean isloan = (Boolean)((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan");
                            if (isloan != null && isloan.booleanValue()) {
                                entityId = "er_dailyloanbill";
                            }
                        }

                        // Only loan bills, daily and trip reimbursements and the two grid forms go
                        // on to the payee check; every other bill passes.
                        if (!ErEntityTypeUtils.isDailyLoanBill(entityId) && !ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isTripReimburseBill(entityId) && !"er_tripreimbill_grid".equals(entityId) && !"er_tripreim_grid_mb".equals(entityId)) {
                            return null;
                        } else {
                            DynamicObject payer = PayeeServiceHelper.getDefaultAccount(userId);
                            // A user with no default account passes; only an account whose
                            // currency is null blocks the open.
                            if (payer != null && payer.get("currency") == null) {
                                logger.warn("请先维护申请人默认收款信息的币种。", RequestContext.get().getUserId());
                                return ResManager.loadKDString("请先维护申请人默认收款信息的币种。", "CheckCurrentUserInfoPlugin_6", "fi-er-formplugin", new Object[0]);
                            } else {
                                return null;
                            }
                        }
                    } else {
                        return null;
                    }
                }
            }
        }
    }
}
