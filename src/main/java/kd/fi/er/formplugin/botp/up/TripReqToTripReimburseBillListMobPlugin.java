/*
 * Lets a mobile user pick trip request bills to return to the parent reimbursement form, with one
 * grid row per trip entry. search fills the entryentity grid from the er_tripreqbill records that
 * the parent bill's filter allows, both when the page is created and whenever the search text
 * changes. Tapping a row's description extends the selection change to every row with the same
 * bill number. On confirm, beforeClick first blocks the action when the selected bills still have
 * unused travel orders; otherwise click returns the selected bills, deduplicated by id, to the
 * parent view and closes the page.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 出差申请单（手机端转出差报销单）选择行程页面插件
 */
public class TripReqToTripReimburseBillListMobPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener {

    /**
     * Shared logger, written to when a bill is skipped because it has no trip entries.
     */
    private static Log logger = LogFactory.getLog(TripReqToTripReimburseBillListMobPlugin.class);
    private static final String entry = "entryentity";

    /**
     * Registers this plugin with the mobilesearchap control, so each change to the search text
     * reaches click(MobileSearchTextChangeEvent).
     */
    public void initialize() {
        super.initialize();
        MobileSearch mobileSearch = (MobileSearch)this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);
    }

    /**
     * These keys must match the ones tested in beforeClick and click, including the spelling
     * "confrim".
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"cancel", "confrim", "cardentryflex_description"});
    }

    /**
     * A null text skips the text filter in search, so every eligible bill is listed.
     */
    public void afterCreateNewData(EventObject e) {
        //初始化加载出差申请单行程
        this.search((String)null);
    }

    /**
     * Only the confrim key is checked. A nonblank warning cancels the event and shows it as a tip,
     * so the confirm branch of click neither returns data nor closes the page.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control menuItem = (Control)evt.getSource();
        String key = menuItem.getKey();
        if (!StringUtils.equals(key, "confrim")) {
            return;
        }
        String warningStr = getNotUsedOrderWarningStrByReq();
        if(StringUtils.isNotBlank(warningStr)){
            evt.setCancel(true);
            getView().showTipNotification(warningStr);
            return;
        }
    }

    /**
     * For confrim, the selection is returned and control then falls through into the cancel case,
     * so the page closes in both cases. cardentryflex_description only changes the grid selection.
     */
    public void click(EventObject evt) {
        super.click(evt);
        super.click(evt);
        Control menuItem = (Control)evt.getSource();
        String key = menuItem.getKey();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        switch(key) {
            case "confrim":
                ListSelectedRowCollection listSelectedRowCollection = this.getSelectRow(rowIndexs, entryEntity);
                IFormView pView = this.getView().getParentView();
                DynamicObjectCollection applyWriteOffEntry = pView.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
                // When the parent's writeoffapply entry has no rows, the parent hides next and
                // shows its main toolbar, save, submit and trip entry controls.
                if (applyWriteOffEntry.size() == 0) {
                    pView.setVisible(Boolean.FALSE, new String[]{"next"});
                    pView.setVisible(Boolean.TRUE, new String[]{"tbmain", "save", "submit", "tripentry", "flexpanel_mytrip", "listcard_tripentry", "listcardviewap", "btn_addsection"});
                }

                // The form action is sent to the parent before the data is returned, and the
                // parent view is refreshed last.
                this.getView().sendFormAction(pView);
                this.getView().returnDataToParent(listSelectedRowCollection);
                pView.updateView();
            case "cancel":
                this.getView().close();
                break;
            case "cardentryflex_description":
                //当前点击的分录行
                int entryRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                // 已选分录行对应的单据no
                Set<String> billNoSet = new HashSet(entryEntity.size());
                for (int index : rowIndexs){
                    billNoSet.add(entryEntity.get(index).getString("billno"));
                }
                //  把选择的选中
                Set<Integer> indexSet = Arrays.stream(rowIndexs).boxed().collect(Collectors.toSet());

                // When the tapped row is not among the selected rows, its bill number is dropped,
                // so every row of that bill ends up deselected together.
                if (!indexSet.contains(entryRow)){
                    // 获取当前billno
                    String currRowBillNo = entryEntity.get(entryRow).getString("billno");
                    billNoSet.remove(currRowBillNo);
                }

                // Example: rows 0 and 1 belong to bill A and row 2 to bill B. With rows 1 and 2
                // selected and row 0 tapped, the set {A, B} loses A and only row 2 stays selected.
                // With rows 0 and 2 selected and row 0 tapped, rows 0, 1 and 2 all end up
                // selected.
                List<Integer> selectIndexList = new ArrayList<>(billNoSet.size());
                for (int i = 0; i < entryEntity.size(); i++) {
                    if (billNoSet.contains(entryEntity.get(i).getString("billno"))){
                        selectIndexList.add(i);
                    }
                }
                // The tapped row is passed along as the focus row.
                entryGrid.selectRows(selectIndexList.stream().mapToInt(Integer::intValue).toArray(), entryRow);

        }

    }

    /**
     * Re-runs search with the typed text; an empty text lists all eligible bills again.
     */
    public void click(MobileSearchTextChangeEvent event) {
        String searchText = event.getText();
        this.search(searchText);
    }

    /**
     * Returns an empty string when the company's reqbilltoreimbursecount parameter is above zero,
     * or when the selected bills have no unreimbursed orders. Otherwise it reports the first order
     * that fails checkAvailableOrder: its oabillnum, then two localized messages separated by a
     * newline.
     */
    private String getNotUsedOrderWarningStrByReq() {
        EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        // 选择的单据
        ListSelectedRowCollection selectBill = this.getSelectRow(rowIndexs, entryEntity);
        //参数配置-申请单可使用次数
        IDataModel pModel = getView().getParentView().getModel();
        // The company comes from the parent bill and is used both for the parameter lookup and for
        // the order query.
        Object company = pModel.getValue("company");
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company), "reqbilltoreimbursecount");
        if (reqbilltoreimbursecount > 0) {
            return "";
        }
        //校验逻辑
        List<Object> ids = selectBill.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        StringBuilder orderWarningStr = new StringBuilder();
        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();
        // Bill ids and numbers are added in the same pass, so the two lists passed to the order
        // query line up pair by pair.
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill","id,billno,company,tripentry.id", new QFilter[]{new QFilter("id", "in", ids)});
        reqBills.stream().forEach(v -> {
            reqBillIds.add(v.getLong("id"));
            reqBillNos.add(v.getString("billno"));
        });
        List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, ErCommonUtils.getPk(company));
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr.toString();
        }
        // Orders that pass checkAvailableOrder are skipped, and the loop stops at the first one
        // that fails, so at most one order is named.
        for (DynamicObject orderBill : notReimbursedOrderList) {
            if (TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                continue;
            }
            orderWarningStr.append(orderBill.getString("oabillnum"));
            orderWarningStr.append(ResManager.loadKDString("出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，状态更新会有延迟；",
                    "TripReqToTripReimburseBillListMobPlugin_0", "fi-er-formplugin"));
            orderWarningStr.append("\n");
            orderWarningStr.append(ResManager.loadKDString("系统正在为您自动更新订单信息，请等待3-5秒后尝试重新报销；若仍报销失败，请等待1-2天后重试。",
                    "TripReqToTripReimburseBillListMobPlugin_1", "fi-er-formplugin"));
            break;
        }
        return orderWarningStr.toString();
    }

    /**
     * Builds one ListSelectedRow per distinct billid among the selected grid rows, keeping the
     * order in which ids first appear; a null index array yields an empty collection. Each row
     * carries the bill number and the er_tripreqbill form id. Example: rows 0 and 1 of bill 101
     * plus row 2 of bill 102 give two rows, 101 then 102.
     */
    private ListSelectedRowCollection getSelectRow(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (rowIndexs == null) {
            return listSelectedRowCollection;
        } else {
            Set<Long> selectIds = new HashSet(3);
            for(int index : rowIndexs) {
                long billId = entryEntity.get(index).getLong("billid");
                if (!selectIds.contains(billId)) {
                    selectIds.add(billId);
                    ListSelectedRow listSelectedRow = new ListSelectedRow(Long.valueOf(billId), Boolean.TRUE);
                    listSelectedRow.setBillNo(entryEntity.get(index).getString("billno"));
                    listSelectedRow.setFormID("er_tripreqbill");
                    listSelectedRowCollection.add(listSelectedRow);
                }
            }

            return listSelectedRowCollection;
        }
    }

    /**
     * Rebuilds the grid from scratch. It loads the eligible bills newest first, optionally filters
     * them by text, clears entryentity, then writes one row per trip entry.
     */
    private void search(String searchText) {
        IDataModel model = this.getModel();
        IDataModel pModel = this.getView().getParentView().getModel();
        DynamicObject targetBill = pModel.getDataEntity(true);
        int index = 0;
        //过滤出可以选择的出差申请单
        QFilter qFilter = TripReqToTripReimburseSelectBillPlugin.tripReqSelectBillSetFilter(targetBill);
        DynamicObject[] selectBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,billno, applier,org,company,description,tripentry.from,tripentry.to,tripentry.tripexpenseitem,tripentry.startdate,tripentry.enddate,tripentry.tripcurrency,tripentry.triporiaccappamount,tripentry.travelers", new QFilter[]{qFilter}, "createtime desc");
        List<DynamicObject> searchList = new LinkedList();
        // The match is a case-sensitive substring test on bill number, description, applier name
        // or company name. Whenever a text is given, a bill with no applier or no company is left
        // out.
        if (StringUtils.isNotEmpty(searchText)) {
            for (DynamicObject bill : selectBills) {
                String description = bill.getString("description");
                String billNo = bill.getString("billno");
                if (bill.getDynamicObject("applier") != null && bill.getDynamicObject("company") != null) {
                    String applierName = bill.getDynamicObject("applier").getString("name");
                    String companyName = bill.getDynamicObject("company").getString("name");
                    if (billNo.indexOf(searchText) != -1 || description.indexOf(searchText) != -1 || applierName.indexOf(searchText) != -1 || companyName.indexOf(searchText) != -1) {
                        searchList.add(bill);
                    }
                }
            }
            selectBills = searchList.toArray(new DynamicObject[searchList.size()]);
        }
        // Existing rows are removed before refilling, so each search replaces the grid rather than
        // appending to it.
        model.deleteEntryData("entryentity");

        // 获取所有行程中的出差人id
        Set<Long> idSet = Arrays.stream(selectBills).flatMap(b -> b.getDynamicObjectCollection("tripentry").stream()
                .flatMap(t -> t.getDynamicObjectCollection("travelers").stream().map(v -> v.getLong("fbasedataid_id")))).collect(Collectors.toSet());
        Map<Object, DynamicObject> travelersDyArr = BusinessDataServiceHelper.loadFromCache("bos_user", "name", new QFilter[]{new QFilter("id", "in", idSet)});
        Collection<DynamicObject> values = travelersDyArr.values();
        Map<Long, String> userNameMap = new HashMap<>(travelersDyArr.size());
        for (DynamicObject user : values){
            userNameMap.put(user.getLong("id"), user.getString("name"));
        }

        for(DynamicObject bill : selectBills) {
            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
            Object billno = bill.get("billno");
            Object billid = bill.get("id");
            Object description = bill.get("description");
            // A bill is skipped, adding no rows, when it has no trip entries or when any entry
            // lacks a from or to value, because each row reads the names of both.
            if (tripEntry.size() < 1) {
                logger.info("---------关联出差申请单过滤：{}", billno);
                continue;
            }else if (tripEntry.size() == 0) {
                continue;
            } else if(tripEntry.stream().anyMatch(row1 -> row1.get("from") == null || row1.get("to") == null)){
                continue;
            }
            // Rows are created in one batch per bill. index keeps counting across bills, so a
            // bill's first entry lands on the row after the previous bill's last one.
            model.batchCreateNewEntryRow("entryentity", tripEntry.size());

            for (DynamicObject row : tripEntry) {
                model.setValue("billid", billid, index);
                model.setValue("billno", billno, index);
                model.setValue("description", description, index);
                model.setValue("from", ((DynamicObject)row.get("from")).getString("name"), index);
                model.setValue("to", ((DynamicObject)row.get("to")).getString("name"), index);
                model.setValue("startdate", row.get("startdate"), index);
                model.setValue("enddate", row.get("enddate"), index);
                model.setValue("triporiamount", row.get("triporiaccappamount"), index);
                model.setValue("tripcurrency", row.get("tripcurrency"), index);
                DynamicObjectCollection travelers = ((DynamicObjectCollection)row.get("travelers"));
                if (travelers != null){
                    // Traveler ids are deduplicated, so the names come out in set iteration order
                    // rather than entry order.
                    Set<Long> travelersIdSet = travelers.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    // 拼接出差人名称，长度达到200后不再追加
                    StringBuilder names = new StringBuilder();
                    Iterator<Long> iterator = travelersIdSet.stream().iterator();
                    // The length is checked before each append, so the text can pass 200 with the
                    // last name added. The trailing comma is then removed; for example, Ann and
                    // Bob give "Ann,Bob".
                    while (iterator.hasNext() && names.length() < 200){
                        Long id = iterator.next();
                        names.append(userNameMap.get(id));
                        names.append(",");
                    }

                    if (names.length() > 0){
                        model.setValue("travelers",names.deleteCharAt(names.length() - 1).toString(), index);
                    }
                }
                DynamicObject expenseItem = (DynamicObject)row.get("tripexpenseitem");
                String expenseItemName = expenseItem == null ? null : expenseItem.getString("name");
                // index advances only on this last setValue, so every earlier setValue for the
                // entry writes to the same row.
                model.setValue("tripexpenseitem", expenseItemName, index++);
            }
        }
        // Only the grid is refreshed, and only after all rows are written.
        this.getView().updateView("entryentity");
    }
}
