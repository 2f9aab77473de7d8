/*
 * Handles editing actions on a trip reimbursement bill whose trips (tripentry) each hold expense
 * detail rows (entryentity). Hyperlinks open linked order bills or plane-ticket itinerary
 * downloads. The move button opens a modal trip picker. Its callback removes the current detail
 * row, plus any shared service-fee row, from the source trip, rebuilds the row under the chosen
 * trip, regenerates service fees on both trips and recomputes bill totals. Copying a trip row is
 * vetted before the operation and re-fires amount, rate and expense-item changes afterwards. Trips
 * holding monthly-settled rows (settlementtype "2") are flagged isexistmonthly and cannot be
 * copied; they can be deleted only when a config switch allows it.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.web.TripReimburseBillEdit;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * Form plugin that receives hyperlink clicks from the two detail grids and clicks from the move
 * and copy controls, and hooks the operation and close-callback events of the bill form.
 */
public class TripReimBillOrderEdit extends AbsDeleteServiceFeeFormPlugin implements UploadListener, HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);

    /**
     * Key of the button that starts moving a detail row to another trip; used both when
     * registering click listeners and when dispatching in click.
     */
    private static final String MOVE_EXPENSE = "moveexpense";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{MOVE_EXPENSE, "copyentryrowentry"});
        // Each grid is looked up and null-checked before attaching the hyperlink listener, so a
        // layout without one of them does not fail registration.
        Control entryentityControl = this.getControl("entryentity");
        if (entryentityControl != null) {
            this.<EntryGrid>getControl("entryentity").addHyperClickListener(this);
        }
        Control invoiceentryControl = this.getControl("invoiceentry");
        if (invoiceentryControl != null) {
            this.<EntryGrid>getControl("invoiceentry").addHyperClickListener(this);
        }

    }



    @Override
    public void hyperLinkClick(HyperLinkClickEvent event){
        String fieldName = event.getFieldName();
        if (StringUtils.equals(fieldName, "ordernum")){
            String ordernum = getModel().getValue("ordernum", event.getRowIndex()).toString();
            String orderformid = getModel().getValue("orderformid", event.getRowIndex()).toString();
            // An empty or whitespace-only order number opens nothing.
            if(null == ordernum || ordernum.trim().isEmpty()){
                return;
            }
            // Several orders can share one row: ordernum and orderformid hold comma-separated
            // lists paired by position, e.g. "A1,A2" with "f1,f2" opens A1 in form f1 and A2 in
            // form f2.
            String[] orders = ordernum.split(",");
            String[] formids = orderformid.split(",");
            for(int i = 0; i<orders.length; i++){
                String order = orders[i];
                String formid = formids[i];
                TripCommonUtil.openOrderBill(order, formid, this.getView());
            }


        }else if (StringUtils.equals(fieldName, "invoiceno")){
            // The invoice grid keeps its source in invoicefrom, while the expense detail row keeps
            // it in itemfrom (read below for invoiceno_entry).
            String invoicefrom = getModel().getValue("invoicefrom", event.getRowIndex()).toString();
            if(ItemFrom.TripBusiness.getValue().equals(invoicefrom)){
                String invoiceno = getModel().getValue("invoiceno", event.getRowIndex()).toString();
                openPlaneTicket(invoiceno);
            }
        }else if (StringUtils.equals(fieldName, "invoiceno_entry")){
            String invoicefrom = getModel().getValue("itemfrom", event.getRowIndex()).toString();
            if(ItemFrom.TripBusiness.getValue().equals(invoicefrom)){
                String invoiceno = getModel().getValue("invoiceno_entry", event.getRowIndex()).toString();
                openPlaneTicket(invoiceno);
            }
        }
        return;
    }

    private void openPlaneTicket(String invoiceno){
        // Finds plane-ticket bills by ticket number and uses only the first match; if none
        // matches, the click silently does nothing.
        DynamicObjectCollection planOrderBills = QueryServiceHelper.query("er_planebill",
                "ordernum,kddownloadlink,ticketnum",
                new QFilter[]{new QFilter("ticketnum", "=", invoiceno)});
        if (planOrderBills != null && planOrderBills.size() > 0) {
            DynamicObject planOrderBill1 = planOrderBills.get(0);
            String kddownloadlink = planOrderBill1.getString("kddownloadlink");
            // A missing or blank download link shows a tip instead of opening a URL.
            if (StringUtils.isEmpty(kddownloadlink) || StringUtils.isBlank(kddownloadlink)) {
                String tips =
                        ResManager.loadKDString("机票行程单下载地址为空，无法下载", "TripReimBillOrderEdit_0", "fi-er-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                return;
            }
             this.getView().openUrl(kddownloadlink);
        }
    }

    /**
     * Only the move button acts here; the copy-row key is handled through beforeDoOperation and
     * afterDoOperation.
     */
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
        case MOVE_EXPENSE:
            this.openTripSection();
            break;
        case "copyentryrowentry":
            break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // After a trip-row copy the new trip is taken to be the last row (size − 1); its copied
        // values are re-applied so the model's change handling recalculates them.
        String objectId = eventArgs.getObjectId();
        switch (objectId) {
            case "copyentryrowentry":
                DynamicObjectCollection tripEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                int tripRowIndex = tripEntries.size() - 1;
                DynamicObject tripEntry = tripEntries.get(tripRowIndex);
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(this.getModel().getValue("company")));
                if (isCurrencyShowinTripentry) {
                    CardEntry grid = this.getView().getControl("tripentry");
                    int[] selectRows = grid.getSelectRows();
                    // The source rate comes from the first selected trip row, the row that was
                    // copied.
                    BigDecimal tripExchangerate = tripEntries.get(selectRows[0]).getBigDecimal("tripexchangerate");
                    // A zero rate is written outside init so its own change fires, since
                    // re-writing zero afterwards would not be a change; a non-zero rate gets a
                    // silent reset to zero so the final write counts as a change from zero.
                    if (tripExchangerate.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("tripexchangerate", 0, tripRowIndex);
                    } else {
                        this.getModel().beginInit();
                        this.getModel().setValue("tripexchangerate", 0, tripRowIndex);
                        this.getModel().endInit();
                    }
                    this.getModel().setValue("tripexchangerate", tripExchangerate, tripRowIndex);
                }
                for (int i = 0; i < entrys.size(); i++) {
                    Object orientryamount = entrys.get(i).get("orientryamount");
                    // Same pattern for every detail row: a silent zero inside beginInit/endInit,
                    // then the real value as a normal change, so dependent amounts rerun.
                    this.getModel().beginInit();
                    this.getModel().setValue("orientryamount", 0, i, tripRowIndex);
                    this.getModel().endInit();
                    this.getModel().setValue("orientryamount", orientryamount, i, tripRowIndex);
                    // Copied detail rows lose their invoice number and get itemfrom reset to 0.
                    this.getModel().setValue("invoiceno_entry", "", i, tripRowIndex);
                    this.getModel().setValue("itemfrom", 0, i, tripRowIndex);
                    // Per-row exchange rates are only re-applied when the currency is not shown at
                    // trip level; otherwise the trip rate above already covers them.
                    if (!isCurrencyShowinTripentry) {
                        BigDecimal exchangerate = entrys.get(i).getBigDecimal("exchangerate");
                        if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                            this.getModel().setValue("exchangerate", 0, i, tripRowIndex);
                        } else {
                            this.getModel().beginInit();
                            this.getModel().setValue("exchangerate", 0, i, tripRowIndex);
                            this.getModel().endInit();
                        }
                        this.getModel().setValue("exchangerate", exchangerate, i, tripRowIndex);
                    }
                    DynamicObject expenseitem = entrys.get(i).getDynamicObject("expenseitem");
                    // The expense item is blanked silently and then restored, so its change event
                    // fires for the copied row.
                    this.getModel().beginInit();
                    this.getModel().setValue("expenseitem", "", i, tripRowIndex);
                    this.getModel().endInit();
                    this.getModel().setValue("expenseitem", expenseitem, i, tripRowIndex);
                }
               // Re-selects the new trip so the card entry shows the copy.
               AbstractGrid grid = this.getView().getControl("tripentry");
               grid.selectRows(tripRowIndex);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if("deletetripentry".equalsIgnoreCase(operateKey)) {
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObject tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripRowIndex);
            // Deleting a trip flagged isexistmonthly is blocked unless config
            // validate.cancel.monthentrydel is true.
            if (tripEntry.getBoolean("isexistmonthly") && !ErStdConfig.getBoolean("validate.cancel.monthentrydel")) {
                String tips = ResManager.loadKDString("含有月结的分录不允许删除。", "TripReimBillOrderEdit_3", "fi-er-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                args.setCancel(true);
                return;
            }
        }
        if (StringUtils.equalsIgnoreCase(operateKey, "copyentryrowentry")) {
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObject tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripRowIndex);
            // Copying a monthly-flagged trip is always blocked; no config switch applies here.
            if (tripEntry.getBoolean("isexistmonthly")) {
                String tips = ResManager.loadKDString("含有月结的分录不允许复制。", "TripReimBillOrderEdit_5", "fi-er-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Opens the er_tripsection picker modally with callback enabled, so its result reaches
     * closedCallBack.
     */
    private void openTripSection() {
        FormModel formModel1 = new FormModel("er_tripsection",
            ResManager.loadKDString("行程信息", "TripReimBillOrderEdit_1", "fi-er-formplugin", new Object[0]), "1", true);
        formModel1.setShowType(ShowType.Modal);
        Map<String, Object> customParam1 = new HashMap<>();
        int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Trip summaries are passed only when both a trip row and a detail row are selected;
        // otherwise the modal opens without the tripentry parameter.
        if (tripIndex > -1 && entryIndex > -1) {
            DynamicObjectCollection tripEntrys = this.getModel().getEntryEntity("tripentry");
            List<Map<String, Object>> sectionObjects = new ArrayList<>();
            for (DynamicObject sectionObject : tripEntrys) {
                // from, to, startdate and enddate are read without null checks, so every trip row
                // needs them filled.
                String from = sectionObject.getDynamicObject("from").getString("name");
                String to = sectionObject.getDynamicObject("to").getString("name");
                SimpleDateFormat format = new SimpleDateFormat("MM.dd");
                // Dates are shortened to month.day, e.g. a trip from March 5 to March 8 gives
                // datesection "03.05-03.08".
                String startDate = format.format(sectionObject.getDate("startdate"));
                String endDate = format.format(sectionObject.getDate("enddate"));
                Map<String, Object> paraMap = new HashMap<>();

                // Cost department and company names are added only when set, so the picker may
                // receive maps without these keys.
                DynamicObject entrycostdept = sectionObject.getDynamicObject("entrycostdept");
                if (entrycostdept != null) {
                    String costdept = entrycostdept.getString("name");
                    paraMap.put("entrycostdept", costdept);
                }
                DynamicObject entrycostcompany = sectionObject.getDynamicObject("entrycostcompany");
                if (entrycostcompany != null) {
                    String costcompany = entrycostcompany.getString("name");
                    paraMap.put("entrycostcompany", costcompany);
                }

                paraMap.put("locationsection", from + "-" + to);
                paraMap.put("datesection", startDate + "-" + endDate);
                DynamicObjectCollection travelers = sectionObject.getDynamicObjectCollection("travelers");
                if (travelers != null) {
                    paraMap.put("travelers", travelers);
                }
                sectionObjects.add(paraMap);
            }
            customParam1.put("tripentry", sectionObjects);
        }
        formModel1.setCustomParam(customParam1);
        formModel1.setCallBack(Boolean.TRUE);
        ShowPageUtils.showPage(formModel1, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("er_tripsection".equals(actionId)) {
            IDataModel model = this.getModel();
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // 若没有选择行程，或所选行程没更改，不用更新
            if (returnData == null) {
                return;
            }
            // toindex is the trip row picked in the modal; picking the trip the row already
            // belongs to changes nothing.
            int toIndex = (int) returnData.get("toindex");
            int tripIndex = model.getEntryCurrentRowIndex("tripentry");
            if (toIndex == tripIndex) {
                return;
            }
            // The moved row is the currently selected detail row; its entity is captured before
            // deletion so its values can be copied later.
            int entryIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject entry = model.getEntryRowEntity("entryentity", entryIndex);

            /*
            处理服务费
             */
            // 获取原单据的行程
            List<String> ordernumList = new ArrayList<>();
            // Despite its name, targetTripEntry is the trip the row is leaving (the current trip
            // index).
            DynamicObject targetTripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripIndex);
            try {
                model.beginInit();
                ordernumList.add(entry.getString("ordernum"));
                // The moved order number is stored in the page cache as a JSON list under
                // deleteentryentityserviceentrys, e.g. ["ORD1"].
                this.getView().getPageCache().put("deleteentryentityserviceentrys", JSON.toJSONString(ordernumList));
                model.endInit();
            } catch (Exception ex){
                logger.error(ex.getMessage(), ex);
            }

            //判断 移动的分录block中是否包含相同的飞机票/服务费费项 ， 若包含则添加至需要重新计算服务费的订单号中
            List<String> oriOrderNums = Lists.newArrayListWithCapacity(16);
            try {
                model.beginInit();
                // Finds a service-fee row in the source trip shared with the moved order, plus the
                // other order numbers on that fee row.
                Map<String, Object> needDelData = getNeedDelData(entry, targetTripEntry, model.getDataEntity(true));
                List<Integer> needRemoveIndex = Lists.newArrayListWithCapacity(2);
                // The moved row is always deleted; the fee row is added when found, e.g. moved row
                // 2 and fee row 4 give indices [2, 4].
                needRemoveIndex.add(entryIndex);
                if(!needDelData.isEmpty()) {
                    int removeIndex = (int) needDelData.get("index");
                    oriOrderNums = (List<String>) needDelData.get("orderNums");
                    //删除 原单据 该行程下 服务费分录
                    if(removeIndex != -1){
                        needRemoveIndex.add(removeIndex);
                    }
                }
                // This cache flag exists only while the rows are deleted; the finally block clears
                // it even when deletion throws.
                this.getView().getPageCache().put("deleteentryentitynocheckinvoiceentry", "true");
                int[] indexArr = new int[needRemoveIndex.size()];
                for(int i=0; i< needRemoveIndex.size(); i++){
                    indexArr[i] = needRemoveIndex.get(i);
                }
                model.deleteEntryRows("entryentity", indexArr);
                model.endInit();
            }catch (Exception ex){
                // On failure the move is abandoned after logging, before anything is inserted
                // under the target trip.
                model.endInit();
                logger.error("差旅报销单行程分录移动订单报错", ex);
                return;
            } finally {
                this.getView().getPageCache().remove("deleteentryentitynocheckinvoiceentry");
            }

            Boolean isSettlementtype=false;
            // The source trip is still the current trip row here, so its remaining detail rows
            // decide whether it keeps the monthly flag.
            DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
            for (DynamicObject entryEntity : entrys) {
                if (null != entryEntity.get("settlementtype") && (("2").equals(entryEntity.get("settlementtype")))) {
                    isSettlementtype = true;
                    break;
                }
            }
             model.setValue("isexistmonthly", isSettlementtype, tripIndex);

            AbstractGrid grid = this.getView().getControl("tripentry");
            // Selecting the target trip first makes it the current parent, so the inserted detail
            // row lands under it.
            grid.selectRows(toIndex);
            // The target trip is marked as monthly when the moved row is monthly-settled.
            if ("2".equals(entry.getString("settlementtype"))) {
                model.setValue("isexistmonthly", true, toIndex);
            }

            // The new row is inserted at position 0 of the target trip, and its index is used for
            // every write below.
            int newRowIndex = model.insertEntryRow("entryentity", 0);

            DataEntityPropertyCollection entryProps = entry.getDataEntityType().getProperties();
            // Every property except id and seq is copied from the captured row, each write done
            // inside init so no per-field change events fire.
            for (IDataEntityProperty property : entryProps) {
                String propertyName = property.getName();

                if (propertyName.equals("id") || propertyName.equals("seq")) {
                    continue;
                }
                if (entryProps.get(propertyName) == null) {
                    continue;
                }
                model.beginInit();
                logger.info("========>propertyName:{}", propertyName);
                model.setValue(propertyName, entry.get(propertyName), newRowIndex, toIndex);

                model.endInit();
            }
            DynamicObject newEntry = model.getEntryRowEntity("tripentry", toIndex);
            // When the detail row type has the route fields, the copied route is replaced by the
            // target trip's from/to, and daycount by its tripday.
            if (newEntry != null && entryProps.get("trip2to") != null && entryProps.get("trip2to_id") != null
                    && entryProps.get("trip2from") != null && entryProps.get("trip2from_id") != null) {
                model.beginInit();
                model.setValue("trip2to", newEntry.get("to"), newRowIndex, toIndex);
                model.setValue("daycount", newEntry.get("tripday"), newRowIndex, toIndex);
                model.setValue("trip2to_id", ErCommonUtils.getPk(newEntry.get("to")), newRowIndex, toIndex);
                model.setValue("trip2from", newEntry.get("from"), newRowIndex, toIndex);
                model.setValue("trip2from_id", ErCommonUtils.getPk(newEntry.get("from")), newRowIndex, toIndex);
                model.endInit();
                // triparea is written without a row index and outside init, so its change handling
                // runs.
                model.setValue("triparea", newEntry.get("tripentryarea"));
            }
            //添加服务费
            addservicefee(model, toIndex, entry, newRowIndex);

            //原单据中添加服务费    用于生成其他订单/重新拉取订单
            if (CollectionUtils.isNotEmpty(oriOrderNums)){
                addOriServiceFee(oriOrderNums, model, tripIndex, entry);
            }

            // 更新行程报销金额
            TripReimburseServiceHelper.updateTripEntryAmount(model);
            DynamicObject data = model.getDataEntity(true);

            // Flattens detail rows of all trips so header totals cover the whole bill, not just
            // the two trips touched.
            List<DynamicObject> entryEntitys = data.getDynamicObjectCollection("tripentry").stream()
                    .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toList());
            List<DynamicObject> monthEntryEntitys = entryEntitys.stream()
                    .filter(x -> "2".equals(x.getString("settlementtype"))).collect(Collectors.toList());
            // Monthly total sums entryappamount over settlementtype "2" rows; the overall total
            // sums entryamount over all rows.
            BigDecimal reimburseMonthMountTotal = AmountChangeUtil.sumAmountBy(monthEntryEntitys, "entryappamount");
            BigDecimal reimburseTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryamount");
            model.setValue("monthsettleamount",reimburseMonthMountTotal);
            // 更新报销金额、报销明细
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry")
                    .get(toIndex).getDynamicObjectCollection("entryentity");
            // Approved original and local amounts of the target trip are re-summed from its own
            // detail rows.
            model.setValue("tripapporiamount", AmountChangeUtil.sumAmountBy(reimburseDetails,"orientryappamount"), toIndex);
            model.setValue("tripappamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryappamount"), toIndex);
            // Cash amount is the overall total minus the monthly total, e.g. 1000 − 300 = 700.
            model.setValue("encashamount", reimburseTotal.subtract(reimburseMonthMountTotal));
            model.setValue("approveamount", AmountChangeUtil.sumAmountBy(entryEntitys,"entryappamount"));
            // Renumbers row sequences after the deletion, passing the source trip index.
            CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true, tripIndex);
        }
    }


    /**
     * 添加服务费
     */
    private void addservicefee(IDataModel model, int toIndex, DynamicObject entry ,int newRowIndex) {
        Long companyId = ErCommonUtils.getPk(this.getModel().getDataEntity(true).getDynamicObject("company"));
        if(1 != SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit")){
            logger.info("商旅集成，服务费未拆分 {}", companyId);
            return;
        }

        List<DynamicObject> orderbills = new ArrayList<>(1);
        DynamicObject tripentry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(toIndex);
        String orderformid = entry.getString("orderformid");
        DynamicObject orderbill = BusinessDataServiceHelper.loadSingle(orderformid, "id",
                new QFilter[]{new QFilter("ordernum", "=", entry.getString("ordernum"))});
        if(null != orderbill){
            orderbill = BusinessDataServiceHelper.loadSingle(orderbill.getLong("id"), orderformid);
        }
        if(null != orderbill ){
            orderbills.add(orderbill);
            TripReimCreateOrderEntrysUtil.fillservicefee(model.getDataEntity(true), tripentry, orderbills, entry.getBoolean("pulltravelorder"), false, null);
        }

        //金额重新计算
        BigDecimal orientryappamount = tripentry.getDynamicObjectCollection("entryentity").get(newRowIndex).getBigDecimal("orientryappamount");
        model.beginInit();
        model.setValue("orientryappamount", 0, newRowIndex, toIndex);
        model.endInit();
        model.setValue("orientryappamount", orientryappamount, newRowIndex, toIndex);
    }

    /**
     *  @description  移动行程分录 拉取订单后 若存在立减,移动走的订单 还剩余服务费和立减单独存在的行 是需要重新计算服务费的
     *  @param currentMoveEntry 移动出来的分录
     *  @param currentTripEntry 移动分录原所在的行程
     *  @param targetBill 当前单据
     */
    private Map<String, Object> getNeedDelData(DynamicObject currentMoveEntry, DynamicObject currentTripEntry, DynamicObject targetBill) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        if(1 != SystemParamterUtil.getcheckparamDefaute(
                ErCommonUtils.getPk(targetBill.getDynamicObject("company")),
                "ticketservicesplit")){
            logger.info("未开启服务费拆分功能");
            return resultMap;
        }
        //移动出来的分录 所关联的订单号
        String needMoveOrderNum = currentMoveEntry.getString("ordernum");
        if(StringUtils.isEmpty(needMoveOrderNum)) {
            logger.info("需要移动的订单号为空,为错误数据,不允许移动");
            return resultMap;
        }

        //移动分录原所在行程中 包含的行程分录
        DynamicObjectCollection tripEntrys = currentTripEntry.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(tripEntrys)){
            logger.info("当前行程下不包含行程分录,错误操作");
            return resultMap;
        }
        List<String> needReCalcOrderNum = Lists.newArrayListWithCapacity(16);
        int needRemoveIndex = -1;
        int size = tripEntrys.size();
        for(int i =0; i<size; i++){
            DynamicObject iteraEntry = tripEntrys.get(i);
            // A detail row may hold several comma-separated order numbers; a row matches when any
            // of them equals the moved one.
            List<String> iteraOrdernum = Arrays.stream(iteraEntry.getString("ordernum").split(",")).collect(Collectors.toList());
            if(iteraOrdernum.contains(needMoveOrderNum)){
                DynamicObject expenseItem = iteraEntry.getDynamicObject("expenseitem");
                if(null == expenseItem){
                    continue;
                }
                Long id = expenseItem.getLong("id");
                DynamicObject tripExpenseItem = QueryServiceHelper.queryOne("er_tripexpenseitem",
                        "operationtype,id,attribute,expenseitemicon,taxrate",
                        new QFilter[]{new QFilter("id", "=", id )});
                if(null == tripExpenseItem){
                    continue;
                }
                //该分录为服务费
                if(!tripExpenseItem.getString("operationtype").contains(AbstractOrderModel.OperationType.G.getKey())){
                    continue;
                }

                // The moved order is removed so only the other orders sharing the fee are returned
                // for recalculation.
                iteraOrdernum.remove(needMoveOrderNum);
                needReCalcOrderNum.addAll(iteraOrdernum);
                needRemoveIndex = i;
                break;
            }
        }
        resultMap.put("orderNums", needReCalcOrderNum);
        resultMap.put("index", needRemoveIndex);
        return resultMap;
    }


    /**
     *  @description 原单据中添加服务费   用于生成其他订单/重新拉取订单
     */
    private void addOriServiceFee(List<String> orderNums, IDataModel model, int oriIndex, DynamicObject entry ) {
        DynamicObject currentTripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(oriIndex);
        if (CollectionUtils.isEmpty(orderNums)){
            return;
        }
        Long companyId = ErCommonUtils.getPk(this.getModel().getDataEntity(true).getDynamicObject("company"));
        if(1 != SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit")){
            logger.info("商旅集成，服务费未拆分 {}", companyId);
            return;
        }
        //当前行程下所有的行程分录
        DynamicObjectCollection tripEntrys = currentTripEntry.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(tripEntrys)){
            return;
        }
        List<DynamicObject> notServiceFeeList = Lists.newArrayListWithCapacity(16);
        // Candidates are monthly-settled rows whose order number is in the list and which are not
        // service-fee rows: no expense item, no matching trip expense item, or an operationtype
        // without G.
        for(DynamicObject tripEntry : tripEntrys){
            //只处理月结的分录
            String settlementtype = tripEntry.getString("settlementtype");
            if(!"2".equals(settlementtype)){
                continue;
            }
            //过滤掉服务费分录, 其余相关订单的分录重新拉取服务费
            DynamicObject expenseItem = tripEntry.getDynamicObject("expenseitem");
            if(null == expenseItem){
                if(orderNums.contains(tripEntry.getString("ordernum"))) {
                    notServiceFeeList.add(tripEntry);
                }
                continue;
            }
            Long id = expenseItem.getLong("id");
            DynamicObject tripExpenseItem = QueryServiceHelper.queryOne("er_tripexpenseitem",
                    "operationtype,id,attribute,expenseitemicon,taxrate",
                    new QFilter[]{new QFilter("id", "=", id )});
            if((null == tripExpenseItem
                    || !tripExpenseItem.getString("operationtype").contains(AbstractOrderModel.OperationType.G.getKey()))
                    && orderNums.contains(tripEntry.getString("ordernum"))){
                notServiceFeeList.add(tripEntry);
            }
        }
        if(CollectionUtils.isNotEmpty(notServiceFeeList)) {
            // Candidates are grouped by orderformid so each order form is queried once, e.g.
            // orders A and C both in form f1 need one "in (A, C)" query.
            Map<String, List<DynamicObject>> collect = notServiceFeeList.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("orderformid")));
            Set<Map.Entry<String, List<DynamicObject>>> entries = collect.entrySet();
            List<DynamicObject> orderbills = new ArrayList<>(16);
            for(Map.Entry<String, List<DynamicObject>> listEntry : entries){
                List<DynamicObject> value = listEntry.getValue();
                Set<String> newOrderNums = value.stream().map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
                // Matching ids are loaded first, then the full bills by id through the form's
                // entity type; forms with no match are skipped.
                DynamicObject[] orderbillArr = BusinessDataServiceHelper.load(listEntry.getKey(), "id",
                        new QFilter[]{new QFilter("ordernum", "in", newOrderNums)});
                if(orderbillArr == null || orderbillArr.length == 0){
                    continue;
                }
                List<Long> ids = Arrays.stream(orderbillArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                Object[] objects = new Object[ids.size()];
                for(int i=0;i<ids.size(); i++){
                    objects[i] = ids.get(i);
                }
                MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(listEntry.getKey());
                DynamicObject[] load = BusinessDataServiceHelper.load(objects,billEntityType);
                if(load == null || load.length ==0 ){
                    continue;
                }
               orderbills.addAll(Arrays.asList(load));
            }
            DynamicObject tripentry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(oriIndex);
            if(CollectionUtils.isNotEmpty(orderbills)) {
                // All collected bills go to a single fillservicefee call for the source trip, and
                // only when at least one was found.
                TripReimCreateOrderEntrysUtil.fillservicefee(model.getDataEntity(true), tripentry, orderbills, entry.getBoolean("pulltravelorder"), false, null);
            }
        }
    }

}
