/*
 * Moves the unused part of reimbursement quota records picked in a list over to another company.
 * The form opens with custom parameters "selectIds" and "billFormId". When the new data is
 * created, init loads those records, fills "orgfrom" and shows the month or quarter field the
 * selected records need. A click on "btnok" runs quotaCarryForward, which first checks the inputs
 * and then checks usage record by record. It then builds one new record per source record for the
 * target company and moves the remaining amounts off the source. Both the new and the changed
 * records are saved in one transaction.
 */
package kd.fi.er.formplugin.daily.reimctl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ReimburseAmountServiceHelper;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin with no fields of its own: each step reads its state again from the form model and
 * the show parameter.
 */
public class ErQuotaCarryForwardPlugin extends AbstractFormPlugin {
    /**
     * Returns the custom parameters of the show parameter, or null after showing a tip when there
     * are none; every caller must stop on null.
     */
    private Map<String, Object> getFormParams() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择列表中的数据。", "ErQuotaCarryForwardPlugin_0", "fi-er-formplugin", new Object[0]));
            return null;
        }
        return customParams;
    }

    /**
     * Registering the "btnok" click is what makes click() receive that button's events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Runs init once the form's data exists, so "orgfrom" and the field visibility are set before
     * the user can act.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.init();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only "btnok" starts a carry forward; clicks on other controls are ignored here.
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.quotaCarryForward();
        }

    }

    /**
     * Works in three phases: check the inputs, check each record's usage, then build and save.
     * Every failed check returns before anything is saved, so a rejected run changes no data.
     */
    private void quotaCarryForward() {
        if (this.getModel().getValue("orgto") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写转入公司的值。", "ErQuotaCarryForwardPlugin_1", "fi-er-formplugin", new Object[0]));
        } else {
            Map<String, Object> customParams = this.getFormParams();
            if (customParams == null) {
                return;
            }

            // An empty selection returns without any message, unlike a missing parameter map.
            JSONArray selectIds = (JSONArray)customParams.get("selectIds");
            if (selectIds.isEmpty()) {
                return;
            }

            String billFormId = (String)customParams.get("billFormId");
            QFilter qFilter = new QFilter("id", "in", selectIds);
            DynamicObject[] reimburseQuotaArray = BusinessDataServiceHelper.load(billFormId, "costcompany,company,dept,employee,expenseitem,expenseitem.reimburseamountctlmethod,currency,dateyear,totalamount,quarter1,quarter2,quarter3,quarter4,month1,month2, month3, month4, month5, month6, month7, month8, month9, month10, month11, month12, amounttype,auditstatus,createtime,modifytime,creator,modifier", new QFilter[]{qFilter});
            Object orgto = this.getModel().getValue("orgto");
            Object monthto = this.getModel().getValue("monthto");
            Object quarterto = this.getModel().getValue("quarterto");

            // The first pass only checks that the needed input fields are filled, so no service
            // queries run while a month or quarter is missing; records with a blank control method
            // are skipped.
            for(DynamicObject reimburseQuota : reimburseQuotaArray) {
                String ctlMethod = reimburseQuota.getString("expenseitem.reimburseamountctlmethod");
                if (!StringUtils.isBlank(ctlMethod)) {
                    if (("A".equals(ctlMethod) || "B".equals(ctlMethod)) && Objects.isNull(monthto)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写月份。", "ErQuotaCarryForwardPlugin_2", "fi-er-formplugin", new Object[0]));
                        return;
                    }

                    if ("E".equals(ctlMethod) && Objects.isNull(quarterto)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写季度。", "ErQuotaCarryForwardPlugin_10", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
            }

            // The current calendar year drives every YearMonth and date range below; the record's
            // own "dateyear" is used only for matching and copying.
            int year = Year.now().getValue();

            for(DynamicObject reimburseQuota : reimburseQuotaArray) {
                // Looks for a record in the target company with the same currency, year, expense
                // item and employee; any single match stops the whole run.
                qFilter = (new QFilter("company", "=", ((DynamicObject)orgto).getPkValue())).and("currency", "=", reimburseQuota.get("currency.id")).and("dateyear", "=", reimburseQuota.get("dateyear")).and("expenseitem", "=", reimburseQuota.get("expenseitem.id")).and("employee", "=", reimburseQuota.get("employee.id"));
                Boolean orgtoQuota = QueryServiceHelper.exists(billFormId, new QFilter[]{qFilter});
                if (orgtoQuota) {
                    this.getView().showTipNotification(ResManager.loadKDString("转入公司已重复，请重新选择。", "ErQuotaCarryForwardPlugin_4", "fi-er-formplugin", new Object[0]));
                    return;
                }

                String expName = reimburseQuota.getString("expenseitem.name");
                String ctlMethod = reimburseQuota.getString("expenseitem.reimburseamountctlmethod");
                // The service comes from the control method's enum; the usage queries below go
                // through it.
                ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(ctlMethod));
                BigDecimal surplusAmount = BigDecimal.ZERO;
                int monthIndex;
                BigDecimal reimbursedAmount;
                BigDecimal orgToUsedAmount;
                // A and B go month by month and E goes quarter by quarter; any other method adds
                // nothing, so surplusAmount stays zero.
                if (!"A".equals(ctlMethod) && !"B".equals(ctlMethod)) {
                    if ("E".equals(ctlMethod)) {
                        // The quarter is parsed from the value's string form; quarterto 3 checks
                        // and sums quarters 3 and 4.
                        monthIndex = Integer.parseInt(("" + quarterto));

                        for(int i = monthIndex; i <= 4; ++i) {
                            // Each quarter is queried through its last month, i * 3; for example,
                            // i = 2 asks about June.
                            reimbursedAmount = service.getReimbursedAmountByMonth(reimburseQuota.getLong("company.id"), reimburseQuota.getLong("employee.id"), reimburseQuota.getLong("expenseitem.id"), reimburseQuota.getLong("currency.id"), YearMonth.of(year, i * 3), Lists.newArrayList());
                            if (reimbursedAmount.compareTo(BigDecimal.ZERO) > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s(费用项目)%2$s季度额度已使用，不允许结转。", "ErQuotaCarryForwardPlugin_6", "fi-er-formplugin", new Object[0]), expName, i));
                                return;
                            }

                            // The surplus is the sum of the record's quarter fields from the
                            // chosen quarter through quarter 4.
                            surplusAmount = surplusAmount.add(reimburseQuota.getBigDecimal("quarter" + i));
                        }
                    }
                } else {
                    // With monthto 10, months 10, 11 and 12 are each queried from the first to the
                    // last day of the month, and any used amount blocks the run.
                    monthIndex = Integer.parseInt(("" + monthto));

                    for(int i = monthIndex; i <= 12; ++i) {
                        YearMonth yearMonth = YearMonth.of(year, i);
                        orgToUsedAmount = service.getUserReimbursedAmountBetween(reimburseQuota.getLong("company.id"), reimburseQuota.getLong("employee.id"), reimburseQuota.getLong("expenseitem.id"), reimburseQuota.getLong("currency.id"), yearMonth.atDay(1), yearMonth.atEndOfMonth(), Lists.newArrayList());
                        if (orgToUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s(费用项目)%2$s月额度已使用，不允许结转。", "ErQuotaCarryForwardPlugin_11", "fi-er-formplugin", new Object[0]), expName, i));
                            return;
                        }

                        // The surplus adds the record's month fields from the chosen month through
                        // December.
                        surplusAmount = surplusAmount.add(reimburseQuota.getBigDecimal("month" + i));
                    }
                }

                // The target company's usage for the whole year, for the same employee, item and
                // currency, must not exceed the surplus. A surplus of 300 against 350 used blocks
                // the run, while equal amounts pass. For methods with zero surplus, any positive
                // usage blocks.
                orgToUsedAmount = service.getUserReimbursedAmountBetween(Long.parseLong(((DynamicObject)orgto).getPkValue().toString()), reimburseQuota.getLong("employee.id"), reimburseQuota.getLong("expenseitem.id"), reimburseQuota.getLong("currency.id"), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), Lists.newArrayList());
                if (orgToUsedAmount.compareTo(surplusAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("转入公司已用额度大于结转后总额的，不允许结转。", "ErQuotaCarryForwardPlugin_8", "fi-er-formplugin", new Object[0]));
                    return;
                }
            }

            // The target's id is read as a Long and reused for the company field, the cost company
            // lookup and the department lookup.
            Long companyToId = (Long)((DynamicObject)orgto).get("id");
            long currentUserId = UserServiceHelper.getCurrentUserId();
            Date now = new Date();
            List<DynamicObject> remiQuotas = new ArrayList<>(reimburseQuotaArray.length);
            // The accounting org is resolved once for the target company and set as "costcompany"
            // on every new record.
            Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyToId, true);
            DynamicObject[] quotas = reimburseQuotaArray;
            int quotaCount = reimburseQuotaArray.length;

            // The second pass creates the target records and changes the loaded source objects in
            // memory; nothing is saved until the transaction below.
            for(int index = 0; index < quotaCount; ++index) {
                DynamicObject reimburseQuota = quotas[index];
                String ctlMethod = reimburseQuota.getString("expenseitem.reimburseamountctlmethod");
                ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(ctlMethod));
                DynamicObject remiQuota = BusinessDataServiceHelper.newDynamicObject(billFormId);
                remiQuota.set("company", companyToId);
                remiQuota.set("costcompany", accountOrgId);
                // The department is looked up for the employee within the target company instead
                // of being copied from the source record.
                remiQuota.set("dept", ReimburseAmountServiceHelper.getDept(reimburseQuota.getLong("employee.id"), companyToId));
                remiQuota.set("employee", reimburseQuota.get("employee.id"));
                remiQuota.set("expenseitem", reimburseQuota.get("expenseitem.id"));
                remiQuota.set("currency", reimburseQuota.get("currency.id"));
                remiQuota.set("dateyear", reimburseQuota.get("dateyear"));
                // New records get amounttype "1" and auditstatus "0", and the current user and one
                // shared timestamp fill the creator, modifier and time fields.
                remiQuota.set("amounttype", "1");
                remiQuota.set("auditstatus", "0");
                remiQuota.set("createtime", now);
                remiQuota.set("modifytime", now);
                remiQuota.set("creator", currentUserId);
                remiQuota.set("modifier", currentUserId);
                BigDecimal totalAmount = reimburseQuota.getBigDecimal("totalamount");
                int monthIndex;
                BigDecimal carryForwardAmount;
                // Each month from monthto onward is copied to the new record, added to the carried
                // amount and zeroed on the source. With a total of 1200 and months 10 to 12 at 100
                // each, the new total is 300 and the source keeps 900.
                if ("A".equals(ctlMethod) || "B".equals(ctlMethod)) {
                    carryForwardAmount = BigDecimal.ZERO;
                    monthIndex = Integer.parseInt(("" + monthto));

                    for(int i = monthIndex; i <= 12; ++i) {
                        remiQuota.set("month" + i, reimburseQuota.get("month" + i));
                        carryForwardAmount = carryForwardAmount.add(reimburseQuota.getBigDecimal("month" + i));
                        reimburseQuota.set("month" + i, BigDecimal.ZERO);
                    }

                    remiQuota.set("totalamount", carryForwardAmount);
                    reimburseQuota.set("totalamount", totalAmount.subtract(carryForwardAmount));
                }

                // The same move as for months, applied to quarter fields from quarterto through
                // quarter 4.
                if ("E".equals(ctlMethod)) {
                    carryForwardAmount = BigDecimal.ZERO;
                    monthIndex = Integer.parseInt(("" + quarterto));

                    for(int i = monthIndex; i <= 4; ++i) {
                        remiQuota.set("quarter" + i, reimburseQuota.get("quarter" + i));
                        carryForwardAmount = carryForwardAmount.add(reimburseQuota.getBigDecimal("quarter" + i));
                        reimburseQuota.set("quarter" + i, BigDecimal.ZERO);
                    }

                    remiQuota.set("totalamount", carryForwardAmount);
                    reimburseQuota.set("totalamount", totalAmount.subtract(carryForwardAmount));
                }

                // For C, the amount reimbursed in January of the current year becomes the source
                // total and the new record gets the rest. With a total of 1000 and 200 reimbursed,
                // the source holds 200 and the new record 800; no month or quarter fields are
                // copied.
                if ("C".equals(ctlMethod)) {
                    carryForwardAmount = service.getReimbursedAmountByMonth(reimburseQuota.getLong("company.id"), reimburseQuota.getLong("employee.id"), reimburseQuota.getLong("expenseitem.id"), reimburseQuota.getLong("currency.id"), YearMonth.of(year, 1), Lists.newArrayList());
                    reimburseQuota.set("totalamount", carryForwardAmount);
                    remiQuota.set("totalamount", totalAmount.subtract(carryForwardAmount));
                }

                remiQuotas.add(remiQuota);
            }

            // The new records are saved before the changed sources, inside one transaction. A
            // failure in either save marks a rollback, so neither the new records nor the zeroed
            // source amounts remain.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(remiQuotas.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(reimburseQuotaArray);
                } catch (Exception saveException) {
                    tx.markRollback();
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败，请联系管理员。", "ErQuotaCarryForwardPlugin_7", "fi-er-formplugin", new Object[0]));
                    return;
                }
            } catch (Exception txException) {
                // a failure while committing or closing the transaction ends the operation
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败，请联系管理员。", "ErQuotaCarryForwardPlugin_7", "fi-er-formplugin", new Object[0]));
                return;
            }

            // Success is shown only when both saves and the transaction finish without an
            // exception.
            this.getView().showSuccessNotification(ResManager.loadKDString("结转成功。", "ErQuotaCarryForwardPlugin_9", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Loads the selected records and prepares the form: it fills the source company, then shows
     * and requires only the month and quarter inputs that the selected control methods use.
     */
    private void init() {
        Map<String, Object> customParams = this.getFormParams();
        if (customParams == null) {
            return;
        }

        JSONArray selectIds = (JSONArray)customParams.get("selectIds");
        // Like quotaCarryForward, an empty selection leaves the form unchanged and shows no
        // message.
        if (selectIds.isEmpty()) {
            return;
        }

        String billFormId = (String)customParams.get("billFormId");
        QFilter qFilter = new QFilter("id", "in", selectIds);
        DynamicObject[] reimburseQuotaArray = BusinessDataServiceHelper.load(billFormId, "costcompany,company,dept,employee,expenseitem,expenseitem.reimburseamountctlmethod,currency,dateyear,totalamount,quarter1,quarter2,quarter3,quarter4,month1,month2, month3, month4, month5, month6, month7, month8, month9, month10, month11, month12, amounttype,auditstatus,createtime,modifytime,creator,modifier", new QFilter[]{qFilter});
        // Only the first loaded record's company fills "orgfrom"; the companies of the other
        // records are not compared.
        this.getModel().setValue("orgfrom", reimburseQuotaArray[0].get("company"));
        // Both fields are hidden first, so only the ones a selected record needs appear again.
        this.getView().setVisible(false, new String[]{"monthto", "quarterto"});

        // The first record with method A or B is enough to show "monthto"; the loop then stops.
        for(DynamicObject reimburseQuota : reimburseQuotaArray) {
            String ctlMethod = reimburseQuota.getString("expenseitem.reimburseamountctlmethod");
            if ("A".equals(ctlMethod) || "B".equals(ctlMethod)) {
                this.getView().setVisible(true, new String[]{"monthto"});
                ((FieldEdit)this.getControl("monthto")).setMustInput(true);
                break;
            }
        }

        // A separate loop lets "quarterto" appear together with "monthto" when the selection mixes
        // A or B records with E records.
        for(DynamicObject reimburseQuota : reimburseQuotaArray) {
            String ctlMethod = reimburseQuota.getString("expenseitem.reimburseamountctlmethod");
            if ("E".equals(ctlMethod)) {
                this.getView().setVisible(true, new String[]{"quarterto"});
                ((FieldEdit)this.getControl("quarterto")).setMustInput(true);
                break;
            }
        }

    }
}
