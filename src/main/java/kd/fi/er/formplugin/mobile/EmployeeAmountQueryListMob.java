/*
 * Builds the mobile page that lists the signed-in user's reimbursement quotas for the selected
 * company as card entry rows, and lets the user start a reimbursement or view usage details from a
 * row. When the page is created and each time org changes, initAmountEntry clears the entry and
 * reads approved personal quotas and cached departments' quotas for the current year.
 * buildAmountEntry turns each query row into an AmountEntity by asking a QuotaCtrlMode for balance
 * and used amounts. For monthly and quarterly rows it also probes each period for what is still
 * claimable. setAmountEntryEntity writes the resulting maps into entry rows, and the click
 * handlers later read those row values back from the model together with the org field.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;
import kd.fi.er.formplugin.mobile.amount.query.AmountControlName;
import kd.fi.er.formplugin.mobile.amount.query.AmountEntity;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 【员工报销额度查询 】
 *
 */
public class EmployeeAmountQueryListMob extends AbstractMobBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Shared logger; records the query conditions and the size and content of each resulting quota
     * map.
     */
    private static Log logger = LogFactory.getLog(EmployeeAmountQueryListMob.class);

    /**
     * Wires the three card areas and the last-year label to click, the amount entry's row clicks
     * to this plugin, and routes the org field's selection dialog through beforeF7Select first.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("balanceentrycard", "reimbursebutton","usedareacard");
        AbstractGrid grid = this.getView().getControl("amountentryentity");
        grid.addRowClickListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        this.addClickListeners("lastyearlabel");
    }

    //新建时default org =【默认业务组织】
    @Override
    public  void afterCreateNewData(EventObject e){
        // The org must be set before the entry is built, because initAmountEntry and every query
        // read the company id back from the data entity.
        Long defaltCompnyId = AmountQueryAndReimburseForMobUtils.initDefaultOrg(this);
        this.getModel().setValue("org", defaltCompnyId);
        this.initAmountEntry();
    }

    //初始化分录数据
    protected void initAmountEntry() {
        DynamicObjectCollection amountEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("amountentryentity");
        // Rows from a previous org are removed first, so switching org never mixes quotas of two
        // companies.
        if(!amountEntry.isEmpty()) AmountQueryAndReimburseForMobUtils.clearEntry(this.getModel(), "amountentryentity");

        // Without an org there is no company id to query with, so the entry stays empty and the
        // visibility toggles below are skipped, leaving whichever panel was shown before.
        if(this.getModel().getDataEntity(true).getDynamicObject("org") == null) return;

        // Personal rows are written before department rows, each map as its own batch of new rows,
        // so the two sets are never merged even when their keys coincide.
        Map<String, AmountEntity> personalMap = this.buildPersonAmountEntry();
        this.setAmountEntryEntity(personalMap);

        Map<String, AmountEntity> deptMap = this.buildDeptAmountEntry();
        this.setAmountEntryEntity(deptMap);

        // The placeholder panel is shown only when both maps are empty; a single personal or
        // department quota is enough to show the entry instead.
        if (personalMap.size() <= 0 && deptMap.size() <= 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"defaultflexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amountentryentity"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"defaultflexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"amountentryentity"});
        }
    }


    /**
     * Loads the quotas of the signed-in user in the selected company. The employee column is
     * aliased as userdeptid so buildAmountEntry reads person and department ids from the same
     * column.
     */
    protected Map<String, AmountEntity> buildPersonAmountEntry() {
        //APP端页面展示的业务组织
        Long companyId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        // The year condition is a one-element array holding the current year as a four-digit
        // string.
        String[] regiom = new String[]{Year.now().toString()};
        logger.info("当前额度查询条件: companyId->" + companyId + " currentUserId->" + currentUserId);
        // Only rows whose auditstatus equals "1" are read. After the database query, an in-memory
        // filter on the data set keeps rows whose year is the current one or whose control method
        // is Monthly or MonthlyAndIndex.
        QFilter[] qFilters = {new QFilter("employee", "=", currentUserId), new QFilter("company", "=", companyId), new QFilter("auditstatus", "=", "1"), new QFilter("dateyear", "in", regiom)};
        //查询符合条件的个人额度信息
        DataSet amountInfo = QueryServiceHelper.queryDataSet(EmployeeAmountQueryListMob.class.getName(), "er_reimburseamount",
                "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode,expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount,expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename," +
                        "employee as userdeptid,currency,dateyear,totalamount as yeartotalamount,company,amounttype ", qFilters, null);

        //保留当年额度或月度控制方式的额度
        amountInfo = amountInfo.filter(new QFilter("dateyear", "=", Year.now())
                .or("controlmethod", "=", ReimburseAmountCtlMethod.Monthly.getValue())
                .or("controlmethod", "=", ReimburseAmountCtlMethod.MonthlyAndIndex.getValue())
                .toString());

        //构造个人额度Map<String,AmountEntity>
        return this.buildAmountEntry(amountInfo);
    }

    /**
     * Department quotas are looked up only for department ids cached in the page cache under the
     * company id, as a comma-separated string such as "101,102". With nothing cached, the result
     * is an empty map and no query runs.
     */
    protected Map<String, AmountEntity> buildDeptAmountEntry() {
        Map<String, AmountEntity> deptAmountMap = Maps.newHashMap();
        Long companyId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        String depts = this.getPageCache().get(String.valueOf(companyId));
        if (StringUtils.isBlank(depts)) {
            return deptAmountMap;
        }

        // Each piece must parse as a long; a non-numeric piece throws NumberFormatException and
        // aborts the whole entry build.
        List<Long> deptList = Arrays.stream(StringUtils.split(depts, ',')).map(dept -> {
            return Long.parseLong(dept);
        }).collect(Collectors.toList());
        String[] regiom = new String[]{Year.now().toString()};
        logger.info("当前部门额度查询条件: companyId->" + companyId + " depts->" + depts);
        QFilter[] qFilters = new QFilter[]{new QFilter("dept", "in", deptList), new QFilter("company", "=", companyId), new QFilter("auditstatus", "=", "1"), new QFilter("dateyear", "in", regiom)};
        // Aliasing dept as userdeptid puts the department id where personal rows hold the employee
        // id, so both row kinds build the same key shape.
        String selectClumn = "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode,expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount,expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename," + "employee,currency,dateyear,totalamount as yeartotalamount,company,amounttype,dept as userdeptid";
        //查询符合条件的部门额度信息
        DataSet amountInfo = QueryServiceHelper.queryDataSet(AmountQueryAndReimburseForMobUtils.class.getName(), "er_dept_reimctl", selectClumn, qFilters, null);
        //构造部门额度Map<String,AmountEntity>
        return this.buildAmountEntry(amountInfo);
    }


    /**
     * Turns each data-set row into an AmountEntity keyed by expense item, control method, currency
     * and person or department id. Company-level settings are read once before the loop. The data
     * set is drained and closed here, so callers must not reuse it.
     */
    protected Map<String, AmountEntity> buildAmountEntry(DataSet amountInfo) {
        Map<String, AmountEntity> amountMap = new HashMap();
        Long companyId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        //是否可报上一年费用用于初始化月列表
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        //截止月份
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        //个人交易币;部门交易币
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
        // Both control currencies are read up front; each row's ctrlmode later picks one of them.
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(companyId);
        // This date is the reference for the previous-year deadline checks, while period labels
        // and happen dates below use LocalDate.now and Year.now directly.
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        //构造分录AmountEntity
        Iterator<Row> iter = amountInfo.iterator();
        // The outer loop runs only once: the inner loop drains the iterator and the code after it
        // returns. A continue inside the inner loop drops just the current row.
        while (true) {
            while (iter.hasNext()) {
                String yearTotalLab = "";
                String balanceLab = "";
                String usedLabe = "";

                Row row = iter.next();
                // A fresh BO per row carries every input the control mode needs; the period
                // helpers later change its happen date in place.
                QuotaAmountBO reimAmountBO = new QuotaAmountBO(); //【QuotaAmountBO】
                reimAmountBO.setCompanyId(companyId);

                //获取人员或部门ID
                Long userdeptid = row.getLong("userdeptid");
                reimAmountBO.setUserOrDeptId(userdeptid);
                //业务关联规则
                String empCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
                String deptCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
                List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
                List<String> deptCltList = Arrays.asList(deptCltBillStr.split(","));
                reimAmountBO.setEmpCtlBill(empCltList);
                reimAmountBO.setDeptCtlBill(deptCltList);
                //费用项目
                Long expenseItemId = row.getLong("expenseitem");
                reimAmountBO.setExpenseItemId(expenseItemId);
                //个人or部门
                String ctrlmode = row.getString("ctrlmode");
                reimAmountBO.setCtrlMode(ctrlmode);
                //控制方式
                String controlmethod = row.getString("controlmethod");
                // Next, ctrlmode picks the quota currency: "1" uses the personal control currency
                // and "2" the department one. Any other value leaves the quota currency unset on
                // the BO.
                reimAmountBO.setCtrlMethod(controlmethod);
                //币别
                Long currencyId = row.getLong("currency");
                //额度控制币
                if ("1".equals(ctrlmode))
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, currencyId, currencyId);
                else if ("2".equals(ctrlmode))
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, currencyId, currencyId);

                //获取额度控制模式
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
                //获取[发生年]
                String year = row.getString("dateyear");
                //获取[发生日期]
                YearMonth yearMonth = YearMonth.from(LocalDate.now());
                // The happen date starts at the current month; only the Monthly and Quarterly
                // branches replace it, so yearly balances are computed for the current month.
                reimAmountBO.setHappenDate(yearMonth);
                BigDecimal balanceAmount;
                // Monthly rows default to the previous month. A last-year row is dropped when
                // previous-year claims are off, or when today's month is past the deadline month.
                // For example, a March deadline and today in April gives 4 > 3, so the row is
                // dropped. Otherwise a last-year row uses December of that year.
                if (ReimburseAmountCtlMethod.Monthly.getValue().equals(controlmethod)) {
                    yearTotalLab = ResManager.loadKDString("可报月(去年)", "EmployeeAmountQueryListMob_3", "fi-er-formplugin");
                    balanceLab = ResManager.loadKDString("月额度", "EmployeeAmountQueryListMob_4", "fi-er-formplugin");
                    usedLabe = ResManager.loadKDString("可报月(今年)", "EmployeeAmountQueryListMob_5", "fi-er-formplugin");
                    //发生日期默认上月【yearMonth】
                    yearMonth = yearMonth.minusMonths(1L);
                    //获取[当前额度管控制方式]的[可报销余额]
                    if ((allowPreviousYear) || !year.equals(Year.now().minusYears(1L).toString())) {
                        if (year.equals(Year.now().minusYears(1L).toString())) {
                            if (currentLocalDate.getMonthValue() > deadlineMonth.getValue()) {
                                continue;
                            }
                            //发生日期默认[最后一个月]
                            yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                        }
                        reimAmountBO.setHappenDate(yearMonth); //重新设置发生日期
                        // For monthly and quarterly rows, the balance column holds getQuotaAmount
                        // for the chosen period, not getBalanceAmount.
                        balanceAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO);
                    } else {
                        continue;
                    }
                } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                    yearTotalLab = ResManager.loadKDString("可报季(去年)", "EmployeeAmountQueryListMob_10", "fi-er-formplugin");
                    balanceLab = ResManager.loadKDString("季额度", "EmployeeAmountQueryListMob_11", "fi-er-formplugin");
                    usedLabe = ResManager.loadKDString("可报季(今年)", "EmployeeAmountQueryListMob_12", "fi-er-formplugin");
                    // Same rules at quarter level, with the quarter number computed as (first
                    // month of the quarter + 2) / 3. For example, today in May gives (4 + 2) / 3 =
                    // 2 and a February deadline gives (1 + 2) / 3 = 1, so 2 > 1 drops last year's
                    // row. The happen date stays the current month unless the row is last year's.
                    if ((allowPreviousYear) || !year.equals(Year.now().minusYears(1L).toString())) {
                        if (year.equals(Year.now().minusYears(1L).toString())) {
                            if ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 > (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3) {
                                continue;
                            }
                            yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                        }
                        reimAmountBO.setHappenDate(yearMonth); //重新设置发生日期
                        balanceAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO);
                    } else {
                        continue;
                    }
                } else {
                    // Any control method other than Monthly and Quarterly is shown as a yearly
                    // total. Its balance comes from getBalanceAmount for the current month, and
                    // the used amount that follows is asked for with that same happen date.
                    yearTotalLab = ResManager.loadKDString("年总额", "EmployeeAmountQueryListMob_0", "fi-er-formplugin");
                    balanceLab = ResManager.loadKDString("可报销", "EmployeeAmountQueryListMob_1", "fi-er-formplugin");
                    usedLabe = ResManager.loadKDString("已报销", "EmployeeAmountQueryListMob_2", "fi-er-formplugin");
                    //获取可报销余额
                    balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                }
                //获取余额-【已用额度】
                BigDecimal usedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                //额度图标
                String expenseImgUrl = row.getString("expenseimg");
                //名称
                String expenseNameLab = row.getString("expensename");
                //控制方式
                String controlMethodLab = AmountControlName.getName(controlmethod);
                //获取controlcount控制次数
                Integer ctlcount = row.getInteger("ctlcount");
                // A missing count is treated as 0, which the period helpers read as no limit on
                // the number of bills.
                if (ctlcount == null) ctlcount = 0; //0次 或 无限制
                // Only a positive count is shown; for example, a count of 3 appends the localized
                // "(3次)" text to the control method label.
                if (ctlcount > 0) {
                    String ctlcountstr = String.format(ResManager.loadKDString("(%s次)", "EmployeeAmountQueryListMob_13", "fi-er-formplugin"), ctlcount);
                    controlMethodLab += ctlcountstr;
                }
                // The count must be on the BO before getUnreimbursedMonths or
                // getUnreimbursedQuarters run, since both compare it with the number of bills
                // already in each period.
                reimAmountBO.setCtrlCount(ctlcount);
                //年总额
                BigDecimal yearTotalAmount = row.getBigDecimal("yeartotalamount");
                //存入Map【分类进行存储】
                String key = String.valueOf(expenseItemId).
                        concat(controlmethod).
                        concat(String.valueOf(currencyId)).
                        concat(String.valueOf(userdeptid));
                // The key joins expense item id, method code, currency id and owner id with no
                // separator. For monthly and quarterly methods, rows sharing a key merge: the
                // first row's amounts and labels are kept, and later rows only add period numbers.
                AmountEntity amountRow;
                // Last year's months are gathered only while previous-year claims are allowed and
                // today's month is not past the deadline; this year's months are always gathered.
                if (controlmethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())) {
                    //1、【分类】
                    if (amountMap.get(key) != null) {
                        amountRow = amountMap.get(key);
                    } else {
                        amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount,
                                usedLabe, usedAmount, yearTotalLab, yearTotalAmount,ctrlmode,userdeptid);
                    }
                    //2、【分类后】去加【具体的months】
                    if (allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue())
                        amountRow.addLastyearmonths(this.getUnreimbursedMonths(reimAmountBO, Year.now().minusYears(1L)));  //获取lastyearm
                    amountRow.addThisyearmonths(this.getUnreimbursedMonths(reimAmountBO, Year.now())); //获取thisyearm

                } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                    //1、【分类】
                    if (amountMap.get(key) != null) {
                        amountRow = amountMap.get(key);
                    } else {
                        amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount,
                                usedLabe, usedAmount, yearTotalLab, yearTotalAmount,ctrlmode,userdeptid);
                    }

                    //2、【分类后】去加【具体的months】
                    if (allowPreviousYear && (currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 <= (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3)
                        amountRow.addLastyearmonths(this.getUnreimbursedQuarters(reimAmountBO, Year.now().minusYears(1L)));  //获取lastyearm

                    // Quarter numbers go into the same month lists, so a quarterly row shows, for
                    // example, "1 2" for the first two quarters.
                    amountRow.addThisyearmonths(this.getUnreimbursedQuarters(reimAmountBO, Year.now())); //获取thisyearm
                } else
                    amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount,
                            usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                // In the yearly branch just above, each row gets a new entity, so at the put below
                // a later row with the same key replaces the earlier one.
                amountRow.setCtlcount(ctlcount); //【为了后期页面判断逻辑】
                amountMap.put(key, amountRow);
            }
            // The data set is closed only after the loop has consumed every row; the map is
            // returned right after logging.
            amountInfo.close();
            logger.info("当前额度查询结果: size->" + amountMap.size() + " result->" + amountMap.toString());
            return amountMap;
        }
    }

    //给分录字段进行赋值
    private void setAmountEntryEntity(Map<String, AmountEntity> amountMap) {
        // An empty map adds no rows and returns early, leaving the entry unchanged.
        if (amountMap.size() <= 0) return;
        IDataModel model = this.getModel();
        //一次性添加分录行
        int[] newRowIndex = model.batchCreateNewEntryRow("amountentryentity", amountMap.size());
        //根据当前新增分录行索引
        int i = newRowIndex[0];

        // Rows are created in one batch and filled in map iteration order, taking consecutive
        // indices from the first new row. Because the maps are HashMaps, the on-screen order
        // follows hash order rather than any sorting.
        for (Map.Entry<String, AmountEntity> entry : amountMap.entrySet()) {
            // flag counts the period lists that still have something to claim. It starts at 2, and
            // each empty last-year or this-year list takes 1 off. At 0, the row's reimburse card
            // is greyed out.
            int flag = 2;
            AmountEntity amountEntity = entry.getValue();

            model.setValue("currency", amountEntity.getCurrencyid(), i);
            model.setValue("expenseitemid", amountEntity.getExpenseid(), i);
            model.setValue("expenseimg", amountEntity.getExpenseimgurl(), i);
            model.setValue("expensenamelab", amountEntity.getExpensenamelab(), i);
            model.setValue("controlmethodlab", amountEntity.getControlmethodlab(), i);
            model.setValue("balancelab", amountEntity.getBalancelab(), i);
            model.setValue("balanceamount", amountEntity.getBalanceamount(), i);
            model.setValue("usedlabe", amountEntity.getUsedlabe(), i);
            model.setValue("usedamount", amountEntity.getUsedamount(), i);
            model.setValue("yeartotallab", amountEntity.getYeartotallab(), i);
            //区分卡片 页面隐藏和展示
            model.setValue("lastmonthlabel", amountEntity.getYeartotallab(), i);
            model.setValue("yeartotalamount", amountEntity.getYeartotalamount(), i);
            model.setValue("controlmethod", amountEntity.getControlmethod(), i);

            String amountType = amountEntity.getAmounttype();
            // Amount type and department are written only for department quotas ("2"); other rows
            // leave both fields unset, and toReimburse then takes its personal path.
            if (StringUtils.equals(amountType, "2")) {
                //amounttype='1' or  '2'
                model.setValue("amounttype", amountEntity.getAmounttype(), i);
                model.setValue("dept", amountEntity.getDeptId(), i);
            }

            //可报月、可报季 的【今年和上年】
            if (amountEntity.getControlmethod().equals(ReimburseAmountCtlMethod.Monthly.getValue()) || amountEntity.getControlmethod().equals(ReimburseAmountCtlMethod.Quarterly.getValue())) {
                // Lists are deduplicated because merged rows can add the same period twice; for
                // example, [3, 3, 5] becomes [3, 5].
                List<String> monthList = amountEntity.getLastyearmonths();
                monthList = monthList.stream().distinct().collect(Collectors.toList());
                flag -= this.setMonthLabel(model, monthList, i, "lastyearmonthlabe");
                // Writes the same last-year text into a second field; its result is not counted
                // toward flag.
                this.setMonthLabel(model, monthList, i, "lastyearmonthlabel");//关键字重复，保持统一

                monthList = amountEntity.getThisyearmonths();
                monthList = monthList.stream().distinct().collect(Collectors.toList());
                flag -= this.setMonthLabel(model, monthList, i, "thisyearmonthlabe");
            } else { //年度控制
                // Yearly-style rows are greyed out when the balance is missing or exactly zero; a
                // negative balance keeps the card active.
                if (amountEntity.getBalanceamount() == null || amountEntity.getBalanceamount().compareTo(BigDecimal.ZERO) == 0) { //添加可用额度为空的判断
                    flag = 0;
                }
            }

            //【置灰[报销]卡片】
            if (flag == 0)
                model.setValue("iscanreimburse", false, i);

            i++;
        }
    }

    /**
     * Writes a period list as space-separated text and returns 0, or writes the localized "无" text
     * and returns 1 when the list is null or empty. For example, [1, 2, 3] prints as "[1, 2, 3]";
     * cutting the brackets gives "1, 2, 3", and replacing ", " with a space gives "1 2 3".
     */
    private int setMonthLabel(IDataModel model, List<?> monthList, int index, String monthLabelName) {
        int flag;
        String monthLabel = "";
        if ((monthList != null) && (monthList.size() > 0)) {
            monthLabel = monthList.toString().substring(1, monthList.toString().lastIndexOf(']'));
            monthLabel = monthLabel.replaceAll(", ", " ");
            model.setValue(monthLabelName, monthLabel, index);
            flag = 0;
        } else {
            //【判断可报销月或可报销季】
            switch (monthLabelName){
                case "lastyearmonthlabe":
                    model.setValue("ishaslastyearmonth", false, index);
                    break;
                case "thisyearmonthlabe":
                    model.setValue("ishasthisyearmonth", false, index);
                    break;
                default:
                    break;
            }
            flag = 1;
            String usedLabe = ResManager.loadKDString("无", "EmployeeAmountQueryListMob_8", "fi-er-formplugin");
            model.setValue(monthLabelName, usedLabe, index);
        }
        return flag;
    }

    //获取【lastyearM】和【thisyearM】
    protected List<String> getUnreimbursedMonths(QuotaAmountBO reimAmountBO, Year year) {
        //往年取全年，今年取到上月
        int region = year.isBefore(Year.now()) ? 12 : YearMonth.now().getMonth().getValue() - 1;
        //获取[当前额度管控制方式]的[可报销余额]
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);

        // Probes each month from January up to region: all 12 for a past year, or only months
        // before the current one, so in January the list is empty. A month is listed when the bill
        // limit is not reached (0 means unlimited) and the balance is above zero. For example, a
        // limit of 2 with 2 bills skips the month whatever its balance.
        List<String> list = new ArrayList();
        for (int i = 1; i <= region; i++) {
            YearMonth yearMonth = year.atMonth(i);
            // The happen date is changed on the caller's BO, so after the loop it holds the last
            // month probed instead of the date set in buildAmountEntry.
            reimAmountBO.setHappenDate(yearMonth);
            //【获取可报销月】
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            //不限次数或控制次数大于已使用笔数的时候
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0)
                    list.add(String.valueOf(i));
            }
        }
        return list;
    }

    /**
     * Same probe for quarters, but for the current year the current quarter is included, unlike
     * with months. For example, today in August: July is the quarter's first month, (7 + 2) / 3 =
     * 3, so quarters 1 to 3 are checked.
     */
    protected List<String> getUnreimbursedQuarters(QuotaAmountBO reimAmountBO, Year year) {
        //往年取全部四季，今年取到当前季度
        int region = year.isBefore(Year.now()) ? 4 : ((YearMonth.now().getMonth().firstMonthOfQuarter().getValue() + 2) / 3);
        //获取[当前额度管控制方式]的[可报销余额]
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList();
        for (int i = 1; i <= region; i++) {
            // Each quarter is probed at its last month: 3, 6, 9 or 12.
            YearMonth yearMonth = year.atMonth(i * 3);
            reimAmountBO.setHappenDate(yearMonth);
            //【获取可报销季】
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            //不限次数或控制次数大于已使用笔数的时候
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {

                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0)
                    list.add(String.valueOf(i));
            }
        }
        return list;
    }


    /**
     * All four click keys share this handler. The card entry's focused row is read first and is -1
     * when no row has focus.
     */
    @Override
    public void click(EventObject evt) {
        evt.getSource();
        CardEntry entry = (CardEntry) this.getControl("amountentryentity");
        int index = entry.getEntryState().getFocusRow();
        //判断按钮事件
        Control source1 = (Control) evt.getSource();
        String key = source1.getKey();

        // The reimburse keys pass the focused index straight to toReimburse. The used-area and
        // last-year keys open the usage detail for the current or previous year.
        switch (key) {
            case "balanceentrycard":
            case "reimbursebutton":
                //判断事件进入报销
                this.toReimburse(this.getModel(), index);
                break;
            case "usedareacard":
                if(index != -1) this.showReimburseAmountUseDetail(index,LocalDate.now().getYear());
                break;
            case "lastyearlabel":
                // The last-year detail opens only when a row is focused and its last-year label is
                // not blank.
                if (index < 0 || StringUtils.isBlank((String) this.getModel().getValue("lastyearmonthlabel", index))) {
                    return;
                } else {
                    showReimburseAmountUseDetail(index, LocalDate.now().getYear() - 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 属性变化事件
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first; only a change of org triggers a rebuild, which clears and
        // refills the whole entry.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "org": //查询个人额度信息
                this.initAmountEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a daily reimbursement from the chosen row. A null or zero balance shows a tip and
     * stops. The expense item id is used only when its text is all digits, otherwise 0, and a
     * missing currency gives 0.
     */
    protected void toReimburse(IDataModel model, Integer index) {
        BigDecimal balanceamount = (BigDecimal) model.getValue("balanceamount", (int) index);
        IFormView thisView = this.getView();
        if (balanceamount == null || balanceamount.compareTo(BigDecimal.ZERO) == 0) {
            thisView.showTipNotification(ResManager.loadKDString("当前可报销额度为0，请重新选择数据。", "EmployeeAmountQueryListMob_15", "fi-er-formplugin"));
            return;
        }
        // The user id is parsed from getUserId's text with Long.valueOf, while the quota queries
        // use getCurrUserId.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        Long expenseItemId = Long.valueOf(0L);
        if (model.getValue("expenseitemid", (int) index) != null && StringUtils.isNumeric(String.valueOf(model.getValue("expenseitemid", (int) index)))) {
            expenseItemId = Long.valueOf(String.valueOf(model.getValue("expenseitemid", (int) index)));
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency", (int) index);

        Long currencyId = currency != null ? (Long) currency.getPkValue() : 0L;
        Long companyId = (Long) ((DynamicObject) model.getValue("org")).getPkValue();
        String controlMethod = String.valueOf(model.getValue("expenseitemid", (int) index));
        BigDecimal balanceAmount;
        if (controlMethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())) {
            //获取[真实的[可报月]时间周期]的[可报剩余额]
            ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(ReimburseAmountCtlMethod.getEnumByValue(controlMethod));
            //获取上个月【yearMonth】
            YearMonth yearMonth = YearMonth.from(LocalDate.now()).minusMonths(1L);
            balanceAmount = service.getReimburseBalanceAmount(companyId, currentUserId, expenseItemId, currencyId, yearMonth, Collections.emptyList());
        } else { //年度控制
            // Otherwise the balance already shown in the row is passed on unchanged.
            balanceAmount = (BigDecimal) model.getValue("balanceamount", (int) index);
        }

        // Amount type "2" builds a department request with the row's department; any other value,
        // including an empty one, builds a personal request. Both set the same company, currency,
        // item, user and balance, and take the happen date from
        // CommonServiceHelper.getLastDayOfLastMonthBy for the current date.
        String amountType = (String) model.getValue("amounttype", (int) index);
        if (StringUtils.equals(amountType, "2")) {
            // Department rows carry dept because setAmountEntryEntity writes it together with
            // amount type "2".
            Long deptId = (Long) ((DynamicObject) model.getValue("dept", (int) index)).getPkValue();
            AmountQueryAndReimburseUtils.CreateDailyReimburseByDeptReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByDeptReimParam();
            param.setBalanceAmount(balanceAmount);
            param.setCompanyId(companyId);
            param.setCurrencyId(currencyId);
            param.setDeptId(deptId);
            param.setExpenseItemId(expenseItemId);
            param.setFormPlugin(this);
            param.setHappendDate(CommonServiceHelper.getLastDayOfLastMonthBy(new Date()));
            param.setUserId(currentUserId);
            AmountQueryAndReimburseUtils.createDailyReimburseByDeptReim(param);
        } else {
            AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam();
            param.setBalanceAmount(balanceAmount);
            param.setCompanyId(companyId);
            param.setCurrencyId(currencyId);
            param.setExpenseItemId(expenseItemId);
            param.setFormPlugin(this);
            param.setHappendDate(CommonServiceHelper.getLastDayOfLastMonthBy(new Date()));
            param.setUserId(currentUserId);
            AmountQueryAndReimburseUtils.createDailyReimburseByEmployeeReim(param);
        }
    }

    //查看额度明细
    private void showReimburseAmountUseDetail(int index, int year) {
        //构建额度使用明细params
        IFormView view = this.getView();
        // Opens the used-amount detail as a floating, view-only mobile form. It passes a
        // QuotaAmountBO that describes the row: company, expense item, bill rules, the requested
        // year and who owns the quota.
        IDataModel model = this.getModel();
        DynamicObject rowData = model.getEntryRowEntity("amountentryentity", index);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("已用额度", "EmployeeAmountQueryListMob_14", "fi-er-formplugin"));
        showParameter.setFormId("er_reimctl_usedetail_mb");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(model.getValue("org")));
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, Long.valueOf(rowData.getString("expenseitemid")));

        //业务关联规则
        String empCltBillStr = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("org")), "empquotaapplicablebill");
        String deptCltBillStr = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("org")), "deptquotaapplicablebill");
        List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
        List<String> deptCltList = Arrays.asList(deptCltBillStr.split(","));
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        // The year comes from the caller: the current one for the used area, the previous one for
        // the last-year label.
        reimAmountBO.setHappenYear(year);
        String reimburseType = rowData.getString("amounttype");//amounttype='1' or  '2' 个人or部门
        // Type "1" queries the signed-in user's quota in the personal control currency, and "2"
        // queries the row's department in the department currency. Any other type sets neither the
        // owner, the currency nor the isDeptAmount parameter.
        if (StringUtils.equals(reimburseType, "1")) {
            //个人额度查询
            reimAmountBO.setUserOrDeptId(RequestContext.get().getCurrUserId());
            String personCtlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(model.getValue("org")));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")), ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
            showParameter.setCustomParam("isDeptAmount", false);
        } else if (StringUtils.equals(reimburseType, "2")) {
            //部门额度查询
            reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(rowData.getDynamicObject("dept")));
            String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(model.getValue("org")));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")), ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
            showParameter.setCustomParam("isDeptAmount", true);
        }
        // The BO object itself is handed to the detail form as a custom parameter.
        showParameter.setCustomParam("reimAmountQueryBean", reimAmountBO);

        //打开查看额度明细页
        view.showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the org field is handled: the helper's department list for the user is passed as
        // the "range" custom parameter of the selection form.
        String key = ((Control) event.getSource()).getKey();
        if (StringUtils.equals(key, "org")) {
            event.getFormShowParameter().setCustomParam("range", AmountQueryAndReimburseForMobUtils.getUserAllDept(this));
        }
    }
}
