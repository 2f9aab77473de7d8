/*
 * Fills a reimbursement bill pushed down from a settlement bill, leaving the summary text to
 * subclasses through generateDescription. afterBuildQueryParemeter adds source fields to the
 * query. afterFieldMapping overwrites header fields from the current user's data, including
 * company and base currency. afterCreateLink then uses that header currency to convert each
 * expense row, total the header amounts and rebuild the payee entry as one row. The payee row's
 * supplier comes from the business info whose number matches the first source row's server value.
 * A bill without a currency, source rows or expense rows is skipped in afterCreateLink and keeps
 * its mapped amounts.
 */
package kd.fi.er.formplugin.daily.botp;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 结算单下推报销单
 *
 */
public abstract class CheckingBillToReimBotpPlugin extends AbstractToReimburseBotpPlugin {

    private static Log logger = LogFactory
            .getLog(CheckingBillToReimBotpPlugin.class);

    /**
     * Fields added here are queried from the source bill; afterCreateLink reads happenddate and
     * server from the first source row through the event's field properties.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);

        e.addSrcField("currency");
        e.addSrcField("company");
        e.addSrcField("server");
        e.addSrcField("formid");
        e.addSrcField("id");
        e.addSrcField("totalamount");
        e.addSrcField("orderstatus");
        e.addSrcField("allorderbase");
        //结算主体
        e.addSrcField("settlemain");
        //结算部门
        e.addSrcField("settledept");
        //交易日期
        e.addSrcField("happenddate");
        //业务日期
        e.addSrcField("bizdate");
    }

    /**
     * Runs for every target bill of the target main entity and replaces mapped header values with
     * values built from the current user, so any mapping of these fields is overwritten.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // 获取当前用户信息
            Long userId = CommonServiceHelper.getCurrentUserID();
            // The returned map supplies the keys org, tel, applier and applierpositionstr used
            // below; org is expected to be a department object.
            Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(userId);
            logger.info("结算单下推报销单 ============> 当前用户信息：{}", userMap.toString());

            // 设置归属部门/归属公司/本位币
            DynamicObject dept = (DynamicObject)userMap.get("org");
            // With no department, org, company and currency keep whatever the field mapping
            // produced.
            if (dept != null) {
                Long deptId = (Long)dept.getPkValue();
                targetBill.set("org_id", deptId);
                // The company is resolved from the department, not taken from the source bill; a
                // null result leaves company and currency as mapped.
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                logger.info("用餐结算单下推报销单 ============> 当前用户信息申请人公司：{}", JSON.toJSONString(company));
                if (company != null) {
                    targetBill.set("company_id", company.get("id"));
                    // 本位币
                    DynamicObject currencyObject = BaseCurrencyServiceHelper.getBaseCurrencyObject(company.get("id"),
                            billDataEntity.getValue("costcompany_id"));
                    // Both the object and its id are set so that afterCreateLink, which reads the
                    // currency object, sees the base currency of the company and cost company.
                    if (currencyObject != null) {
                        targetBill.set("currency", currencyObject);
                        targetBill.set("currency_id", currencyObject.getPkValue());
                    }
                }
            }
            // These fields are set whether or not a department was found; bizdate becomes the
            // current system time, which afterCreateLink later passes to the exchange-rate
            // lookups.
            targetBill.set("tel", userMap.get("tel"));
            // 设置申请人
            targetBill.set("applier_id", userMap.get("applier"));
            // 职位
            targetBill.set("applierpositionstr", userMap.get("applierpositionstr"));
            // 业务日期
            targetBill.set("bizdate", TimeServiceHelper.getCurrentSystemTime());
            // 创建人
            targetBill.set("creator_id", CommonServiceHelper.getCurrentUserID());
            // 单据状态
            targetBill.set("billstatus", "A");
        }
    }

    /**
     * 生成报销单的摘要
     *
     * @param costCompany
     *            费用承担公司
     * @param happenDate
     *            发生日期
     * @return 摘要
     */
    protected abstract String generateDescription(DynamicObject costCompany, Date happenDate);

    /**
     * Runs after links are built, when expense rows exist, and derives all row and header amounts
     * from the header currency set during field mapping.
     */
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);

        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        // No target bills means nothing to compute.
        if (null == billDataEntitys || billDataEntitys.length == 0) {
            logger.info("结算单下推报销单 ============> 目标单数据为空");
            return;
        }

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            DynamicObject currency = targetBill.getDynamicObject("currency");
            // A bill without a currency is skipped entirely, so its rows, totals and payee entry
            // stay as mapped.
            if (null == currency) {
                logger.info("结算单下推报销单 ============> 目标单币种数据为空");
                continue;
            }
            // curPrecision comes from the header currency and is used for every local amount
            // below, whatever each row's own currency is.
            Long currencyId = Long.parseLong(currency.getPkValue().toString());
            int curPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());

            // 源单行数据
            List<DynamicObject> srcRows = (List)billDataEntity.getValue("ConvertSource");
            // Without source rows there is no happenddate or server value to read, so the bill is
            // skipped.
            if (null == srcRows) {
                logger.info("结算单下推报销单 ============> 原单行数据为空");
                continue;
            }

            // 目标单行数据
            DynamicObjectCollection expenseentryentitys = targetBill.getDynamicObjectCollection("expenseentryentity");
            // With no expense rows there is nothing to sum, so the totals and payee entry are left
            // unchanged.
            if (null == expenseentryentitys || expenseentryentitys.isEmpty()) {
                logger.info("结算单下推报销单 ============> 目标单费用明细为空");
                continue;
            }

            // The header company is the first argument of every exchange-rate lookup in this
            // method.
            Long companyId = targetBill.getLong("company_id");

            Long costcompanyId = targetBill.getLong("costcompany_id");
            // The cost company is loaded with number and name only, for generateDescription.
            DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number,name",
                    new QFilter[] {new QFilter("id", "=", costcompanyId)});

            // 首个源单行
            DynamicObject srcRow = srcRows.get(0);
            // 交易日期
            Date happenddate = (Date)((DynamicProperty)e.getFldProperties().get("happenddate")).getValue(srcRow);

            // Only the first source row's happenddate feeds the summary, even when several source
            // rows merge into one bill.
            String description = generateDescription(costCompany, happenddate);
            // 设置摘要
            billDataEntity.setValue("description", description);

            // 单行币种与单据币种是否一致
            for (int i = 0; i < expenseentryentitys.size(); i++) {
                DynamicObject expenseentryentity = expenseentryentitys.get(i);
                DynamicObject entrycurrency = expenseentryentity.getDynamicObject("entrycurrency");

                // A row without a currency keeps its mapped amounts and does not affect the
                // iscurrency flag.
                if (null == entrycurrency) {
                    logger.info("用餐结算单下推报销单 ============> 目标单费用明细币种数据为空");
                    continue;
                }
                // iscurrency becomes 1 as soon as any row's currency differs from the header;
                // nothing here resets it to 0.
                if (!currencyId.toString().equals(entrycurrency.getPkValue().toString())) {
                    targetBill.set("iscurrency", 1);
                }

                Long entryCurrencyId = Long.parseLong(entrycurrency.getPkValue().toString());

                // 单行承担公司
                Long entryCostCompanyId = ErCommonUtils.getPk(expenseentryentity.getDynamicObject("entrycostcompany"));
                // 单行承担部门
                Long entryCostDeptId = ErCommonUtils.getPk(expenseentryentity.getDynamicObject("entrycostdept"));
                // Row cost company and cost department are passed into the row's exchange-rate
                // lookup.
                logger.info("用车结算单下推对公报销单 ============> 费用承担公司：{}，费用承担部门：{}", entryCostCompanyId, entryCostDeptId);

                // 获取系统参数汇率类型、汇率
                Map<String, Object> exchangeMap =
                    CommonServiceHelper.getExchangeRateFromSysParams(companyId, entryCostCompanyId, entryCurrencyId,
                        currencyId, targetBill.get("bizdate"));
                // When the system parameters give no quote type or rate, quote type "0" and rate 1
                // are used.
                String quoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate =
                    ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                expenseentryentity.set("expquotetype", quoteType);
                expenseentryentity.set("exchangerate", exchangeRate);

                // 费用金额
                BigDecimal expeAmount = expenseentryentity.getBigDecimal("expenseamount");
                // 币种精度
                int amtprecision = entrycurrency.getInt("amtprecision");
                // 本币金额
                BigDecimal expeCurrAmount = AmountUtils.getCurrencyAmount(expeAmount, exchangeRate, curPrecision, quoteType);
                // The row amount is converted with the row's rate and quote type at the header
                // currency precision.
                expenseentryentity.set("currexpenseamount", expeCurrAmount);
                // 原币不含税金额
                expenseentryentity.set("orientryamount", expeAmount.subtract(expenseentryentity.getBigDecimal("taxamount")));

                // 单行 核准金额
                BigDecimal expeApproveAmount = expenseentryentity.getBigDecimal("expeapproveamount");
                // 单行 核准金额(本位币)
                BigDecimal expeApproveCurrAmount =
                    AmountUtils.getCurrencyAmount(expeApproveAmount, exchangeRate, curPrecision, quoteType);
                // The approved amount is converted the same way; these values are summed into the
                // header totals below.
                expenseentryentity.set("expeapprovecurramount", expeApproveCurrAmount);

                // 核准税额
                BigDecimal approveTax = expenseentryentity.getBigDecimal("approvetax");
                // 报销标准 =核准金额-核准税额
                BigDecimal price = expeApproveAmount.subtract(approveTax);
                // Price is approved amount minus approved tax, e.g. 106 - 6 = 100, then converted
                // like the other amounts for curprice.
                BigDecimal curprice = AmountUtils.getCurrencyAmount(price, exchangeRate, curPrecision, quoteType);
                expenseentryentity.set("price", price);
                // 报销标准(本位币)
                expenseentryentity.set("curprice", curprice);
            }

            // 核准金额（本位币)之和
            BigDecimal sumApproveCurrAmount = AmountChangeUtil.sumAmountBy(expenseentryentitys, "expeapprovecurramount");
            // 核准金额(本位币)
            targetBill.set("approveamount", sumApproveCurrAmount);
            // Approved, payable and unpaid totals all take the sum of the rows' local approved
            // amounts; for rows of 50 and 30 each becomes 80.
            targetBill.set("payamount", sumApproveCurrAmount);
            targetBill.set("notpayamount", sumApproveCurrAmount);
            // Reimbursed amount instead sums the local expense amounts, so it can differ from the
            // approved total when approved and claimed amounts differ.
            targetBill.set("reimburseamount", expenseentryentitys.stream().map((k) -> {
                return k.getBigDecimal("currexpenseamount");
            }).reduce(BigDecimal.ZERO, BigDecimal::add));

            // Nothing is paid yet on a freshly pushed bill.
            targetBill.set("payedamount", BigDecimal.ZERO);

            // 领款人信息
            DynamicObjectCollection accountentrys = targetBill.getDynamicObjectCollection("accountentry");
            // Any mapped payee rows are discarded and exactly one new row is built; if the
            // collection is null no payee entry is set.
            if (null != accountentrys) {
                accountentrys.clear();
                // 只设置一条
                EntryType accountentryType = (EntryType)getTgtMainType().getAllEntities().get("accountentry");
                // The row is created from the target's own accountentry entry type so it matches
                // the collection it is added to.
                DynamicObject accountentry = new DynamicObject(accountentryType);

                // The account currency is the header currency, so the lookup below converts that
                // currency into itself.
                accountentry.set("accountcurrency_id", currencyId);
                // 获取系统参数汇率类型、汇率
                Map<String, Object> accountExchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                        costcompanyId, currencyId, currencyId, targetBill.get("bizdate"));
                String accountquoteType = ObjectUtils.defaultIfNull((String)accountExchangeMap.get("quoteType"), "0");
                BigDecimal accountexchangeRate = ObjectUtils.defaultIfNull((BigDecimal)accountExchangeMap.get("exchangeRate"), BigDecimal.ONE);

                accountentry.set("accquotetype", accountquoteType);
                // All four payee amounts below use the local approved total, both for the original
                // and the local columns.
                accountentry.set("accexchangerate", accountexchangeRate);
                // 原币实收
                accountentry.set("orireceiveamount", sumApproveCurrAmount);
                // 本币实收
                accountentry.set("receiveamount", sumApproveCurrAmount);
                // 原币未付款
                accountentry.set("oriaccnotpayamount", sumApproveCurrAmount);
                // 本币未付款
                accountentry.set("accnotpayamount", sumApproveCurrAmount);

                // 按源单 server 字段查找业务信息
                Object number = ((DynamicProperty)e.getFldProperties().get("server"))
                    .getValue(srcRow);
                // The first source row's server value is matched against the business info number
                // to find a provider.
                QFilter qFilter = new QFilter("number", "=", number);
                // 供应商id和名称
                DynamicObject supplier =
                    QueryServiceHelper.queryOne("er_biz_info", "provider.id,provider.name", new QFilter[] {qFilter});

                // A provider id of 0 is treated like no provider, leaving the payee name and
                // account unset.
                if (supplier != null && 0L != supplier.getLong("provider.id")) {
                    // The supplier's default account fills account number, two masked forms of it,
                    // account name and bank.
                    AccountInfo payerDefaultInfo =
                            PublicReimbursePayerAcctUtils.getPayerDefaultInfo("bd_supplier", supplier.getLong("provider.id"));
                    // 收款方名称
                    accountentry.set("payername", supplier.getString("provider.name"));
                    // 供应商银行
                    if (payerDefaultInfo != null) {
                        accountentry.set("payeraccount", payerDefaultInfo.getAccount());
                        accountentry.set("payeraccount02", PublicReimbursePayerAcctUtils.getHideMidPayerAccount(payerDefaultInfo.getAccount()));
                        accountentry.set("payeraccount01", PublicReimbursePayerAcctUtils.getHideTailPayerAccount(payerDefaultInfo.getAccount()));
                        accountentry.set("payeraccountname", payerDefaultInfo.getAccountName());
                        // The bank is loaded from cache by the id held in the account info.
                        accountentry.set("payerbank",
                            BusinessDataServiceHelper.loadSingleFromCache(payerDefaultInfo.getBeBank(), "bd_bebank"));
                    }
                }

                // The payee is typed as a supplier only on the public reimbursement bill. Every
                // other target, or a missing business info or provider, gets payer type "other".
                if (supplier != null && 0L != supplier.getLong("provider.id")
                        && targetEntityNumber.equals("er_publicreimbursebill")) {
                    // The supplier id is written to the row's supplier and supplier_id and to the
                    // header's billpayerid_id.
                    accountentry.set("payertype", "bd_supplier");
                    accountentry.set("supplier", supplier.getLong("provider.id"));
                    accountentry.set("supplier_id",supplier.getLong("provider.id"));
                    targetBill.set("billpayerid_id", supplier.getLong("provider.id"));
                } else {
                    accountentry.set("payertype", "other");
                }

                // The row is added only after all its fields are set, as the sole payee entry.
                accountentrys.add(accountentry);
            }
        }
    }
}
