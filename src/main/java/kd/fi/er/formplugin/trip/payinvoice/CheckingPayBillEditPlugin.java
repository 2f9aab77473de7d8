/*
 * Drives the edit form of a trip checking-pay bill: it matches expense entry rows against invoice
 * rows, fills the payer bank account fields, shows the tabs and totals for each business type, and
 * opens the form that draws up the checking bill. Matching is started by the "invoicedetailmatch"
 * toolbar item and after row deletions, always as the ticket-number pass followed by the
 * field-by-field pass, which only looks at rows the first pass left unmatched. Payer account data
 * comes either from a picked bank row (button click, list form, close callback) or from the
 * payer's default account when the payer changes. When a newly added bill in status "A" that was
 * not produced by a push is bound, the plugin clicks the "drawchecking" toolbar item itself, and
 * beforeDoOperation turns that operation into opening the confirm form.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements TabSelectListener so that tabSelected can refilter the trip entry grid by operation
 * type when the user switches tabs.
 */
public class CheckingPayBillEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

    /**
     * Control keys that afterBindData shows or hides together, one list per business type; each
     * list is toggled by whether any entry row carries that type's operation code. The plane and
     * train lists also hold the "r" prefixed labels and totals.
     */
    private static List<String> PLANEAMOUNTLAB   = Lists.newArrayList("tabplane", "labplane", "planetotalamount",
            "labplane1", "labrplane", "rplanetotalamount", "labrplane1");
    private static List<String> TRAINAMOUNTLAB   = Lists.newArrayList("tabtrain", "labtrain", "traintotalamount",
            "labtrain1", "labrtrain", "rtraintotalamount", "labrtrain1");
    private static List<String> HOTELAMOUNTLAB   = Lists.newArrayList("tabhotel", "labhotel", "hoteltotalamount",
            "labhotel1");
    private static List<String> VEHICLEAMOUNTLAB = Lists.newArrayList("tabvehicle", "labvehicle", "vehicletotalamount",
            "labvehicle1");
    private static List<String> MEALAMOUNTLAB    = Lists.newArrayList("tabmeal", "labmeal", "mealtotalamount",
            "labmeal1");
    /**
     * The service list has no tab key and is shown whenever the entry collection has any row at
     * all, whatever the operation types.
     */
    private static List<String> SERVICEMOUNTLAB  = Lists.newArrayList("labservice", "servicetotalamount");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payerAccount = this.getControl("payeraccount");
        if (null != payerAccount) {
            payerAccount.addButtonClickListener(this);
        }
        this.addItemClickListeners("advcontoolbarap");
        Tab tab = this.getView().getControl("tabtrip");
        if (null != tab) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Order matters: the ticket-number pass resets every match flag and sets the exact
        // matches, and the trip-info pass then considers only rows that are still unflagged.
        if ("invoicedetailmatch".equals(itemKey)) {
            ticketNumMatch();
            tripInfoMatch();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        String keyName = key.getKey();
        // Only the payer account button is handled; it starts the bank-account picker, whose
        // result comes back in closedCallBack.
        switch (keyName) {
            case "payeraccount":
                selectAccountByPayer();
                break;
            default:
                break;
        }
    }

    /**
     * Flags entry and invoice rows whose numbers pair up. Only entry rows that are travel-bill
     * "TICKET" items with a ticket number take part, grouped by ticket number; invoice rows with
     * an invoice number are grouped by that number. A pair matches when the invoice number ends
     * with the ticket number, e.g. invoice "00781234567" and ticket "1234567". Every row in both
     * groups is then flagged, so rows sharing a duplicate number are all marked together.
     */
    private void ticketNumMatch() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
        Map<String, List<DynamicObject>> entryMap = entryentity.stream()
                .filter(e -> StringUtils.isNotEmpty(e.getString("ticketnum")) && e.getBoolean("travelbill")
                        && "TICKET".equals(e.getString("serviceitem")))
                .collect(Collectors.groupingBy(e -> e.getString("ticketnum")));
        Map<String, List<DynamicObject>> invoiceMap = invoiceentry.stream()
                .filter(e -> StringUtils.isNotEmpty(e.getString("invoiceno")))
                .collect(Collectors.groupingBy(e -> e.getString("invoiceno")));
        // The loops walk copies of the key sets, so the grouped maps themselves are only read.
        Set<String> entrySet = new HashSet<>(entryMap.keySet());
        Set<String> invoiceSet = new HashSet<>(invoiceMap.keySet());
        entryentity.forEach(e -> e.set("match", false));
        invoiceentry.forEach(e -> e.set("invoicematch", false));
        for (String invoiceNo : invoiceSet) {
            for (String ticketNum : entrySet) {
                if (invoiceNo.contains(ticketNum) && invoiceNo.endsWith(ticketNum)) {
                    // Flags are reset before matching, so rows whose counterpart was deleted are
                    // no longer marked as matched.
                    entryMap.get(ticketNum).forEach(e -> e.set("match", true));
                    invoiceMap.get(invoiceNo).forEach(e -> e.set("invoicematch", true));
                }
            }

        }

        // The flags are set on the data entity directly, so both grids are refreshed explicitly to
        // show them.
        this.getView().updateView("entryentity");
        this.getView().updateView("invoiceentry");
    }

    /**
     * Second pass: pairs the remaining entry rows with operation type "4" one-to-one with the
     * remaining invoices. An entry row is skipped when its from city, to city, departure date,
     * vendor name or user is blank; otherwise it takes the first unmatched invoice whose from
     * city, to city, date, passenger name and flight/train number all equal its own. Dates on both
     * sides are compared as the strings TripCommonUtil.DateToShortStr produces.
     */
    private void tripInfoMatch() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
        List<DynamicObject> entryList = entryentity.stream()
                .filter(e -> !e.getBoolean("match") && e.getBoolean("travelbill")
                        && "TICKET".equals(e.getString("serviceitem"))
                        && "4".equals(e.getString("entry_operationtype")))
                .collect(Collectors.toList());
        List<DynamicObject> invoiceList = invoiceentry.stream().filter(e -> !e.getBoolean("invoicematch"))
                .collect(Collectors.toList());
        for (DynamicObject entry : entryList) {
            String fromcity = entry.getString("fromcity");
            String tocity = entry.getString("tocity");
            String departtime = TripCommonUtil.DateToShortStr(entry.getDate("departtime"));
            String vendorname = entry.getString("vendorname");
            DynamicObject user = entry.getDynamicObject("user");
            if (StringUtils.isBlank(fromcity) || StringUtils.isBlank(tocity) || StringUtils.isBlank(departtime)
                    || StringUtils.isBlank(vendorname) || user == null) {
                continue;
            }
            // The invoice passenger name is compared with the zh_CN value of the user's localized
            // name only, not with its other locales.
            String name = user.getLocaleString("name").getLocaleValue_zh_CN();
            Iterator<DynamicObject> iterator = invoiceList.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (fromcity.equals(next.getString("invoicefromcity"))
                        && tocity.equals(next.getString("invoicetocity"))
                        && departtime.equals(TripCommonUtil.DateToShortStr(next.getDate("invoicedate")))
                        && name.equals(next.getString("passengername"))
                        && vendorname.equals(next.getString("flighttrainnums"))) {
                    entry.set("match", true);
                    next.set("invoicematch", true);
                    // Removing the paired invoice keeps a later entry row from claiming it, and
                    // break stops at the first hit, so each entry and each invoice pairs at most
                    // once in this pass.
                    iterator.remove();
                    break;

                }
            }
        }
        this.getView().updateView("entryentity");
        this.getView().updateView("invoiceentry");

    }

    private void setMapValueMatch(Map<String, List<DynamicObject>> entryMap, Set<String> entrySet,
            String matchField) {
        for (Map.Entry<String, List<DynamicObject>> entry : entryMap.entrySet()) {
            if (entrySet.contains(entry.getKey())) {
                entry.getValue().stream().forEach(e -> e.set(matchField, true));
            } else {
                entry.getValue().stream().forEach(e -> e.set(matchField, false));
            }
        }
    }

    /**
     * Entry point of the account picker started from the payer account button; it reads the payer
     * type and payer and hands the payer's primary key to showBankInfo.
     */
    private void selectAccountByPayer() {
        String payerType = (String) this.getModel().getValue("payertype");
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        DynamicObject payer = (DynamicObject) this.getModel().getValue("payer");
        // A missing payer is reported before getPkValue() is reached below; the PAYER type, which
        // offers no account list, just returns.
        if (payer == null && PayerTypeEnum.PAYER != payerTypeEnum) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择收款人。", "CheckingPayBillEditPlugin_0", "fi-er-formplugin"));
            return;
        }
        if (payer == null) {
            return;
        }
        showBankInfo(payerType, (Long) payer.getPkValue());
    }

    /**
     * Builds the bank list for supplier, customer or cash organization payers, each from
     * ListConstructorHelper with the payer id; any other type opens nothing. The close callback id
     * "payeeaccountbank" is what closedCallBack checks before reading the selection.
     */
    private void showBankInfo(String payerEntityType, Long payerId) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        ListShowParameter lsp = null;
        switch (payerTypeEnum) {
            case SUPPLIER:
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
                break;
            case CUSTOMER:
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId);
                break;
            default:
        }
        if (lsp != null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reads only the first selected row of the bank list. For a cash organization the account
        // is the list row itself, so its primary key is used; for the other payer types the
        // account sits in an entry row, so the entry primary key is used. A close with no return
        // data leaves the account fields unchanged.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object entryKey = null;
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                String payerType = (String) this.getModel().getValue("payertype");
                // 如果选择的是出纳组织
                if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                } else {
                    // 如果选择的是其他收款组织
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                }
                AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(payerType, (Long) entryKey);
                fillBankInfo(this.getModel(), accountInfo);
            }
        }
    }

    /**
     * Writes account, bank and account name from accountInfo, or clears all three when it is null.
     * A bank id of 0L is treated as no bank and written as null.
     */
    private void fillBankInfo(IDataModel model, AccountInfo accountInfo) {
        if (accountInfo != null) {
            this.getModel().setValue("payeraccount", accountInfo.getAccount());
            Object beBank = accountInfo.getBeBank();
            if (beBank instanceof Long) {
                if (beBank.equals(0L)) {
                    beBank = null;
                }
            }
            this.getModel().setValue("payerbank", beBank);
            this.getModel().setValue("payeraccountname", accountInfo.getAccountName());
        } else {
            this.getModel().setValue("payeraccount", null);
            this.getModel().setValue("payerbank", null);
            this.getModel().setValue("payeraccountname", null);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 归属公司
        this.getModel().setValue("company", null);
        // The default payment mode is stored by its primary key; afterBindData applies the same
        // default again when paymode is still empty.
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
        this.getModel().setValue("paymode", ErCommonUtils.getPk(payMode));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after every bind: fills the applier picture and position, defaults the payment
        // mode, derives the payer account from the service provider when no payer is set, toggles
        // the business tabs, and may auto-start drawchecking.
        super.afterBindData(e);
        this.inituserinfo();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (model.getValue("paymode") == null) {
            DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
            model.setValue("paymode", ErCommonUtils.getPk(payMode));
        }
        // Only an empty payer is filled, so a payer already on the bill is not replaced on rebind.
        if (model.getValue("payer") == null) {
            setPayInfo();
        }
        // 根据分录中的业务类型，决定各业务页签里内容的显示。
        Boolean planeVisible = Boolean.FALSE;
        Boolean hotelVisible = Boolean.FALSE;
        Boolean vehicleVisible = Boolean.FALSE;
        Boolean trainVisible = Boolean.FALSE;
        Boolean mealVisible = Boolean.FALSE;
        Boolean serverVisible = Boolean.FALSE;
        // Example: rows with types "2" and "4" leave the plane and train controls visible, hide
        // hotel, vehicle and meal, and show service; with no rows at all, every list including
        // service stays hidden.
        DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (null != entryentity && !entryentity.isEmpty()) {
            for (DynamicObject dynamicObject : entryentity) {
                String entry_operationtype = dynamicObject.getString("entry_operationtype");
                // Operation type codes: "1" hotel, "2" plane, "3" vehicle, "4" train, "5" meal;
                // others toggle no tab. A null type toggles no tab either.
                switch (StringUtils.defaultString(entry_operationtype)) {
                    case "1":
                        hotelVisible = Boolean.TRUE;
                        break;
                    case "2":
                        planeVisible = Boolean.TRUE;
                        break;
                    case "3":
                        vehicleVisible = Boolean.TRUE;
                        break;
                    case "4":
                        trainVisible = Boolean.TRUE;
                        break;
                    case "5":
                        mealVisible = Boolean.TRUE;
                        break;
                    default:

                }
            }
            serverVisible = Boolean.TRUE;
        }
        for (String s : PLANEAMOUNTLAB) {
            view.setVisible(planeVisible, new String[] {s});
        }
        for (String s : HOTELAMOUNTLAB) {
            view.setVisible(hotelVisible, new String[] {s});
        }
        for (String s : TRAINAMOUNTLAB) {
            view.setVisible(trainVisible, new String[] {s});
        }
        for (String s : VEHICLEAMOUNTLAB) {
            view.setVisible(vehicleVisible, new String[] {s});
        }
        for (String s : MEALAMOUNTLAB) {
            view.setVisible(mealVisible, new String[] {s});
        }
        for (String s : SERVICEMOUNTLAB) {
            view.setVisible(serverVisible, new String[] {s});
        }
        // 新增的暂存单据，自动触发开具对公业务单
        String billstatus = (String) this.getModel().getValue("billstatus");
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The three checks together restrict the automatic click to a bill in status "A" opened
        // for adding and not filled by a push; the click runs the "drawchecking" operation, which
        // beforeDoOperation turns into opening the confirm form.
        if ("A".equalsIgnoreCase(billstatus) && null != billShowParameter.getBillStatus()
                && billShowParameter.getBillStatus().equals(BillOperationStatus.ADDNEW)
                && !this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            Toolbar toolbar = this.getView().getControl("tbmain");
            toolbar.itemClick("drawchecking", "drawchecking");
        }
    }

    /**
     * Sets the applier picture from the user id and the position label from the applier's entries
     * that are not part-time jobs. When several such entries exist, each writes the label in turn,
     * so the last one's position remains. If the applier has no entries, the label is left as it
     * is.
     */
    private void inituserinfo() {
        IDataModel model = this.getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier != null) {
            String url = ErCommonUtils.getUserImageFullPath(applier.getLong("id"));
            Image applierPic = this.getControl("applierpic");
            applierPic.setUrl(url);
            DynamicObjectCollection entryentity = applier.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() == 0) {
                return;
            }
            entryentity.stream().filter(entry -> !entry.getBoolean("ispartjob"))
                    .forEach(entry -> this.<Label>getControl("applier_position").setText(entry.getString("position")));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to field edits: payer, payer type and payer account changes keep the three payer
        // account fields consistent, while invoice currency and tax amount changes update invoice
        // data. Only the first ChangeData of the change set is read.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object propValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        if ("payer".equals(propName)) {
            Object payertype = model.getValue("payertype");
            // A new payer loads its default account via getPayerDefaultInfo; when there is no
            // payer or no default account, control falls through to clearing the three fields
            // below.
            DynamicObject payer = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (payer != null) {
                AccountInfo accountInfo =
                        PublicReimbursePayerAcctUtils.getPayerDefaultInfo((String) payertype, (Long) payer.getPkValue());
                if (accountInfo != null) {
                    this.getModel().setValue("payeraccount", accountInfo.getAccount());
                    Object beBank = accountInfo.getBeBank();
                    if (beBank instanceof Long) {
                        if (beBank.equals(0L)) {
                            beBank = null;
                        }
                    }
                    this.getModel().setValue("payerbank", beBank);
                    this.getModel().setValue("payeraccountname", accountInfo.getAccountName());
                    return;
                }
            }
            this.getModel().setValue("payeraccount", null);
            this.getModel().setValue("payerbank", null);
            this.getModel().setValue("payeraccountname", null);
        } else if ("payertype".equals(propName)) {
            // Changing the payer type invalidates any account chosen for the old type, so all
            // three account fields are cleared.
            this.getModel().setValue("payeraccount", null);
            this.getModel().setValue("payerbank", null);
            this.getModel().setValue("payeraccountname", null);
        } else if ("payeraccount".equals(propName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the account text also clears the bank and account name; entering a
            // non-blank account leaves them untouched.
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                this.getModel().setValue("payerbank", null);
                this.getModel().setValue("payeraccountname", null);
            }
        } else if (StringUtils.equals("invoicecurrency", propName)) {
            if (propValue != null) {
                // The new currency's primary key is cast to long, so it must be a numeric key; the
                // currency is then locked and the invoice rows updated through InvoiceUtils.
                long pkValue = (long) ((DynamicObject) propValue).getPkValue();
                InvoiceUtils.lockCurrency(this.getView(), Collections.singleton(pkValue));
                ChangeData data = changeData;
                InvoiceUtils.changeInvoiceCurrency(this.getView(), data);
            }
        } else if ("taxamount".equals(propName)) {
            // The net amount is the actual entry amount minus the tax, written on the changed row:
            // 100.00 with tax 6.00 gives notaxoriamount 94.00. Nothing is written when either
            // amount is null.
            Object actentryamount = model.getValue("actentryamount");
            if (actentryamount != null && propValue != null) {
                model.setValue("notaxoriamount", ((BigDecimal) actentryamount).subtract((BigDecimal) propValue),
                        rowIndex);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from the entry or invoice grid trigger rematching; deletions from any
        // other entry are ignored here.
        String name = e.getEntryProp().getName();
        if ("entryentity".equals(name) || "invoiceentry".equals(name)) {
            // Re-runs the number match, which resets all flags, then the field-by-field match.
            ticketNumMatch();
            tripInfoMatch();
        }
    }

    /**
     * Fills the payer from the bill's service: the "server" number looks up an er_biz_info record,
     * whose provider becomes the payer. Each missing link (no server, no record, no provider, no
     * accounts) returns without changing anything. The provider's default account is preferred,
     * and the first account is used when none is flagged default. The bank fields are filled
     * before the payer value is set.
     */
    private void setPayInfo() {
        IDataModel model = this.getModel();
        Object server = model.getValue("server");
        if (Objects.isNull(server)) {
            return;
        }
        String serverNum = (String) server;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[] {new QFilter("number", "=", serverNum)});
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        Object provider = dynamicObject.get("provider");
        if (Objects.isNull(provider)) {
            return;
        }
        List<AccountInfo> accountInfo = PublicReimbursePayerAcctUtils
                .getAccountInfoByPayerId((String) model.getValue("payertype"), ErCommonUtils.getPk(provider));
        if (CollectionUtils.isEmpty(accountInfo)) {
            return;
        }
        AccountInfo tmpAccountInfo = accountInfo.get(0);
        for (AccountInfo info : accountInfo) {
            if (info.isDefault()) {
                tmpAccountInfo = info;
                break;
            }
        }
        fillBankInfo(model, tmpAccountInfo);
        model.setValue("payer", ErCommonUtils.getPk(provider));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Refilters the trip entry grid for the selected tab by operation type. The filter is a
        // single condition on "entry_operationtype" with compare code "17" and a list of values:
        // one code per business tab, or all five codes plus null for "taball". An unknown tab key
        // yields an empty value list.
        String subTabKey = tabSelectEvent.getTabKey();
        EntryGrid tripentry = this.getControl("entryentity");
        List<Map<String, List<Object>>> filter = new ArrayList<>();
        List<Object> listtemp = new ArrayList<>();
        Map<String, List<Object>> maptemp = new HashMap<>();
        listtemp.add("entry_operationtype");
        maptemp.put("FieldName", listtemp);
        listtemp = new ArrayList<>();
        listtemp.add("17");
        maptemp.put("Compare", listtemp);
        // The map is added to the filter before its "Value" list is set; because the filter holds
        // the same map object, the later put still reaches the filter.
        filter.add(maptemp);
        listtemp = new ArrayList<>();
        switch (subTabKey) {
            case "tabplane":

                listtemp.add("2");
                break;
            case "tabhotel":
                listtemp.add("1");
                break;
            case "tabvehicle":
                listtemp.add("3");
                break;
            case "tabtrain":
                listtemp.add("4");
                break;
            case "tabmeal":
                listtemp.add("5");
                break;
            case "taball":
                listtemp.add("1");
                listtemp.add("2");
                listtemp.add("3");
                listtemp.add("4");
                listtemp.add("5");
                listtemp.add(null);
                break;
            default:

        }
        maptemp.put("Value", listtemp);
        tripentry.getGridDataByFilter(filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "drawchecking" operation is intercepted here, after the base class has handled
        // the event, and it opens the confirm form.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            String operateKey = ((FormOperate) source).getOperateKey();
            switch (operateKey) {
                case "drawchecking":
                    openConfirmCheckingpayForm();
                    break;
                default:
            }
        }
    }

    /**
     * 弹出开具对公业务单表单
     */
    private void openConfirmCheckingpayForm() {
        // Opens "er_confirmcheckingpay" through ShowPageUtils with a callback requested. The
        // custom parameters carry the owning company id as "settlemain" when a company is set, the
        // id of the trip service matching the bill's server number when one is found, and the
        // first day of last month as "period".
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", "er_confirmcheckingpay");
        paramMap.put("formType", "14");
        paramMap.put("needCallBack", Boolean.TRUE);

        Map<String, Object> customParam = new HashMap<>();
        Long settlemainId = null;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String server = dataEntity.getString("server");
        DynamicObject settlemain = dataEntity.getDynamicObject("company");
        if (null != settlemain) {
            settlemainId = settlemain.getLong("id");
            customParam.put("settlemain", settlemainId);
        }
        if (null != server) {
            Set<String> list = new HashSet<>(1);
            list.add(server);
            Map<Object, DynamicObject> tripServiceInfoDOMap = TripCommonUtil.getTripServiceInfoDOMap(list);
            // Only the first value of the returned map is used, since a single server number is
            // looked up.
            if (null != tripServiceInfoDOMap && !tripServiceInfoDOMap.isEmpty()) {
                customParam.put("server", tripServiceInfoDOMap.values().iterator().next().getLong("id"));
            }
        }
        customParam.put("period", TripCommonUtil.getLastMonthFirstDay());
        paramMap.put("customParam", customParam);

        ShowPageUtils.showPage(paramMap, this);
    }
}
