/*
 * Mobile view of a department's loans, split into three grids by due status (keys dead, coming and
 * notday) and filled from JSON that ReportDataProcessCenter reads from a parent report view under
 * "loan.loanmap". The view runs in one of two modes. When embedded (showall absent), each grid
 * shows at most preSize rows with the earliest due dates, and a row click or expandall opens a
 * floating copy with showall true. That copy gets this page's id and finds the same data view
 * through that page's parent. The alert button asks for confirmation, then groups the current
 * tab's loans by applier and sends each applier one message with a count and a summed balance.
 */
package kd.fi.er.formplugin.report.mb.board.dept.loan;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

import org.apache.commons.lang3.StringUtils;

public class DeptLoanShowDetailGroupPlugin extends AbstractMobFormPlugin implements TabSelectListener,
        RowClickEventListener {
    private static final Log log = LogFactory.getLog(DeptLoanShowDetailGroupPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The null check lets the plugin work on a layout that has no tabap control.
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        addItemClickListeners("mtoolbarap");
        addClickListeners("expandall","returnmainpage", "alertrepaybtn");
        // A row click in any of the three grids opens the full view when this page is embedded.
        addRowClickListeners("entryentity", "entryentity1", "entryentity2");
    }

    /**
     * Grids missing from the form are skipped rather than failing.
     */
    private void addRowClickListeners(String... entries) {
        for (String entryName : entries) {
            EntryGrid entryGrid = this.getControl(entryName);
            if (entryGrid != null) {
                entryGrid.addRowClickListener(this);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every click source is a Button; the only keys registered for clicks are
        // the three buttons above.
        Button item = (Button) evt.getSource();

        if ("expandall".equals(item.getKey())) {
            expandAll();
        } else if ("returnmainpage".equals(item.getKey())) {
            releasePage();
        } else if ("alertrepaybtn".equals(item.getKey())) {
            confirm();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // In the full view, row clicks do nothing.
        boolean isShowAll = this.isShowAll();
        if (!isShowAll) {
            expandAll();
        }
    }

    /**
     * The floating form gets this page's id so its getDataView can reach the same parent view, and
     * it gets the current tab so it opens on the same grid.
     */
    private void expandAll() {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_m_loangrouplist");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("showall", true);
        Tab tab = this.getControl("tabap");
        showParameter.setCustomParam("activeTab", tab.getCurrentTab());
        this.getView().showForm(showParameter);
    }

    private void confirm() {
        // The callback id "send" is the one confirmCallBack matches before sending.
        this.getView().showConfirm(
                ResManager.loadKDString("是否向借款人发起消息提醒？", "DeptLoanShowDetailGroupPlugin_5", "fi-er-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("send", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if ("send".equals(messageBoxClosedEvent.getCallBackId())) {
            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            sendMessage(currentTab);
        }
    }

    /**
     * deaddaytab maps to "dead" and comingdaytab maps to "coming". On any other tab, dataKey stays
     * null; tabSelected hides the alert button on notdaytab.
     */
    private void sendMessage(String currentTab) {
        String dataKey = null;
        if ("deaddaytab".equals(currentTab)) {
            dataKey = "dead";
        } else if ("comingdaytab".equals(currentTab)) {
            dataKey = "coming";
        }
        IFormView dataView = getDataView();
        // The serialized data is read again instead of the grid rows, so all of the tab's loans
        // count even when the embedded grid shows only the first preSize rows.
        String data = this.getData(dataView);

        Map<String, List<Map<String, Object>>> groupMap = null;

        groupMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(data, Map.class);
        if (groupMap == null || groupMap.isEmpty()) {
            return;
        }

        List<Map<String, Object>> list = groupMap.get(dataKey);
        if (list == null || list.isEmpty()) {
            return;
        }


        // Loans are grouped by applier id, parsed from the value's string form, and loans with no
        // applier fall under 0. For example, three loans of applier 101 and one of applier 202
        // form two groups, so two messages are sent.
        Map<Long, List<Map<String, Object>>> groupByApplier = list.stream()
                .collect(Collectors.groupingBy(v -> Long.valueOf((v.get(FieldDO.applierField.getAlias()) == null ? "0"
                        : v.get(FieldDO.applierField.getAlias()).toString()))));

        Iterator<Map.Entry<Long, List<Map<String, Object>>>> iterator = groupByApplier.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Map<String, Object>>> group = iterator.next();
            Long applierId = group.getKey();
            List<Map<String, Object>> value = group.getValue();
            // The balances in a group are summed after parsing each value's string form, so string
            // and numeric JSON values both work; for example, 100.50 and 200 give 300.50.
            BigDecimal totalBalanceAmt = value.stream()
                    .map(v -> new BigDecimal(v.get(FieldDO.balanceAmtField.getAlias()).toString()))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            sendTips(dataKey, applierId, value.size(), totalBalanceAmt);
        }
    }


    private void sendTips(String dataKey, Long applierId, int size, BigDecimal totalBalanceAmt) {
        MessageInfo createMessageInfo = createMessageInfo(dataKey, size,
                totalBalanceAmt.toPlainString(), applierId);
        final long msgId = MessageCenterServiceHelper.sendMessage(createMessageInfo);
        // A zero message id counts as failure. The exception ends the loop in sendMessage, so
        // appliers not yet reached get no message.
        if (msgId == 0) {
            throw new KDBizException("send message error");
        }
    }

    /**
     * expireSlot chooses the template: "dead" gives the overdue text, and "coming" or
     * "comingdaytab" gives the due-soon text. Any other value leaves the content empty, so the
     * formatted content is empty too. The count fills %1$s and the plain amount text fills %2$s
     * (for example 3 and "300.50"), and the message goes to the single given user.
     */
    public static MessageInfo createMessageInfo(String expireSlot, int count, String totalAmountText,
            Long userId) {
        MessageInfo messageInfo = new MessageInfo();
        // 消息标签
        messageInfo.setTag(ResManager.loadKDString("费用分析", "DeptLoanShowDetailGroupPlugin_1", "fi-er-formplugin", new Object[0]));
        // 消息标题
        messageInfo.setTitle(ResManager.loadKDString("按时还款或核销提醒", "DeptLoanShowDetailGroupPlugin_2", "fi-er-formplugin", new Object[0]));
        // 消息内容
        String content = "";
        if ("dead".equals(expireSlot)) {
            content = ResManager.loadKDString("%1$s笔总额为%2$s的借款已到期，请尽快还款或核销。", "DeptLoanShowDetailGroupPlugin_3", "fi-er-formplugin", new Object[0]);
        } else if ("coming".equals(expireSlot) || "comingdaytab".equals(expireSlot)) {
            content = ResManager.loadKDString("%1$s笔总额为%2$s的借款即将到期，请尽快还款或核销。", "DeptLoanShowDetailGroupPlugin_4", "fi-er-formplugin", new Object[0]);
        }
        messageInfo.setContent(String.format(content, count, totalAmountText));
        // 消息接收人
        messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
        messageInfo.setType("message");
        messageInfo.setMobContentUrl("");
        messageInfo.setNotifyType("");

        return messageInfo;
    }

    /**
     * Both modes reach the same view. The full view looks up the embedded page by its pageId and
     * takes that page's parent, while the embedded page takes its own parent.
     */
    private IFormView getDataView() {
        IFormView pview = null;
        boolean isShowAll = this.isShowAll();
        if (isShowAll) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object pageId = formShowParameter.getCustomParam("pageId");
            pview = this.getView().getView(pageId.toString()).getParentView();
        } else {
            pview = this.getView().getParentView();
        }
        return pview;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // The full view hides expandall because it already shows every row, and the embedded view
        // hides the toolbar.
        boolean isShowAll = this.isShowAll();
        if (isShowAll) {
            this.getView().setVisible(false, new String[]{"expandall"});
        } else {
            this.getView().setVisible(false, new String[]{"mtoolbarap"});
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        IFormView dataView = getDataView();

        //设置币别
        this.settingCurrency(dataView);

        //填充数据
        this.paintList(dataView);
        //选中哪个tab
        String activeTab = (String) formShowParameter.getCustomParam("activeTab");
        // The embedded page gets no activeTab, so it opens on the overdue tab.
        if (activeTab == null) {
            activeTab = "deaddaytab";
        }
        // An empty or blank activeTab passed in leaves the tab selection unchanged.
        if (StringUtils.isNotBlank(activeTab)) {
            Tab tab = this.getControl("tabap");
            tab.activeTab(activeTab);
        }
    }

    private boolean isShowAll() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only a value equal to Boolean.TRUE counts, so an absent parameter means embedded mode.
        return Boolean.TRUE.equals(formShowParameter.getCustomParam("showall"));
    }

    private void settingCurrency(IFormView pview) {
        if (pview != null) {
            this.getModel().setValue("currency", pview.getModel().getValue("currency"));
        }
    }

    /**
     * Each constant's name matches an entry entity key, used by batchCreateNewEntryRow through
     * name(). type is the JSON group key, and the other fields are that grid's field keys.
     */
    private enum EntryField {

        entryentity("dead", "billno", "duedate", "currexpenseamount", "applier", "avatar"),
        entryentity1("coming", "billno1", "duedate1", "currexpenseamount1", "applier1", "avatar1"),
        entryentity2("notday", "billno2", "duedate2", "currexpenseamount2", "applier2", "avatar2"),;

        String billno;
        String duedate;
        String currexpenseamount;
        String applier;
        String avatar;
        String type;

        EntryField(String type,
                String billno, String duedate, String currexpenseamount,
                String applier, String avatar

        ) {
            this.type = type;
            this.billno = billno;
            this.duedate = duedate;
            this.currexpenseamount = currexpenseamount;
            this.applier = applier;
            this.avatar = avatar;
        }


    }

    private void paintList(IFormView mainPageView) {
        Map<String, List<Map<String, Object>>> groupMap = null;
        // With no data view, groupMap stays null and initEntryEntity adds no rows, so the grids
        // stay empty.
        if (mainPageView != null) {
            String data = this.getData(mainPageView);
            if (data == null) {
                getView().showErrorNotification("no data");
                return;
            }
            groupMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(data, Map.class);
        }
        // The rows are set between beginInit and endInit, and then the tab container is refreshed
        // once.
        this.getModel().beginInit();

        initEntryEntity(EntryField.entryentity, groupMap);
        initEntryEntity(EntryField.entryentity1, groupMap);
        initEntryEntity(EntryField.entryentity2, groupMap);

        this.getModel().endInit();
        this.getView().updateView("tabap");
    }

    /**
     * The number of rows each grid shows in embedded mode.
     */
    private static int preSize = 10;

    private void initEntryEntity(EntryField entryField, Map<String, List<Map<String, Object>>> groupMap) {
        if (groupMap != null && !groupMap.isEmpty()) {

            List<Map<String, Object>> list = groupMap.get(entryField.type);
            if (list == null || list.isEmpty()) {
                return;
            }
            // The list is sorted by ascending repay date, with entries that have no date first.
            // Dates are parsed as yyyy-MM-dd, and text that does not parse raises a
            // KDBizException.
            list.sort((o1, o2) -> {
                String date1 = (String) o1.get(FieldDO.repayDateField.getAlias());
                String date2 = (String) o2.get(FieldDO.repayDateField.getAlias());
                if (date1 == null) {
                    if (date2 == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                if (date2 == null) {
                    return 1;
                }
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    long diff = sdf.parse(date1).getTime() - sdf.parse(date2).getTime();
                    if (diff > 0) {
                        return 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                } catch (ParseException e) {
                    throw new KDBizException(e, new ErrorCode("parseException", e.getMessage()));
                }


            });
            boolean isShowAll = this.isShowAll();
            if (!isShowAll) {
                // The first preSize rows are kept after sorting, so 25 loans show rows 0 through
                // 9, the earliest due dates.
                list = list.subList(0, list.size() > preSize ? preSize : list.size());
            }

            // This returns the indexes of the new rows, which are consumed in list order through
            // i.
            int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow(entryField.name(), list.size());

            int i = 0;
            for (Map<String, Object> map : list) {

                this.getModel().setValue(entryField.billno, map.get(FieldDO.billnoField.getAlias()),
                        batchCreateNewEntryRow[i]);
                this.getModel().setValue(entryField.duedate, map.get(FieldDO.repayDateField.getAlias()),
                        batchCreateNewEntryRow[i]);
                this.getModel().setValue(entryField.currexpenseamount,
                        map.get(FieldDO.entry_balanceAmtField.getAlias()), batchCreateNewEntryRow[i]);
                this.getModel().setValue(entryField.applier, map.get(FieldDO.applierField.getAlias()),
                        batchCreateNewEntryRow[i]);
                // The avatar is read by the literal key "avatar", not through a FieldDO alias.
                this.getModel().setValue(entryField.avatar, map.get("avatar"), batchCreateNewEntryRow[i]);

                i++;
            }
        }
    }

    private String getData(IFormView mainPageView) {
        return ReportDataProcessCenter.getData("loan.loanmap", mainPageView);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // The alert button is shown only on the overdue and due-soon tabs, matching the two keys
        // that sendMessage sets.
        if ("notdaytab".equals(event.getTabKey())) {
            this.getView().setVisible(false, new String[]{"alertrepaybtn"});
        } else {
            this.getView().setVisible(true, new String[]{"alertrepaybtn"});
        }


    }

    private void releasePage() {
        // Returning to the main page only closes this view.
        getView().close();
    }
}
