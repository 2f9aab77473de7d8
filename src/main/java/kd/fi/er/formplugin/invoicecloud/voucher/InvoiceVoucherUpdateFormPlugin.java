/*
 * Lets a user list expense bills by type and number, find the general-ledger vouchers linked to
 * each bill, push that voucher information to the invoice cloud service, and log each push in
 * table T_ER_INVVOUCHERUP. Toolbar clicks drive the flow: beforeItemClick validates the grid
 * "updateentryentity" and cancels the click if a check fails, then itemClick dispatches to
 * queryVoucher, commitVoucher or queryHistory. queryVoucher resolves each bill through its own
 * entity, the "ai_daptracker" trace table and "gl_voucher", then rebuilds the grid with one row
 * per voucher. commitVoucher reads those rows back, so a voucher query normally precedes a commit.
 * setViewStatus switches between an editable update mode and a read-only history mode, and
 * VoucherUpgradeModel carries one row's values between queries and the grid.
 */
package kd.fi.er.formplugin.invoicecloud.voucher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 全票池更新凭证信息
 *
 */
public class InvoiceVoucherUpdateFormPlugin extends AbstractFormPlugin {

    /**
     * Registers on toolbar "toolbarap" so that both beforeItemClick and itemClick are called for
     * its items.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * The form always opens in update mode, with the query and commit buttons shown and the grid
     * editable.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setViewStatus(true);
    }

    /**
     * Runs before itemClick: setCancel(!pass) stops the click, so a failed check means itemClick
     * never runs. Any other item, including queryhistory and back, passes unchecked.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        boolean pass = true;
        switch (itemKey) {
            case "commit": // 更新凭证信息
                pass = checkCommitData();
                break;
            case "queryvoucherinfo": // 单据关联凭证
                pass = this.checkQueryVoucherData();
                break;
            default:
                break;
        }
        evt.setCancel(!pass);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "queryvoucherinfo": // 单据关联凭证
                queryVoucher();
                break;
            case "queryhistory": // 查询历史
                // The grid is cleared first so that history rows replace what the user entered or
                // queried instead of being appended to it.
                this.getModel().deleteEntryData("updateentryentity");
                queryHistory();
                // History mode is set after filling, which hides commit and locks the grid, so
                // history rows cannot be edited or pushed again from this view.
                this.setViewStatus(false);
                break;
            case "commit": // 更新凭证信息
                this.commitVoucher();
                break;
            case "back":
                // Leaving history mode discards the history rows, and the user starts again from
                // an empty, editable grid.
                this.getModel().deleteEntryData("updateentryentity");
                this.setViewStatus(true);
                break;
            default:
                break;
        }
    }

    /**
     * 检查要查询的数据
     *
     * @return true-通过; false-未通过
     */
    private boolean checkQueryVoucherData() { // NOSONAR
        // Checks only the bill number and bill type, the two inputs queryVoucher needs. It stops
        // at the first row lacking either one and shows a single tip for the whole grid.
        DynamicObjectCollection updateBillDycol = this.getModel().getEntryEntity("updateentryentity");
        for (int index = 0; index < updateBillDycol.size(); index++) {
            String billNo = (String) this.getModel().getValue("billno", index);
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", index);
            if (StringUtils.isEmpty(billNo) || billType == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("单据为空，请检查数据。", "InvoiceVoucherUpdateFormPlugin_4", "fi-er-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查要更新的凭证信息
     *
     * @return true-通过; false-未通过
     */
    private boolean checkCommitData() { // NOSONAR
        // Every row must have a bill id, a type, both accounting dates, a business date and a
        // voucher id, because commitVoucher parses billid and voucherid as longs and sends the
        // dates. Checks stop at the first failing row, and the order of the checks decides which
        // tip is shown.
        DynamicObjectCollection updateBillDycol = this.getModel().getEntryEntity("updateentryentity");
        for (int index = 0; index < updateBillDycol.size(); index++) {
            Long billId = (Long) this.getModel().getValue("billid", index);
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", index);
            Date accountDay = (Date) this.getModel().getValue("accountday", index);
            Date accountDate = (Date) this.getModel().getValue("accountdate", index);
            Date businessDate = (Date) this.getModel().getValue("businessdate", index);
            String voucherId = (String) this.getModel().getValue("voucherid", index);
            // A bill id of 0 is rejected the same way as a missing one.
            if (billId == null || billId == 0 || billType == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("单据为空，请检查数据。", "InvoiceVoucherUpdateFormPlugin_4", "fi-er-formplugin", new Object[0]));
                return false;
            }
            if (accountDay == null || accountDate == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("入账属期或入账时间为空，请检查数据。", "InvoiceVoucherUpdateFormPlugin_5", "fi-er-formplugin", new Object[0]));
                return false;
            }
            if (businessDate == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("业务日期为空，请检查数据。", "InvoiceVoucherUpdateFormPlugin_6", "fi-er-formplugin", new Object[0]));
                return false;
            }
            if (StringUtils.isEmpty(voucherId)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("凭证为空，请检查数据。", "InvoiceVoucherUpdateFormPlugin_7", "fi-er-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the grid. Rows that already have a status are carried over unchanged, and every
     * other row is expanded into one row per voucher found for its bill. A row with no type or
     * number, a duplicate or missing bill, or no voucher shows a tip and returns before the grid
     * is cleared, so the grid stays exactly as the user left it.
     */
    private void queryVoucher() { // NOSONAR

        // This stays 0, so batchCreateNewEntryRow below creates exactly one row per collected
        // model.
        int oldDataCount = 0;
        int size = this.getModel().getEntryRowCount("updateentryentity");
        List<VoucherUpgradeModel> voucherModels = new ArrayList<>();
        DynamicObject updateObject;
        for (int index = 0; index < size; index++) {
            updateObject = this.getModel().getEntryRowEntity("updateentryentity", index);
            String status = updateObject.getString("status");
            //对于已经更新过的，或者升级数据，直接保留，不再查询
            if (StringUtils.isNotEmpty(status)) {
                // The row is copied into a model because deleteEntryData further down would
                // otherwise remove it.
                VoucherUpgradeModel upgradeModel = buildUpgradeModel(updateObject);
                voucherModels.add(upgradeModel);
                continue;
            }
            DynamicObject billType = updateObject.getDynamicObject("billtype");
            String billNo = updateObject.getString("billno");
            if (billType == null || StringUtils.isEmpty(billNo)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("未填写单据类型和单据编号。", "InvoiceVoucherUpdateFormPlugin_3", "fi-er-formplugin", new Object[0]));
                return;
            }

            // 通过单据编号单据类型在业务单据查询相关数据
            String entityId = billType.getString("number");
            // The bill type's number is used as the business entity name, so the lookup runs
            // against that bill's own entity and matches on bill number alone.
            QFilter qFilter = new QFilter("billno", "=", billNo);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityId, "id", new QFilter[]{qFilter});
            // 业务单据若存在相同单据编号的单据，则给出提示
            if (dynamicObjects.size() > 1) {
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("单据类型：%s 存在相同的单据编号的单据，请检查数据。", "InvoiceVoucherUpdateFormPlugin_0", "fi-er-formplugin", new Object[0]),
                                entityId));
                return;
            }
            // 若未查询到数据，则给出提示
            if (dynamicObjects.isEmpty()) {
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("单据类型：%1$s 未查询到单据编号为 %2$s 的单据，请检查数据。", "InvoiceVoucherUpdateFormPlugin_1",
                                "fi-er-formplugin", new Object[0]), entityId, billNo));
                return;
            }

            // 单据存在, 在业务凭证追溯表查询相关数据
            DynamicObject dynamicObject = dynamicObjects.get(0);
            // The bill's primary key, which the trace table stores as sourcebillid.
            Long pkValue = dynamicObject.getLong("id");
            // 过滤条件
            QFilter idFilter = new QFilter("sourcebillid", "=", pkValue);
            // Each trace row links this bill to one voucher id, so a bill with several tracked
            // vouchers yields several ids for the voucher query.
            DynamicObjectCollection voucherDaps = QueryServiceHelper.query("ai_daptracker",
                    "billtype, sourcebillid, voucherid", new QFilter[] {idFilter});
            List<Long> voucherIds = voucherDaps.stream().map(dap -> dap.getLong("voucherid")).collect(Collectors.toList());
            QFilter voucherIdFilter = new QFilter("id", "in", voucherIds);
            // 到总账凭证表中查询相关信息。凭证时间，入账日期，业务日期，凭证编号
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
                    "id, billno, period.number, bizdate, bookeddate", new QFilter[] {voucherIdFilter});

            // Trace rows that point to no existing voucher end up here as well, reported as a bill
            // without vouchers.
            if (vouchers.isEmpty()) {
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("单据类型：%1$s 未查询到单据编号为 %2$s 的凭证，请检查数据。", "InvoiceVoucherUpdateFormPlugin_2", "fi-er-formplugin",
                                new Object[0]), entityId, billNo));
                return;
            }
            // 获取入账时间最大的数据
            Optional<DynamicObject> lastBookDateOpt = vouchers.stream().max(Comparator.comparing(obj -> obj.getDate("bookeddate")));
            // The latest booked date across all of this bill's vouchers. Every row produced for
            // the bill gets this same date; for example, vouchers booked on the 3rd and the 9th
            // both get the 9th as accounting day and accounting date.
            Date bookedDate = null;
            if (lastBookDateOpt.isPresent()) {
                DynamicObject lastBookDateObj = lastBookDateOpt.get();
                bookedDate = lastBookDateObj.getDate("bookeddate");
            }

            // 获取业务日期最大的数据
            Optional<DynamicObject> lastBizDateOpt = vouchers.stream().max(Comparator.comparing(obj -> obj.getDate("bizdate")));
            // Same rule for the business date: the latest bizdate among the bill's vouchers is
            // shared by all of its rows.
            Date bizDate = null;
            if (lastBizDateOpt.isPresent()) {
                DynamicObject lastBizDateObj = lastBizDateOpt.get();
                bizDate = lastBizDateObj.getDate("bizdate");
            }

            // 构造数据模型对象
            for (DynamicObject voucherDy : vouchers) {
                // One model per voucher. A bill with three vouchers becomes three rows that share
                // bill id, number and the maximum dates, each with its own voucher id and voucher
                // number.
                VoucherUpgradeModel voucherUpgradeModel = buildUpgradeModel(voucherDy, pkValue, billNo, billType, bookedDate, bizDate);
                voucherModels.add(voucherUpgradeModel);
            }
        }

        // 若无数据，直接返回
        if (voucherModels.isEmpty() || (voucherModels.size() == 0)) {
            return;
        }

        // Reached only after every row passed its checks, so clearing here cannot lose rows on an
        // error path. Carried-over rows return from voucherModels.
        this.getModel().deleteEntryData("updateentryentity");
        // The returned row indexes follow the order of voucherModels, which pairs each model with
        // its new row by position.
        int[] createEntryRows = this.getModel().batchCreateNewEntryRow("updateentryentity", voucherModels.size() - oldDataCount);

        // 获取主键
        long[] pkIds = ORM.create().genLongIds("er_invoicevoucher_up", voucherModels.size());
        // 赋值
        for (int voucherIndex = 0; voucherIndex < voucherModels.size(); voucherIndex++) {
            // Each row gets a fresh id from pkIds, including carried-over rows, so the id stored
            // in their model is not written back.
            VoucherUpgradeModel upgradeModel = voucherModels.get(voucherIndex);
            this.getModel().setValue("id", pkIds[voucherIndex], createEntryRows[voucherIndex]);
            this.getModel().setValue("billid", upgradeModel.getBillId(), createEntryRows[voucherIndex]);
            this.getModel().setValue("billno", upgradeModel.getBillNo(), createEntryRows[voucherIndex]);
            // billtype receives the type's id string held in the model, not the DynamicObject read
            // earlier.
            this.getModel().setValue("billtype", upgradeModel.getBillTypeId(), createEntryRows[voucherIndex]);
            this.getModel().setValue("accountday", upgradeModel.getAccountDay(), createEntryRows[voucherIndex]);
            this.getModel().setValue("accountdate", upgradeModel.getAccountDate(), createEntryRows[voucherIndex]);
            this.getModel().setValue("businessdate", upgradeModel.getBusinessDate(), createEntryRows[voucherIndex]);
            this.getModel().setValue("voucherid", upgradeModel.getVoucherId(), createEntryRows[voucherIndex]);
            this.getModel().setValue("voucherno", upgradeModel.getVoucherNo(), createEntryRows[voucherIndex]);
            // For freshly looked-up rows, updatetime, status and userid are null. An empty status
            // makes the next query look the row up again and the next commit push it.
            this.getModel().setValue("updatetime", upgradeModel.getUpdateTime(), createEntryRows[voucherIndex]);
            this.getModel().setValue("status", upgradeModel.getStatus(), createEntryRows[voucherIndex]);
            this.getModel().setValue("userid", upgradeModel.getUserId(), createEntryRows[voucherIndex]);
        }
    }

    /**
     * For each row not yet marked "1", reads the bill's company and invoice serial numbers, pushes
     * the voucher data to the invoice cloud, writes the outcome back to the grid row and queues
     * one log row. All queued log rows, failures included, are inserted in one batch at the end.
     */
    private void commitVoucher() { // NOSONAR

        DynamicObjectCollection updateEntry = this.getModel().getEntryEntity("updateentryentity");

        // Each pushed row adds one 12-value array whose order matches the columns of insertSql.
        List<Object[]> batchArgs = new ArrayList<>(updateEntry.size());
        String insertSql =
                "INSERT INTO T_ER_INVVOUCHERUP(FID,FBILLTYPE,FBILLNO,FBILLID,FACCOUNTDAY,FACCOUNTDATE,FBUSINESSDATE,FVOUCHERNO,FVOUCHERID,FUPDATETIME,FUSERID,FSTATUS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";

        // One id per grid row, picked by row index i, so ids for skipped rows go unused.
        long[] Ids = DB.genLongIds("T_ER_INVVOUCHERUP", updateEntry.size());
        int successCount = 0; // 更新数据
        int failCount = 0; // 更新失败数据
        for (int i = 0; i < updateEntry.size(); i++) {
            DynamicObject dynamicObject = updateEntry.get(i);
            // Rows with status "1" were pushed successfully before. Rows with "0" or no status are
            // pushed again.
            if ("1".equals(dynamicObject.getString("status"))) {
                // 跳过已经更新的数据
                continue;
            }

            Object[] objArgs = new Object[12];

            DynamicObject billType = dynamicObject.getDynamicObject("billtype");
            String entityId = billType.getString("number"); // 单据类型的number即是单据的标识符
            // The bill id is read as a string, sent as a one-element id list, and parsed to long
            // for the filter and the insert.
            String billId = dynamicObject.getString("billid");
            List<String> billIds = new ArrayList<>(1);
            billIds.add(billId);
            String billNo = dynamicObject.getString("billno");
            QFilter billIdFilter = new QFilter("id", "=", Long.parseLong(billId));
            String costCompanyField = "costcompany";
            // Checking-pay bills keep their organisation in "company", all other bill types in
            // "costcompany"; the alias below keeps the result key equal to that field name.
            if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
                costCompanyField = "company";
            }
            // 这里使用field即别名
            String selectFields = String.format("id, %s.id as %s,invoiceentry.serialno", costCompanyField, costCompanyField);
            // Selecting invoiceentry.serialno returns one result row per invoice entry, each
            // repeating the bill's id and company. That is why the organisation is read from the
            // first row and serial numbers are collected from all rows; a bill with entries A and
            // B yields serialNos [A, B].
            DynamicObjectCollection invoiceSerialNos = QueryServiceHelper.query(entityId, selectFields, new QFilter[] {billIdFilter});
            // 发票机构id
            Long invoiceOrgId = invoiceSerialNos.get(0).getLong(costCompanyField);
            // 发票号码数组
            List<String> serialNos = invoiceSerialNos.stream().map(obj -> obj.getString("invoiceentry.serialno")).collect(Collectors.toList());

            SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
            saveRequestParam.setEntityName(entityId);
            saveRequestParam.setExpenseIdArray(billIds);
            saveRequestParam.setSerialNoArray(serialNos);
            saveRequestParam.setInvoiceOrgId(invoiceOrgId);

            long id = Ids[i];
            Date accountDate = dynamicObject.getDate("accountdate");
            Date businessDate = dynamicObject.getDate("businessdate");
            String voucherId = dynamicObject.getString("voucherid");
            String voucherNo = dynamicObject.getString("voucherno");
            Date updateTime = new Date();
            // The current request's user is logged as the one who pushed this row.
            long userId = RequestContext.get().getCurrUserId();
            // Success is assumed here and downgraded to "0" when the response code differs.
            String status = "1";

            SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
            voucherInfo.setAccountDate(accountDate);
            voucherInfo.setBusinessDate(businessDate);
            voucherInfo.setVouchId(voucherId);
            voucherInfo.setVouchNo(voucherNo);
            saveRequestParam.setVoucherInfo(voucherInfo);
            // 将单据凭证信息推送给全票池
            SaveVoucherResp saveVoucherResp =
                    InvoiceService.getInstanceService().saveVoucherToInvoiceCloud(saveRequestParam, null);
            // Any errcode other than "0000" counts as a failure. The row is still logged, and the
            // next commit pushes it again because only "1" is skipped.
            if (!"0000".equals(saveVoucherResp.getErrcode())) {
                status = "0";
                failCount++;
            }
            // The outcome is written to grid row i so the user sees it and a repeated commit skips
            // the successes.
            getModel().setValue("status", status, i);
            getModel().setValue("updatetime", updateTime, i);
            objArgs[0] = id;
            objArgs[1] = billType.get("id");
            objArgs[2] = billNo;
            objArgs[3] = Long.parseLong(billId);
            // The row's accountdate fills both the FACCOUNTDAY and the FACCOUNTDATE column.
            objArgs[4] = accountDate;
            objArgs[5] = accountDate;
            objArgs[6] = businessDate;
            objArgs[7] = voucherNo;
            // checkCommitData ensures voucherid is non-empty before this parse runs.
            objArgs[8] = Long.parseLong(voucherId);
            objArgs[9] = updateTime;
            objArgs[10] = userId;
            objArgs[11] = status;
            batchArgs.add(objArgs);
        }

        // Empty when the grid has no rows or every row was already "1". In that case nothing is
        // inserted.
        if (batchArgs.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("没有需要执行的数据。", "InvoiceVoucherUpdateFormPlugin_9", "fi-er-formplugin", new Object[0]),
                    successCount, failCount));
            return;
        }
        // 批量插入数据
        DB.executeBatch(DBRoute.of("er"), insertSql, batchArgs);
        // Every queued row is either a success or a failure; for example, 5 pushed rows with 2
        // non-"0000" responses give 3 succeeded and 2 failed.
        successCount = batchArgs.size() - failCount;
        // Here batchArgs is non-empty, so the two counts sum to at least one and this condition
        // holds whenever it is reached.
        if (!((successCount == 0) && (failCount == 0))) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("成功更新全票池凭证信息%1$s条，失败%2$s条。", "InvoiceVoucherUpdateFormPlugin_8", "fi-er-formplugin", new Object[0]),
                    successCount, failCount));
        }
    }

    /**
     * true gives update mode: query, commit, history and row buttons shown, grid editable. false
     * gives history mode: only "back" shown and the grid locked. The zh_CN caption of container
     * "advconap" is replaced to match the mode.
     */
    private void setViewStatus(boolean isVisible) {
        this.getView().setVisible(isVisible, new String[] {"queryvoucherinfo", "commit", "queryhistory", "newrow", "deleterow"});
        this.getView().setVisible(!isVisible, new String[] {"back"});
        this.getView().setEnable(isVisible, new String[] {"updateentryentity"});
        Map<String, Object> nameArg = new HashMap<>();
        if (isVisible) {
            nameArg.put("zh_CN", ResManager.loadKDString("更新数据", "InvoiceVoucherUpdateFormPlugin_10", "fi-er-formplugin", new Object[0]));
        } else {
            nameArg.put("zh_CN", ResManager.loadKDString("查询升级历史", "InvoiceVoucherUpdateFormPlugin_11", "fi-er-formplugin", new Object[0]));
        }
        Map<String, Object> textMap = new HashMap<>();
        textMap.put("text", nameArg);
        this.getView().updateControlMetadata("advconap", textMap);
    }

    /**
     * Reads every row of the log table with no filter, in the order the database returns them, and
     * appends them to the grid, which the caller has already cleared. If the table is empty, the
     * grid stays empty.
     */
    private void queryHistory() {
        List<VoucherUpgradeModel> vouchers = new ArrayList<>();
        DB.query(DBRoute.of("er"),
                "SELECT FID,FBILLTYPE,FBILLNO,FBILLID,FACCOUNTDAY,FACCOUNTDATE,FBUSINESSDATE,FVOUCHERNO,FVOUCHERID,FUPDATETIME,FUSERID,FSTATUS FROM T_ER_INVVOUCHERUP",
                resultSet -> {
                    while (resultSet.next()) {
                        VoucherUpgradeModel voucher1 = new VoucherUpgradeModel();
                        voucher1.setId(resultSet.getLong("fid"));
                        // FBILLTYPE holds the bill type id that commitVoucher stored from
                        // billType.get("id").
                        voucher1.setBillTypeId(resultSet.getString("FBILLTYPE"));
                        voucher1.setBillNo(resultSet.getString("FBILLNO"));
                        voucher1.setBillId(resultSet.getLong("FBILLID"));
                        voucher1.setAccountDay(resultSet.getDate("FACCOUNTDAY"));
                        voucher1.setAccountDate(resultSet.getDate("FACCOUNTDATE"));
                        voucher1.setBusinessDate(resultSet.getDate("FBUSINESSDATE"));
                        voucher1.setVoucherNo(resultSet.getString("FVOUCHERNO"));
                        voucher1.setVoucherId(resultSet.getLong("FVOUCHERID"));
                        // getTimestamp keeps the time of day of the update, while the other date
                        // columns are read with getDate.
                        voucher1.setUpdateTime(resultSet.getTimestamp("FUPDATETIME"));
                        voucher1.setUserId(resultSet.getLong("FUSERID"));
                        voucher1.setStatus(resultSet.getString("FSTATUS"));
                        vouchers.add(voucher1);
                    }
                    // The result is unused; rows are gathered into vouchers through the closure.
                    return null;
                });
        if (vouchers.isEmpty()) {
            return;
        }
        int[] rows = getModel().batchCreateNewEntryRow("updateentryentity", vouchers.size());
        for (int i = 0; i < vouchers.size(); i++) {
            VoucherUpgradeModel voucher = vouchers.get(i);
            getModel().setValue("id", voucher.getId(), rows[i]);
            getModel().setValue("billtype", voucher.getBillTypeId(), rows[i]);
            getModel().setValue("billno", voucher.getBillNo(), rows[i]);
            getModel().setValue("billid", voucher.getBillId(), rows[i]);
            getModel().setValue("accountday", voucher.getAccountDay(), rows[i]);
            getModel().setValue("accountdate", voucher.getAccountDate(), rows[i]);
            getModel().setValue("businessdate", voucher.getBusinessDate(), rows[i]);
            getModel().setValue("voucherno", voucher.getVoucherNo(), rows[i]);
            getModel().setValue("voucherid", voucher.getVoucherId(), rows[i]);
            getModel().setValue("updatetime", voucher.getUpdateTime(), rows[i]);
            getModel().setValue("userid", voucher.getUserId(), rows[i]);
            getModel().setValue("status", voucher.getStatus(), rows[i]);
        }
    }

    /**
     * Builds the model for one looked-up voucher. A null bookedDate or bizDate falls back to this
     * voucher's own date. The booked date fills both accountDay and accountDate, and id,
     * updateTime, userId and status stay null.
     */
    private VoucherUpgradeModel buildUpgradeModel(DynamicObject voucherDy, Long pkValue, String billNo, DynamicObject billType, Date bookedDate,
                                                  Date bizDate) {
        bookedDate = bookedDate == null ? voucherDy.getDate("bookeddate") : bookedDate;
        bizDate = bizDate == null ? voucherDy.getDate("bizdate") : bizDate;
        VoucherUpgradeModel model = new VoucherUpgradeModel();
        model.setBillId(pkValue);
        model.setBillNo(billNo);
        model.setBillTypeId(billType.getString("id"));
        model.setAccountDay(bookedDate);
        model.setAccountDate(bookedDate);
        model.setBusinessDate(bizDate);
        model.setVoucherId(voucherDy.getLong("id"));
        model.setVoucherNo(voucherDy.getString("billno"));
        return model;
    }

    /**
     * Copies a grid row that has a status field by field, reducing billtype to its id, so
     * queryVoucher can clear and rebuild the grid without losing the row.
     */
    private VoucherUpgradeModel buildUpgradeModel(DynamicObject oldData) {
        VoucherUpgradeModel model = new VoucherUpgradeModel();
        model.setId(oldData.getLong("id"));
        model.setBillTypeId(oldData.getDynamicObject("billtype").getString("id"));
        model.setBillNo(oldData.getString("billno"));
        model.setBillId(oldData.getLong("billid"));
        model.setAccountDay(oldData.getDate("accountday"));
        model.setAccountDate(oldData.getDate("accountdate"));
        model.setBusinessDate(oldData.getDate("businessdate"));
        model.setVoucherNo(oldData.getString("voucherno"));
        model.setVoucherId(oldData.getLong("voucherid"));
        model.setUpdateTime(oldData.getDate("updatetime"));
        model.setUserId(oldData.getLong("userid"));
        model.setStatus(oldData.getString("status"));
        return model;
    }

    /**
     * Holds one row's values in a single shape shared by voucher lookups, carried-over grid rows
     * and log-table rows. The bill type is kept as an id string rather than a DynamicObject.
     */
    static class VoucherUpgradeModel {

        private Long id;

        private String billTypeId;

        private String billNo;

        private Long billId;

        /**
         * Set from the bill's latest booked date during lookup, or from the log table's
         * FACCOUNTDAY in history.
         */
        private Date accountDay;

        private Date accountDate;

        private Date businessDate;

        private String voucherNo;

        /**
         * In lookups this is the gl_voucher id; in history it is FVOUCHERID.
         */
        private Long voucherId;

        private Date updateTime;

        private Long userId;

        // 1-更新成功；0-更新失败
        private String status;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getBillTypeId() {
            return billTypeId;
        }

        public void setBillTypeId(String billTypeId) {
            this.billTypeId = billTypeId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Date getAccountDay() {
            return accountDay;
        }

        public void setAccountDay(Date accountDay) {
            this.accountDay = accountDay;
        }

        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }

        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }

        public String getVoucherNo() {
            return voucherNo;
        }

        public void setVoucherNo(String voucherNo) {
            this.voucherNo = voucherNo;
        }

        public Long getVoucherId() {
            return voucherId;
        }

        public void setVoucherId(Long voucherId) {
            this.voucherId = voucherId;
        }

        public Date getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(Date updateTime) {
            this.updateTime = updateTime;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

}
