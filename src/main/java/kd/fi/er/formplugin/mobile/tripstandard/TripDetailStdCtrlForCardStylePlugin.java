/*
 * Drives trip-standard control on a mobile card for one trip detail entry. A change to the expense
 * item, currency, area, travelers or seat grades looks up a standard for the listed travelers.
 * Accommodation and subsidy items get standard amounts; vehicle items get standard seat grades.
 * The card's amount or seat grades are then compared with that standard, which sets the isover
 * flag and the display strings. Dates, travelers and sibling rows are read from the parent and
 * grandparent views, and a later save is blocked or allowed from isover and the control method.
 * Only this card's model is written.
 */
package kd.fi.er.formplugin.mobile.tripstandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.fi.er.formplugin.web.tripstandard.BeforeMulSeatgradeF7SelectListener;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动-出差申请单 - 出差明细分录卡片式布局标准控制
 * 功能点:1.非管控;2.住宿及补助;3.交通工具
 */
public class TripDetailStdCtrlForCardStylePlugin extends AbstractMobBillPlugIn {

    /**常量**/
    //出差标准显示字段
    protected static final String TRIPSTD_SHOWSTR = "tripstdshowstr";
    //旺季出差标准显示字段
    protected static final String HIGH_SEASON_TRIPSTD_SHOWSTR = "highseasontripstdshow";
    //支出项目属性
    protected static final String TRIPEXP_ATTRIBUTE = "attribute";

    //支出属性-补助
    private static String EXPENSE_ITEM_SUBSIDY = "1";
    //支出属性-住宿
    protected static final String EXPENSE_ITEM_ACCOMMODATION = "5";
    //要控制标准的费用类型attribute
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = new String[] {EXPENSE_ITEM_ACCOMMODATION,EXPENSE_ITEM_SUBSIDY};
    /**
     * Attribute values handled by the seat-grade comparison. ACCD_ALLOWANCE_ATTRIBUTE values go
     * through the amount comparison instead, and any other attribute has its standard fields
     * cleared or reset.
     */
    protected static final String[] VEHIC_ATTRIBUTE = new String[] {"2","4","7"};

    /**
     * Routes clicks on btn_save and imagestddesc to beforeClick. The seat-grade F7 listener is
     * added only when the layout contains the mulseatgrade control, since getControl can return
     * null for a missing key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册事件
        this.addClickListeners("btn_save","imagestddesc");
        //座位等级多选F7
        BasedataEdit mulSeatGrade = this.getView().getControl("mulseatgrade");
        if(mulSeatGrade != null) {
            // The listener receives "expenseitem" as the field key for the expense item it works
            // with.
            mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener(null, "expenseitem"));
        }
    }

    /**
     * Only btn_save can be cancelled here. isCancer is always passed to setCancel, so any other
     * click is explicitly left uncancelled.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        boolean isCancer = false;
        if (StringUtils.equals(key, "btn_save")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            ControlMethodEnum ctrlMethod = ControlMethodEnum.getContrlMethodEnumByValue(dataEntity.getString("controlmethod"));
            // Saving is blocked only when the control method resolves, standards are enabled on
            // the card, and isover is "1". checkEntryStdIsOver writes isover, so a card never
            // checked passes with whatever isover already holds.
            if(ctrlMethod != null && dataEntity.getBoolean("isopentripstd") && "1".equals(dataEntity.getString("isover"))) {
                DynamicObject tripExpItem = dataEntity.getDynamicObject("expenseitem");
                switch (ctrlMethod) {
                    // Strict control rejects any over-standard entry, with a message chosen by
                    // attribute group. With no expense item, or an attribute in neither group, the
                    // save goes ahead.
                    case STRICT_CONTROL:
                        if (tripExpItem == null){
                            break;
                        }
                        String attribute = tripExpItem.getString(TRIPEXP_ATTRIBUTE);
                        if(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)){
                            this.getView().showErrorNotification(ResManager.loadKDString("已超标，请重新填写报销金额。","TripDetailStdCtrlForCardStylePlugin_0", "fi-er-formplugin", new Object[0]));
                            isCancer = true;
                        } else if(Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)){
                            this.getView().showErrorNotification(ResManager.loadKDString("已超标，请重新选择座位等级。","TripDetailStdCtrlForCardStylePlugin_1", "fi-er-formplugin", new Object[0]));
                            isCancer = true;
                        }
                        break;
                    // Description control lets an over-standard entry save only when overdesc
                    // holds text. Both null and empty text block the save.
                    case DESC_CONTROL:
                        String stdOverDesc = dataEntity.getString("overdesc");
                        if(StringUtils.isEmpty(stdOverDesc)){
                            this.getView().showErrorNotification(ResManager.loadKDString("已超标，请填写超标说明。","TripDetailStdCtrlForCardStylePlugin_2", "fi-er-formplugin", new Object[0]));
                            isCancer = true;
                        }
                        break;
                    // Every other control method lets the save go ahead even when isover is "1".
                    default:
                        break;
                }
            }
        }
        // A false value is set as well, so this plugin overwrites any cancel flag that was set
        // earlier for the same click.
        evt.setCancel(isCancer);
    }

    /**
     * For a new card that already has an expense item, fills the two standard display strings.
     * isControlEntryStd also clears the standard fields when the item's group is not under
     * control, so no strings are built in that case.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if(isControlEntryStd(dataEntity)) {
            DynamicObject tripExpenseItem = dataEntity.getDynamicObject("expenseitem");
            if(tripExpenseItem != null){
                String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
                setTripStdShowInfo(dataEntity, attribute);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field name. Most branches end in entryPropertyUpdateStd, which
        // looks up the standard, or in checkEntryStdIsOver, which re-compares the entry against
        // the stored standard.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read. The card edits a single data entity, so no row
        // index is involved.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (propName) {
            case "expenseitem":
                // The seat-grade refresh and caldaycount recalculation run inside
                // beginInit/endInit. That keeps the caldaycount branch below from running for
                // them, and the two updateView calls then show the new values.
                this.getModel().beginInit();
                //费用项目变更，刷新座位等级
                PlaneSeatUtil.refreshSeatGradeByTripExpItemChange(this.getView(), oldValue,newValue,-1);
                updateCalDayCount();
                this.getView().updateView("mulseatgrade");
                this.getView().updateView("caldaycount");
                this.getModel().endInit();
                //重新计算旺季天数
                this.getModel().setValue("highseasondaycount", getHighSeasonDaysByPage());
                // Runs last, after the days are settled, because the standard lookup and the over
                // check read both day counts.
                entryPropertyUpdateStd();
                break;
            // Currency, area and travelers are all inputs to the standard lookup, so a change to
            // any of them repeats the lookup.
            case "entrycurrency":
                entryPropertyUpdateStd();
                break;
            case "triparea":
                entryPropertyUpdateStd();
                break;
            case "trip2travelers":
                entryPropertyUpdateStd();
                break;
            case "caldaycount":
                // Read by calculateAllowanceAndSet. While this flag is true, items with ctrltype
                // "3" do not get their amount overwritten with the standard cap.
                ActionLocalCache.get().put("isDeleteEntryEntity",true);
                // Maximum day count is daycount, plus the company's delay days for subsidy items
                // when accommodation/subsidy standards are on.
                BigDecimal calDayCount = calDayCount();
                // 报销天数要根据最大计算天数
                if (((BigDecimal) newValue).compareTo(calDayCount) > 0) {
                    Long companyId = getCompanyId();
                    boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(companyId);
                    if (!caldaycountchange) {//不允许修改时才进行判断是否大于最大计算天数
                        getModel().setValue("caldaycount", oldValue);
                        return;
                    }
                }
                // 旺季天数超出补助天数时重新计算旺季天数
                if(CompareCaldayAndHighSeasonDay()){
                    getModel().beginInit();
                    getModel().setValue("highseasondaycount", getHighSeasonDaysByPage());
                    getModel().endInit();
                    getView().updateView("highseasondaycount");
                }

                // When calculateAllowanceAndSet rewrites orientryamount, that change runs its own
                // branch, which calls checkEntryStdIsOver. The check is also skipped when the
                // subsidy day limit was exceeded, because the value is being reset.
                boolean flag = calculateAllowanceAndSet();
                if (validateIsOverMaxCalDayCount(newValue) || flag) {
                    break;
                }
                checkEntryStdIsOver();
                break;
            // New seat grades are checked against a fresh standard lookup, not only the seat
            // grades already stored.
            case "mulseatgrade":
                entryPropertyUpdateStd();
                break;
            // An amount edit sets the same cache flag as a caldaycount edit, then re-compares the
            // amount against the stored standard without a new lookup.
            case "orientryamount":
                ActionLocalCache.get().put("isDeleteEntryEntity",true);
                checkEntryStdIsOver();
                break;
            case "isover":
                if( "0".equals(newValue)){
                    this.getModel().setValue("overdesc", "");
                }
            // No break above: a change of isover also runs the allowance and standard check below,
            // after overdesc has been cleared for "0". The high-season day limit is checked only
            // for a change of highseasondaycount.
            case "highseasondaycount":
                // A high-season day count above caldaycount is rolled back in init mode, so the
                // rollback does not re-enter this branch, and the user gets a tip. The allowance
                // step below still runs.
                if ("highseasondaycount".equals(propName) && CompareCaldayAndHighSeasonDay()) {
                    getModel().beginInit();
                    getModel().setValue("highseasondaycount", oldValue);
                    getModel().endInit();
                    getView().showTipNotification(ResManager.loadKDString("旺季天数不得超过标准天数。", "TripDetailStdCtrlForCardStylePlugin_3",
                            "fi-er-formplugin", new Object[0]));
                }
                // With high-season standards off, or when calculateAllowanceAndSet leaves the
                // amount as it was, the check runs here. When the amount was rewritten, the
                // orientryamount branch does the check instead.
                if (!isOpenHighSeasonStd() || !calculateAllowanceAndSet()) {
                    checkEntryStdIsOver();
                }
                break;
        }
    }

    /**
     * Returns true when the high-season days exceed caldaycount. Example: caldaycount 3 and 4
     * high-season days gives true; 3 and 3 gives false.
     */
    private boolean CompareCaldayAndHighSeasonDay() {
        BigDecimal caldayCount = (BigDecimal) getModel().getValue("caldaycount");
        BigDecimal highSeasonDayCount = (BigDecimal) getModel().getValue("highseasondaycount");
        return highSeasonDayCount.compareTo(caldayCount) > 0;
    }

    /**
     * Applies only to subsidy items, and only when the company uses ADD_ONE_CONTROL and forbids
     * changing the day count. The limit is daycount + 1. Example: daycount 3 and a new value of 5
     * exceeds 4, so the method returns true and resets caldaycount. For a subsidy item that reset
     * uses getCalDayCount, not the 3 passed in.
     */
    private boolean validateIsOverMaxCalDayCount(Object newValue) {
        boolean isOverMax = false;
        Long companyId = getCompanyId();
        SubsidiesDayParamEnum subsidiesDaysCalculationType = SystemParamterUtil.getSubsidiesDaysCalculationType(companyId);
        boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(companyId);// 是否允许修改
        if (subsidiesDaysCalculationType == SubsidiesDayParamEnum.ADD_ONE_CONTROL && !caldaycountchange) {// 补助天数+1控制，不允许修改
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObject tripExpItem = dataEntity.getDynamicObject("expenseitem");
            if (tripExpItem != null && tripExpItem.getString(TRIPEXP_ATTRIBUTE).equals(EXPENSE_ITEM_SUBSIDY)) {
                int dayCount = dataEntity.getInt("daycount");
                int maxDayCount = dayCount + 1;
                // 报销天数要根据最大计算天数
                if (((BigDecimal) newValue).compareTo(BigDecimal.valueOf(maxDayCount)) > 0) {
                    isOverMax = true;
                    getView().showTipNotification(
                            ResManager.loadKDString("属性为补助的差旅明细标准天数不允许改大。",
                                    "TripDetailStdCtrlForCardStylePlugin_4", "fi-er-formplugin", new Object[0]));
                    // 设置标准天数为 原天数
                    this.updateCalDayCount(dayCount);
                }
            }
        }
        return isOverMax;
    }

    /**
     * Entry point for refreshing the standard. Nothing happens with standards off.
     * isControlEntryStd clears the standard fields and skips the lookup when the item's group is
     * not under control.
     */
    private void entryPropertyUpdateStd() {
        boolean isOpenTripStd = isOpenTripStd();
        if(!isOpenTripStd){
            return;
        }
        //标准服务代理
        IErTripStdService tripStdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), this.getModel().getDataEntity()).getInstance();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if(isControlEntryStd(dataEntity)){
            this.entryPropertyUpdateStd(tripStdService, dataEntity);
        }
    }

    /**
     * Flow: read the expense item and bill status, collect the travelers, fetch and write the
     * standard for the attribute group, then compare the entry against it.
     */
    private void entryPropertyUpdateStd(IErTripStdService tripStdService, DynamicObject entry){
        Long companyId = this.getCompanyId();
        DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
        if(tripExpenseItem == null){
            return;
        }
        String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
        String billstatus = entry.getString("billstatus");
        // Only bills in status A or D get a new standard. In any other status the stored standard
        // is kept and only the display strings are rebuilt.
        if(!ErBillStatusEnum.A.name().equals(billstatus) && !ErBillStatusEnum.D.name().equals(billstatus)) {
            setTripStdShowInfo(entry,attribute);
            return;
        }
        DynamicObjectCollection tripentry = entry.getDynamicObjectCollection("trip2travelers");
        // Keeps travelers with a base data value and removes duplicate ids. With no travelers
        // nothing is changed, not even the display strings.
        Set<Long> userSet = tripentry.stream().filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if (userSet.isEmpty()) {
            return;
        }
        List<Long> userList = userSet.stream().collect(Collectors.toList());
        // Accommodation and subsidy use the trip-standard control level and the multi-traveler
        // rule. Vehicle items use the vehicle control level.
        if(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)){  // 住宿与补助从标准取值填上去
            ControlMethodEnum tripStandCtrTypeEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
            String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
            this.updateAccdAndAllowanceStd(userList, tripStandCtrTypeEnum, mulTraStdCtrType, tripStdService, entry,tripExpenseItem);

        }else if(Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)){
            ControlMethodEnum tripStandCtrTypeEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
            //交通工具从标准字段取值上去
            this.updateTripVehicStd(userList, companyId, tripStandCtrTypeEnum, attribute,entry);

        }else{  // 其它费用重置标准
            // Any other attribute resets the standard detail on the card, which has no row
            // indexes.
            TripStandardUtils.resetStdDetail(this.getModel(), -1, -1);

        }
        // Runs after the standard has been written, so the comparison sees the new amounts or seat
        // grades.
        this.checkEntryStdIsOver(entry, attribute);
    }

    /**
     * Writes the control method, then looks up the accommodation/subsidy standard and writes the
     * normal and high-season amounts. It may pre-fill the amount, then records useroutstdctrl and
     * the detail fields.
     */
    private void updateAccdAndAllowanceStd(List<Long> userIds, ControlMethodEnum controlMethodEnum,
                                           String mulTraStdCtrType, IErTripStdService tripStdServiceProxy, DynamicObject entry, DynamicObject tripExpenseItem) {
        IDataModel model = this.getModel();

        // 控制度
        model.setValue("controlmethod", controlMethodEnum.getValue());
        // 是否超交通工具标准
        if (entry.getBoolean("isovervhcstd")) {
            model.setValue("isovervhcstd", Boolean.FALSE);
        }
        // 币别
        DynamicObject entryCurrency = getEntryCurrency(entry);
        DynamicObject tripArea = entry.getDynamicObject("triparea");
        TripStandardDetail tripStdDetail = null;
        // Without a currency or area no lookup is made. The amounts then become zero and
        // userOutStdCtrl false.
        if (entryCurrency != null && tripArea != null) {
            // 从页面缓存获取标准
            List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds,this,
                    mulTraStdCtrType, entryCurrency.getPkValue(), tripArea.getPkValue(), entry.getDynamicObject("expenseitem"), this.getExtMap(entry, -1, -1));
            // Only the first standard in the list is used.
            tripStdDetail = (tripStdDetailList == null || tripStdDetailList.isEmpty()) ? null : tripStdDetailList.get(0);
        }

        BigDecimal tripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
        BigDecimal highAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getHighSeasonStandardamount();
        Boolean userOutStdCtrl = tripStdDetail == null ? Boolean.FALSE : tripStdDetail.getUserOutStdCtrl();
        String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);

        // For accommodation under the "max" multi-traveler rule, the standard is per person and is
        // multiplied by the traveler count. Example: 300 for 3 travelers gives 900, and the
        // high-season amount is scaled the same way.
        if (EXPENSE_ITEM_ACCOMMODATION.equals(attribute) && "max".equals(mulTraStdCtrType)) {
            tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
            highAmount = highAmount.multiply(BigDecimal.valueOf(userIds.size()));
        }

        // 标准金额
        model.setValue("tripstandardamount", tripSTDAmount);
        // 高峰标准金额
        model.setValue("hightripstandardamount", highAmount);

        entry.getBigDecimal("caldaycount");
        //支出项目控制方式
        String  ctrltype = tripExpenseItem.getString("ctrltype");
        // The cap is computed after the amounts above were written, so it reflects the new
        // standard and, when enabled, high-season pricing.
        BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), this.getModel().getDataEntity());
        //不可剋扣且控制方式为1或3的补助，报销金额取标准上限
        if (!userOutStdCtrl &&(StringUtils.equals(ctrltype, "1")||StringUtils.equals(ctrltype, "3")) && StringUtils.equals(EXPENSE_ITEM_SUBSIDY,attribute)) {
            getModel().setValue("orientryamount", oriMaxStdAmount);
        }
        model.setValue("useroutstdctrl", userOutStdCtrl);
        //设置是否超交通工具标准
        if (entry.getBoolean("isovervhcstd")) {
            model.setValue("isovervhcstd", Boolean.FALSE);
        }

        TripStandardUtils.setStdDetail(this.getModel(), tripStdDetail, -1, -1);
    }

    /**
     * 获取分录上的币别
     */
    protected DynamicObject getEntryCurrency(DynamicObject entry){
        return entry.getDynamicObject("entrycurrency");
    }

    /**
     * Replaces the stored standard seat grades with the ones returned for the travelers. Only the
     * map values are written and the keys are ignored. It then records the vehicle control method
     * and the standard detail.
     */
    private void updateTripVehicStd(List<Long> userList, Long companyId, ControlMethodEnum tripStandCtrTypeEnum,
                                    String attribute, DynamicObject entry) {

        IDataModel model = this.getModel();

        // 是否汇总超标
        if (entry.getBoolean("tripstdsumupover")) {
            model.setValue("tripstdsumupover", Boolean.FALSE);
        }
        DynamicObjectCollection stdSeatGradeColl = entry.getDynamicObjectCollection("stdseatgrade");
        // Cleared first, so grades from an earlier expense item or traveler set do not stay mixed
        // with the new ones.
        stdSeatGradeColl.clear();
        Map<String, Object> map = getExtMap(entry, -1, -1);
        //扩展参数为空时使用空映射
        map = map == null ? new HashMap<>(4) : map;
        Map<Object, DynamicObject> seatGradeStd = TripStandardUtils.getVhcSeatGradeStd(userList,companyId, attribute, getPageCache(), this, map);

        if (!seatGradeStd.isEmpty()) {// 将标准的座位等级写入到分录
            Iterator<Map.Entry<Object, DynamicObject>> it = seatGradeStd.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, DynamicObject> seatGrade = it.next();
                DynamicObject entrySeatGrade = stdSeatGradeColl.addNew();
                entrySeatGrade.set("fbasedataid", seatGrade.getValue());
            }
        }

        // 控制度
        model.setValue("controlmethod", tripStandCtrTypeEnum.getValue());
        // 是否汇总超标
        if (entry.getBoolean("tripstdsumupover")) {
            model.setValue("tripstdsumupover", Boolean.FALSE);
        }
        // Uses the map overload of setStdDetail, unlike the accommodation path, which passes a
        // TripStandardDetail.
        TripStandardUtils.setStdDetail(this.getModel(), map, -1, -1);
    }

    /**
     * 构建扩展参数
     */
    protected Map<String, Object> getExtMap(DynamicObject entry, int firstEntryIndex, int secondeEntryIndex){
        return TripStandardUtils.buildExtMap(this.getView(), entry, firstEntryIndex, secondeEntryIndex);
    }

    /**
     * 校验分录上的值是否超标
     */
    protected boolean checkEntryStdIsOver(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject tripExpenseItem = dataEntity.getDynamicObject("expenseitem");
        if(tripExpenseItem != null && (isOpenAccdAndAllowanceStd() || isOpenVehicStd())) {
            String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
            return checkEntryStdIsOver(dataEntity, attribute);
        }else {
            return false;
        }
    }

    /**
     * Amount groups compare orientryamount with the stored cap, or with the group sum. Vehicle
     * groups compare the chosen seat grades with the standard ones. Either way the result is
     * written to isover as "1" or "0" and the display strings are rebuilt.
     */
    protected boolean checkEntryStdIsOver(DynamicObject entry, String attribute) {
        boolean isOverStd = false;
        if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute) && isOpenAccdAndAllowanceStd()) {
            // 报销金额
            BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount");
            // 分录上的标准金额
            entry.getBigDecimal("tripstandardamount");
            // 补助天数
            entry.getBigDecimal("caldaycount");
            // 标准是否可以剋扣
            boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
            boolean tripStdNeedOnlySumCheck = SystemParamterUtil.getTripStdNeedOnlySumCheck(getCompanyId());
            //标准上限
            BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);
            // A per-entry breach needs a non-deductible standard, an amount above the cap and
            // sum-only checking turned off. Example: cap 600 and amount 650 sets tripstdsumupover
            // and isover to "1"; an amount of 600 is not over.
            if (!userOutStdCtrl && oriEntryAmount.compareTo(oriMaxStdAmount) > 0 && !tripStdNeedOnlySumCheck) {
                // 分录超标，不可剋扣，这里不用判断总标准
                this.getModel().setValue("tripstdsumupover", Boolean.TRUE);
                isOverStd = true;
            } else {
                // 只做汇总校验时，统计一次总的金额
                if (tripStdNeedOnlySumCheck && this.getView().getParentView().getModel().getEntryEntity("tripentry").size()>0) {
                    isOverStd = checkSumGroupStdIsOver(this.getModel().getDataEntity(),this.getView().getParentView().getModel().getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity"),"expenseitem","entrycurrency");
                }
                // tripstdsumupover is cleared on this path even when the group sum is over. That
                // result is carried by isover alone.
                this.getModel().setValue("tripstdsumupover", Boolean.FALSE);
            }
            // Deductible standards are reset after the comparison, so the comparison above still
            // used them.
            if (userOutStdCtrl) {// 可剋扣的就重置标准金额
                TripStandardUtils.resetStdDetail(this.getModel(), -1, -1);
            }
        } else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute) && isOpenVehicStd()) {
            DynamicObjectCollection entrySeatGrade = entry.getDynamicObjectCollection("mulseatgrade");
            DynamicObjectCollection seatGradeStd = entry.getDynamicObjectCollection("stdseatgrade");
            isOverStd = TripStandardUtils.isOverVhcStd(entrySeatGrade, seatGradeStd);
            this.getModel().setValue("isovervhcstd", isOverStd);
        }
        // beforeClick blocks a save on "1" under strict or description control.
        String isOver = isOverStd ? "1" : "0";
        this.getModel().setValue("isover", isOver);
        setTripStdShowInfo(entry, attribute);
        return isOverStd;
    }

    /**
     * Does the same lookup as updateAccdAndAllowanceStd, without the traveler-count scaling.
     * Returns null when there are no users, no currency, no area or no standard found.
     */
    private TripStandardDetail getSumGroupStd(List<Long> userIds,
                                     DynamicObject entryObject,
                                     String mulTraStdCtrType) {
        //出差人对应的标准
        if (userIds == null || userIds.size() == 0) {
            return null;
        }
        DynamicObject entryCurrency = entryObject.getDynamicObject("entrycurrency");
        DynamicObject tripArea = (DynamicObject)entryObject.get("triparea");
        TripStandardDetail tripStdDetail = null;
        if(entryCurrency != null && tripArea != null) {
            // 从页面缓存获取标准
            List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds,this,
                    mulTraStdCtrType, entryCurrency.getPkValue(), tripArea.getPkValue(), entryObject.getDynamicObject("expenseitem"), this.getExtMap(entryObject, -1, -1));
            tripStdDetail = (tripStdDetailList == null || tripStdDetailList.isEmpty()) ? null : tripStdDetailList.get(0);
        }
        return tripStdDetail;
    }
    /**
     * 判断分录是否包含全部分组属性
     */
    private boolean isHaveProperty(DynamicObject entryObject, String...groupPrppertyName) {
        if (ArrayUtils.isEmpty(groupPrppertyName)) {
            return false;
        }
        boolean isHave = true;
        DataEntityPropertyCollection propertyCollection = entryObject.getDataEntityType().getProperties();
        for (int i = 0; i < groupPrppertyName.length; i++) {
            //判断是否有该属性
            isHave = isHave && propertyCollection.containsKey(groupPrppertyName[i]);
        }
        return isHave;
    }

    /**
     * 按分组汇总校验是否超标
     */
    private boolean checkSumGroupStdIsOver(DynamicObject entryObject, DynamicObjectCollection entryColl, String... groupPrppertyName) {
        boolean isOver = false;
        if(entryObject == null
                || entryColl == null
                || entryColl.isEmpty()
                || ArrayUtils.isEmpty(groupPrppertyName)
                || !isHaveProperty(entryObject, groupPrppertyName)) {
            return isOver;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // The card's own position in the sibling list is skipped, so its stored amount is not
        // counted again next to the live amount on the card.
        Integer index = (Integer) getView().getFormShowParameter().getCustomParam("index");
        for(int i=0;i<entryColl.size();i++){
            if(i!=index) {
                collection.add(entryColl.get(i));
            }
        }
        //分组信息，有同一分组信息的单据可以累加
        Map<String, List<DynamicObject>> sumGroupEntry = (Map<String, List<DynamicObject>>)collection.stream()
                .filter(entry -> isHaveProperty(entry, groupPrppertyName))
                .collect(Collectors.groupingBy(entry -> TripStandardUtils.fetchGroupKey(entry, groupPrppertyName)));
        List<DynamicObject> entryOfGroup = sumGroupEntry.getOrDefault(TripStandardUtils.fetchGroupKey(entryObject, groupPrppertyName), new ArrayList<>());
        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumReimAmount = entryObject.getBigDecimal("orientryamount");
        DynamicObject tripExp = entryObject.getDynamicObject("expenseitem");
        if(tripExp == null) {
            return isOver;
        }
        // The day count is daycount, or for subsidy items the day count from getCalDayCount, which
        // includes delay days.
        BigDecimal daycount = BigDecimal.valueOf(Long.valueOf(entryObject.getInt("daycount")));
        String attributeType = tripExp.getString("attribute");
        if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY,attributeType)) {
            daycount = getCalDayCount();
        }
        //旺季天数
        BigDecimal highSeasonDays = BigDecimal.valueOf(entryObject.getInt("highseasondaycount"));
        // Travelers come from the first trip row of the parent view, not from this card's
        // trip2travelers.
        DynamicObjectCollection travelers = getView().getParentView().getModel().getDataEntity().getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("travelers");
        List<Long> userIds = travelers.stream().filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
        String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(this.getCompanyId());
        //获取标准
        TripStandardDetail tripStdDetail = getSumGroupStd(userIds,entryObject,mulTraStdCtrType);

        //计算组内的标准金额
        if (tripStdDetail!= null) {
            BigDecimal tripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
            BigDecimal highSeasonTripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getHighSeasonStandardamount();
            String attribute = entryObject.getDynamicObject("expenseitem").getString(TRIPEXP_ATTRIBUTE);
            if (EXPENSE_ITEM_ACCOMMODATION.equals(attribute) && "max".equals(mulTraStdCtrType)) {
                tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                highSeasonTripSTDAmount = highSeasonTripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
            }
            // Normal price covers the days outside high season, high price covers the rest.
            // Example: 200 normal and 300 high over 5 days with 2 high gives 200×3 + 300×2 = 1200.
            // With no standard the sum stays zero, so any positive amount counts as over.
            sumStdAmount = sumStdAmount.add(tripSTDAmount.multiply(daycount.subtract(highSeasonDays))).add(highSeasonTripSTDAmount.multiply(highSeasonDays));
        }
        //累加组内的报销金额
        if (!entryOfGroup.isEmpty()) {
            for (DynamicObject entry : entryOfGroup) {
                sumReimAmount = sumReimAmount.add(entry.getBigDecimal("orientryamount"));
            }
        }
        //标准校验
        if (sumReimAmount.compareTo(sumStdAmount) > 0) {
            isOver = true;
        }
        return isOver;
    }

    /**
     * Both display fields are always rewritten. The second reads hightripstandardamount for the
     * high-season text.
     */
    private void setTripStdShowInfo(DynamicObject entry, String attribute) {
        // 统一的标准显示
        this.getModel().setValue(TRIPSTD_SHOWSTR, TripStandardUtils.getTripStdShowInfoByDetailEntry(entry, attribute));
        // 旺季标准显示
        this.getModel().setValue(HIGH_SEASON_TRIPSTD_SHOWSTR, TripStandardUtils.getTripStdShowInfoByDetailEntry(null, entry, attribute, "hightripstandardamount"));
    }

    /**
     * Starts from the card's own daycount. For subsidy items the overload below replaces it with
     * the date-based value.
     */
    private void updateCalDayCount() {
        DynamicObject detailEntry = this.getModel().getDataEntity(true);
        int dayCount = detailEntry.getInt("daycount");
        updateCalDayCount(dayCount);
    }


    /**
     * No-op when standards are off. Subsidy items ignore the dayCount argument and use
     * getCalDayCount.
     */
    private void updateCalDayCount(int dayCount) {
        if (!isOpenTripStd()) {
            return;
        }
        DynamicObject detailEntry = this.getModel().getDataEntity(true);
        //补助类费用按补助天数计算
        DynamicObject tripExp = detailEntry.getDynamicObject("expenseitem");
        BigDecimal caldaycount =new BigDecimal(dayCount);
        if (tripExp != null) {
            String attributeType = tripExp.getString("attribute");
            if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY,attributeType)) {
                caldaycount = getCalDayCount();
            }
        }
        // 天数有变化才更新
        BigDecimal oldCalDayCount = detailEntry.getBigDecimal("caldaycount");
        // compareTo makes 3 and 3.00 count as equal. Only a real difference is written, which
        // avoids a needless caldaycount change event.
        if (oldCalDayCount.compareTo(caldaycount) != 0) {
            this.getModel().setValue("caldaycount", caldaycount);
        }
    }

    private boolean isOpenTripStd() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return dataEntity.getBoolean("isopentripstd");
    }

    /**
     * A missing company gives id 0, and that id is passed on to every parameter lookup.
     */
    private Long getCompanyId() {
        DynamicObject company = this.getModel().getDataEntity(true).getDynamicObject("company");
        return company == null ? Long.valueOf(0L) : (Long) company.getPkValue();
    }

    /**
     * 是否控制分录的标准控制
     */
    private boolean isControlEntryStd(DynamicObject entry){
        boolean isNeed = true;
        DynamicObject tripExpenseItem ;
        if( (tripExpenseItem = entry.getDynamicObject("expenseitem")) != null) {
            String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
                isNeed = isNeed && isOpenAccdAndAllowanceStd();
            }else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
                isNeed = isNeed && isOpenVehicStd();
            } else {
                isNeed = false;
            }
            //非住宿及补助时清空旺季天数
            if (!Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
                // Set straight on the entity rather than through the model, so no propertyChanged
                // event runs for it.
                entry.set("highseasondaycount", BigDecimal.ZERO);
            }
        }
        if (!isNeed) {
            this.clearEntryStd(entry);
        }
        return isNeed;
    }

    /**
     * 是否住宿及补助已经开启标准
     */
    protected boolean isOpenAccdAndAllowanceStd(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return dataEntity.getBoolean("isopentripstd") && dataEntity.getBoolean("tripstandcon");
    }

    /**
     * 是否启用旺季标准
     */
    protected boolean isOpenHighSeasonStd(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return isOpenAccdAndAllowanceStd() && dataEntity.getBoolean("isopenhighseasontripstd");
    }

    /**
     * 是否交通工具已经开启标准
     */
    protected boolean isOpenVehicStd(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return dataEntity.getBoolean("isopentripstd") && dataEntity.getBoolean("isnoctrltripvhcctrlv");
    }

    /**
     * Each field is reset only when it holds a value, so unchanged fields raise no change events.
     */
    private void clearEntryStd(DynamicObject entry){
        IDataModel model = this.getModel();
        if(entry.getBoolean("isovervhcstd")){
            model.setValue("isovervhcstd", Boolean.FALSE);
        }
        if(entry.getBigDecimal("tripstandardamount").compareTo(BigDecimal.ZERO) > 0){
            model.setValue("tripstandardamount", BigDecimal.ZERO);
        }
        if(entry.getBigDecimal("hightripstandardamount").compareTo(BigDecimal.ZERO) > 0){
            model.setValue("hightripstandardamount", BigDecimal.ZERO);
        }
        DynamicObjectCollection seatGrade = entry.getDynamicObjectCollection("stdseatgrade");
        if(seatGrade != null && seatGrade.size() > 0){
            model.setValue("stdseatgrade", null);
        }
        if(entry.getBoolean("tripstdsumupover")){
            model.setValue("tripstdsumupover", Boolean.FALSE);
        }
        if(entry.getBoolean("isover")){
            model.setValue("isover", "0");
        }
        if(StringUtils.isNotEmpty(entry.getString(TRIPSTD_SHOWSTR))){
            model.setValue(TRIPSTD_SHOWSTR, null);
        }
        if(StringUtils.isNotEmpty(entry.getString(HIGH_SEASON_TRIPSTD_SHOWSTR))){
            model.setValue(HIGH_SEASON_TRIPSTD_SHOWSTR, null);
        }
    }

    /**
     * 设置标准补助
     */
    protected boolean calculateAllowanceAndSet() {

        DynamicObject entry = this.getModel().getDataEntity(true);

        if (!isOpenAccdAndAllowanceStd()) {
            return false;
        }
        DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
        if (tripExpenseItem == null) {
            return false;
        }
        String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
        boolean userOutStdCtrl =entry.getBoolean("useroutstdctrl");

        String ctrltype = tripExpenseItem.getString("ctrltype");
        BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);
        Boolean isDeleteEntry = (Boolean) ActionLocalCache.get().getDefaultIfNull("isDeleteEntryEntity", false);
        //仅控制方式为1或3的不可剋扣补助，且金额与标准上限不同时才设置
        if (!StringUtils.equals(ctrltype, "1") && (!StringUtils.equals(ctrltype, "3") || isDeleteEntry) || !StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attribute)
                || userOutStdCtrl
                || oriMaxStdAmount.compareTo((BigDecimal) getModel().getValue("orientryamount")) == 0) {
            return false;
        }
        //剋扣时额度设置为标准上限
        getModel().setValue("orientryamount", oriMaxStdAmount);
        //不触发联动地回写补助天数
        getModel().beginInit();
        BigDecimal caldaycount = entry.getBigDecimal("caldaycount");
        getModel().setValue("caldaycount", caldaycount);
        getModel().endInit();
        return true;
    }

    /**
     * 获取补助天数
     */
    private BigDecimal getCalDayCount() {
        Date begin = (Date)this.getView().getParentView().getModel().getValue("startdate", 0);
        Date end = (Date)this.getView().getParentView().getModel().getValue("enddate", 0);
        if (begin != null && end != null) {
            BigDecimal dayCount = BigDecimal.valueOf(CommonServiceHelper.calcDays(begin, end).longValue());

            DynamicObjectCollection mainPageTripEntry = this.getView().getParentView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");
            DynamicObjectCollection tripEntry = this.getView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");

            Integer index = (Integer) this.getView().getParentView().getFormShowParameter().getCustomParam("index");//行号
            // With no index parameter, or an index of -1, the card counts as a new row appended
            // after the existing rows.
            int cardIndex = (index == null || index == -1 ? mainPageTripEntry.size() : index);// 当前新增行是第几行

            //行程日期不连续控制
            if (!isOpenTripDateControl()) {
                return dayCount.add(TripHighSeasonStandardUtil.getDelayDay(getCompanyId()));
            } else {
                DynamicObject expenseItem = (DynamicObject) this.getModel().getValue("expenseitem", 0, 0);
                // 属性为补助的差旅明细补助天数加延长天数
                if (expenseItem != null && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(),
                        expenseItem.getString(TRIPEXP_ATTRIBUTE))) {
                    // Example: a 3-day first row with 1 delay day gives 4.
                    if (cardIndex == 0) {
                        // 第一行加延长天数
                        return TripHighSeasonStandardUtil.getDelayDay(getCompanyId()).add(dayCount);
                    } else {
                        // 不是第一行 则与上一组行程做比较，如果日期不连续 则加延长天数
                        Date preTripEndDay = mainPageTripEntry.get(cardIndex - 1).getDate("enddate");
                        Date curTripStartDay = tripEntry.get(0).getDate("startdate");
                        if (preTripEndDay != null && curTripStartDay != null
                                && preTripEndDay.getTime() != curTripStartDay.getTime()) {
                            return TripHighSeasonStandardUtil.getDelayDay(getCompanyId()).add(dayCount);
                        } else {
                            return dayCount;
                        }
                    }
                } else {
                    return dayCount;
                }
            }
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 根据页面输入值获取旺季天数
     */
    private BigDecimal getHighSeasonDaysByPage() {

        Date begin = (Date)this.getView().getParentView().getModel().getValue("startdate", 0);
        Date end = (Date)this.getView().getParentView().getModel().getValue("enddate", 0);
        DynamicObject expenseItem = (DynamicObject) this.getModel().getValue("expenseitem");
        DynamicObject tripArea = (DynamicObject) this.getModel().getValue("triparea");

        if (begin != null && end != null && expenseItem != null && tripArea != null) {
            if (end.before(begin)) {
                return BigDecimal.ZERO;
            }
            DynamicObjectCollection tripEntry = this.getView().getParentView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");
            Integer parentIndex = (Integer) this.getView().getParentView().getFormShowParameter().getCustomParam("index");
            // The previous row is the row before this card's index, or the last row when the card
            // is new. For index 0 the value -1 matches no row, so preRowEndDate stays null.
            Integer preIndex = parentIndex != null && parentIndex != -1 ? parentIndex - 1 : tripEntry.size() - 1;
            OptionalInt preRowIndexOp = IntStream.range(0, tripEntry.size())
                    .filter(idx -> idx == preIndex)
                    .findFirst();
            Date preRowEndDate = preRowIndexOp.isPresent() ? tripEntry.get(preRowIndexOp.getAsInt()).getDate("enddate") : null;
            return TripHighSeasonStandardUtil.getHighSeasonDays(getCompanyId(), preRowEndDate, begin, end, tripArea, expenseItem,isOpenTripDateControl());
        }
        return BigDecimal.ZERO;
    }

    /**
     * 控制行程日期不连续
     */
    private boolean isOpenTripDateControl() {
        return SystemParamterUtil.isOpenTripDateControl(getCompanyId())
                // 不是多人行程 或者是多人行程 相同标准
                && (!(Boolean)this.getView().getParentView().getModel().getValue("istravelers")
                || ((Boolean)this.getView().getParentView().getModel().getValue("istravelers") && (Boolean)this.getView().getParentView().getModel().getValue("travelerssamestd")))
                && (Boolean)this.getView().getParentView().getModel().getValue("isopentripstd");// 选中开启标准控制;
    }


    /**
     * Upper limit for a manually entered caldaycount: daycount, plus the company's delay days for
     * subsidy items when accommodation/subsidy standards are on. Example: daycount 3 and 1 delay
     * day gives 4; a non-subsidy item stays at 3.
     */
    private BigDecimal calDayCount() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        int dayCount = dataEntity.getInt("daycount");
        BigDecimal calDayCount = new BigDecimal(dayCount);
        boolean isOpenAccdAndAllowanceStd  = isOpenAccdAndAllowanceStd();
        if (isOpenAccdAndAllowanceStd) {
            //补助类费用加延长天数
            DynamicObject tripExp = dataEntity.getDynamicObject("expenseitem");
            if (tripExp == null) {
                return calDayCount;
            }
            String attributeType = tripExp.getString("attribute");
            if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY,attributeType)) {
                BigDecimal delayDay = TripHighSeasonStandardUtil.getDelayDay(ErCommonUtils.getPk(dataEntity.getDynamicObject("company")));
                calDayCount = calDayCount.add(delayDay);
            }
        }
        return calDayCount;
    }

}
