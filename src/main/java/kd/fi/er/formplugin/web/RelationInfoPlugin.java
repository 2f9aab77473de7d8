/*
 * Lists the bills linked to the current bill through the bill-tracking service in a card entry,
 * first upstream and then downstream, and opens a linked bill in a new main tab when its bill
 * number hyperlink is clicked. Selecting the relation tab loads at most 10 rows, and clicking the
 * fold control reloads the entry with at most 400. createRelationEntity clears the entry, takes
 * ordered row maps from getOtherInfo and writes them in one batch between beginInit and endInit.
 * The fold control stays visible only when the row limit was reached. afterBindData hides the
 * relation tab while the bill id is 0.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.data.idi.formplugin.SmartPanelPlugin;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * Shows the upstream and downstream bills related to the current bill.
 */
public class RelationInfoPlugin extends SmartPanelPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {
    public static final String TABAP = "tabap";
    public static final String RELATION_ENTRY = "relationentry";
    /**
     * Key of the control that reloads the entry with the larger limit; createRelationEntity shows
     * it only when the last load filled its limit, hinting that more rows may exist.
     */
    public static final String FLOD = "flod";
    public static final String RELATIONTAB = "relationtab";
    public static final String RELATION_USER = "relationuser";
    public static final String RELATION_BILL_NAME = "relationbillname";
    public static final String RELATION_NAME = "relationname";
    public static final String RELATION_BILLNO = "relationbillno";
    public static final String BILL_TAG = "billtag";
    public static final String BILL_ID = "billid";

    private static final Log logger = LogFactory.getLog(RelationInfoPlugin.class);

    /**
     * Base row count; createRelationEntity multiplies it by 1 for a tab load and by 40 for a fold
     * click, so the entry holds at most 10 or 400 rows.
     */
    private static final int pageSize = 10;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The tab container key depends on the bill type: contract bills use "tabap", and project
        // apply, daily loan and daily apply bills use "tabap_approvede". Other types register no
        // tab listener, so tabSelected never fires for them.
        if (ErEntityTypeUtils.isContractBill(this.getView().getEntityId())) {
            Tab tab = this.getView().getControl(TABAP);
            tab.addTabSelectListener(this);
        } else if (ErEntityTypeUtils.isApplyProjectBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isDailyLoanBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isDailyApplyBill(this.getView().getEntityId())) {
            Tab tab = this.getView().getControl("tabap_approvede");
            tab.addTabSelectListener(this);
        }

        TextEdit textEdit = this.getView().getControl(RELATION_BILLNO);
        textEdit.addClickListener(this);

        CardEntry cardEntry = this.getView().getControl(RELATION_ENTRY);
        cardEntry.addRowClickListener(this);
        cardEntry.addHyperClickListener(this);
        // The fold control is registered here, and click turns its click into a full reload.
        this.addClickListeners(FLOD);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String key = event.getTabKey();
        // Only the relation tab key triggers a load; selecting other tabs does nothing.
        switch (key) {
            case RELATIONTAB:
                createRelationEntity("DEFAULT");
                break;

        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the fold key is handled; super.click has already run for every key.
        switch (key) {
            case FLOD:
                createRelationEntity("ALLINFO");
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // the relation tab is only shown for saved bills
        long billId = getModel().getDataEntity().getLong("id");
        // An id of 0 means the bill has not been saved, so there are no tracked links to show.
        if (billId == 0) {
            this.getView().setVisible(Boolean.FALSE, RELATIONTAB);
        } else {
            this.getView().setVisible(Boolean.TRUE, RELATIONTAB);
        }

    }

    /**
     * Rebuilds the relation entry; "ALLINFO" raises the limit from 10 to 400 rows, and any other
     * value keeps 10. Because the entry is cleared first, an empty result leaves the entry empty
     * and hides the fold control.
     */
    public void createRelationEntity(String showType) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) this.getModel();
        int pageIndex = 1;
        // The dirty flag is read before the entry is touched, because deleting and filling rows
        // changes it and the original value is needed at the end.
        boolean isChanged = 	formModel.getDataChanged();
        if (showType.equals("ALLINFO")) {
            pageIndex = 40;
        }
        int showSize = pageSize * pageIndex;
        // rebuild the entry from scratch
        formModel.deleteEntryData(RELATION_ENTRY);
        List<Map<String, Object>> list = getOtherInfo(showSize);
        if (list.size() > 0) {
            formModel.beginInit();
            // The field order here must match the insertion order of each LinkedHashMap built in
            // getOtherInfo, because rows are added positionally from values().
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(RELATION_USER, new Object[0]);
            vs.addField(RELATION_BILL_NAME, new Object[0]);
            vs.addField(RELATION_NAME, new Object[0]);
            vs.addField(RELATION_BILLNO, new Object[0]);
            vs.addField(BILL_TAG, new Object[0]);
            vs.addField(BILL_ID, new Object[0]);
            for (int i = 0; i < list.size(); i++) {
                // Each map yields six values in the order user, bill name, label, bill number,
                // entity key, bill id, which line up with the six fields above.
                vs.addRow(list.get(i).values().toArray());
            }
            formModel.batchCreateNewEntryRow(RELATION_ENTRY, vs);
            formModel.endInit();
            this.getView().updateView(RELATION_ENTRY);
        }
        // With a limit of 10, a load returning 10 rows shows the fold control and one returning 7
        // hides it; getOtherInfo never returns more than the limit, so equality is the only case
        // that shows it.
        boolean isFlod = showSize > list.size() ? Boolean.FALSE : Boolean.TRUE;
        this.getView().setVisible(isFlod, FLOD);

        // filling the entry must not mark an unchanged bill as modified
        if (!isChanged) {
        	formModel.setDataChanged(isChanged);
        }
    }

    /**
     * Walks upstream links and then downstream links, and returns one row map per openable bill
     * until the count reaches the given limit. The parameter hides the pageSize field. An empty
     * entity name or an id of 0 gives an empty list without calling the tracking service.
     */
    private List<Map<String, Object>> getOtherInfo(int pageSize) {
        // One counter is shared by both loops, so the limit covers upstream and downstream rows
        // together.
        int currentShowSize = 1;
        IDataModel model = this.getModel();
        long billId = (Long) model.getValue("id");
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = null;
        String dataEntityType = model.getDataEntityType().getName();

        logger.info(String.format("find source and target bill, dataEntityType[%s], billId[%s]", dataEntityType, billId));
        if (StringUtils.isNull(dataEntityType) || billId == 0 ) {
            return list;
        }

        // upstream bills
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(dataEntityType, new Long[] { billId });
        logger.info(String.format("find source bill, dataEntityType[%s], billId[%s], result[%s]", dataEntityType, billId, sourceBills));

        // Keys are entity numbers of the linked bill types, and values are the ids of the linked
        // bills of that type.
        for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
            String mapKey = entry.getKey();
            // The entity metadata gives both the name used to load the bill and the display name
            // shown in the row.
            MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
            HashSet<Long> mapValue = entry.getValue();
            for (Long billno : mapValue) {
                DynamicObject bill = this.getBillInfo(type.getName(), billno);
                if (!canOpenBill(bill)) {
                    continue;
                } else {
                    // A fresh LinkedHashMap per row keeps the field insertion order that
                    // createRelationEntity depends on.
                    map = new LinkedHashMap<>();
                    DynamicObject creator = bill.getDynamicObject("creator");
                    long creatorId = 0L;
                    if (creator != null) {
                        creatorId = creator.getLong("id");
                    }
                    map.put(RELATION_USER, creatorId);
                    // The bill type's display name with a trailing separator character appended.
                    map.put(RELATION_BILL_NAME, String.format("%1$s\uff1a", type.getDisplayName().toString()));
                    // Localized label loaded under resource key RelationInfoPlugin_0 in the
                    // fi-arapcommon project.
                    map.put(RELATION_NAME, ResManager.loadKDString("\u4e0a\u6e38\u5355\u636e", "RelationInfoPlugin_0", "fi-arapcommon"));
                    String numPrpo = "";
                    // The bill number field is "billno" when the entity has one; otherwise
                    // "number" is used.
                    DataEntityPropertyCollection proColls = bill.getDataEntityType().getProperties();
                    if (null != proColls.get("billno")) {
                        numPrpo = "billno";
                    } else if (null != proColls.get("number")) {
                        numPrpo = "number";
                    } else {
                        // A type with neither property ends the whole search and returns the rows
                        // collected so far, so no further upstream or downstream rows are added.
                        return list;
                    }
                    map.put(RELATION_BILLNO, bill.get(numPrpo));
                    map.put(BILL_TAG, mapKey);
                    map.put(BILL_ID, billno);
                    list.add(map);
                    // The row just added reaches the limit, so the method returns at once.
                    if (currentShowSize == pageSize) {
                        return list;
                    }
                    currentShowSize++;
                }
            }
        }
        // downstream bills
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataEntityType, new Long[] { billId });
        logger.info(String.format("find target bill, dataEntityType[%s], billId[%s], result[%s]", dataEntityType, billId, targetBills));
        // The counter continues from the upstream loop. For example, with a limit of 10 and 7
        // upstream rows, at most 3 downstream rows are added.
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String mapKey = entry.getKey();
            MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
            HashSet<Long> mapValue = entry.getValue();
            for (Long billno : mapValue) {

                DynamicObject bill = this.getBillInfo(type.getName(), billno);
                if (!canOpenBill(bill)) {
                    continue;
                } else {
                    map = new LinkedHashMap<>();
                    DynamicObject creator = bill.getDynamicObject("creator");
                    long creatorId = 0L;
                    if (creator != null) {
                        creatorId = creator.getLong("id");
                    }
                    map.put(RELATION_USER, creatorId);
                    map.put(RELATION_BILL_NAME, String.format("%1$s\uff1a", type.getDisplayName().toString()));
                    // Localized label loaded under resource key RelationInfoPlugin_1.
                    map.put(RELATION_NAME, ResManager.loadKDString("\u4e0b\u6e38\u5355\u636e", "RelationInfoPlugin_1", "fi-arapcommon"));
                    // Unlike the upstream loop, the number is read from "billno" with no fallback
                    // to "number".
                    map.put(RELATION_BILLNO, bill.get("billno"));
                    map.put(BILL_TAG, mapKey);
                    map.put(BILL_ID, billno);
                    list.add(map);
                    if (currentShowSize == pageSize) {
                        return list;
                    }
                    currentShowSize++;
                }
            }
        }

        return list;
    }

    // whether the related bill may be listed and opened from here
    private boolean canOpenBill(DynamicObject bill) {
        IDataEntityType billType = bill.getDataEntityType();
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean isFullApp = CommonServiceHelper.isFullApp(appId);
        // These five types are excluded only when the current app counts as a full app according
        // to CommonServiceHelper.isFullApp.
        List<String> billTypeList = Lists.newArrayList("cas_paybill", "cas_agentpaybill", "fa_engineeringbill", "ap_finapbill", "ap_payapply");
        // Any type whose name ends with "er_loanbill_ds", and the bank journal type, are always
        // excluded, whatever app is open.
        if (billType.getName().endsWith("er_loanbill_ds") || "cas_bankjournal".equals(billType.getName())) {
            return false;
        }
        if (isFullApp && billTypeList.contains(billType.getName())) {
            return false;
        }
        return true;
    }

    private DynamicObject getBillInfo(String dataEntityType, long billId) {
        // Loads the full bill by primary key so that its creator and number fields can be read.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), dataEntityType);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
        // Only a click on the bill number cell opens a bill; clicks on other hyperlink fields are
        // ignored.
        if (RELATION_BILLNO.equals(key)) {
            this.dealRelation(event);
        }
    }

    public void dealRelation(HyperLinkClickEvent evt) {
        Control con = (Control) evt.getSource();
        // Reacts only when the event comes from the relation entry, and only for a row index of 0
        // or more.
        if (RELATION_ENTRY.equals(con.getKey())) {
            int rowIndex = evt.getRowIndex();
            if (rowIndex > -1) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RELATION_ENTRY, rowIndex);
                String[] billKeys = new String[2];
                if (entryRowEntity != null) {
                    // The bill keys are filled only for the bill number field; otherwise they stay
                    // null and showBillForm ends at its blank check.
                    if (RELATION_BILLNO.equals(evt.getFieldName())) {
                        billKeys[0] = entryRowEntity.getString(BILL_TAG);
                        billKeys[1] = entryRowEntity.getString(BILL_ID);
                    }
                    // BILL_TAG holds the entity number stored by getOtherInfo and is used as the
                    // form id. BILL_ID holds the linked bill's primary key.
                    this.showBillForm(billKeys[0], billKeys[1]);
                }
            }
        }
    }

    private void showBillForm(String billtag, String billid) {
        // A blank id means there is nothing to open.
        if (StringUtils.isBlank(billid)) {
            return;
        }
        BillShowParameter formshowParameter = new BillShowParameter();
        // The linked bill opens in edit status in a new main tab.
        formshowParameter.setBillStatus(BillOperationStatus.EDIT);
        formshowParameter.setStatus(OperationStatus.EDIT);
        formshowParameter.setFormId(billtag);
        formshowParameter.setPkId(billid);
        formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formshowParameter);
    }


}
