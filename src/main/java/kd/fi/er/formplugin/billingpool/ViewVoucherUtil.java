/*
 * Opens general ledger vouchers from a set of ids. The ids are first checked against gl_voucher; a
 * single match opens one voucher in a new main tab, and several matches open a voucher list
 * limited to them. For a single voucher, a permission check against the voucher's org decides
 * between edit and view mode. An empty input set, or one with no matching voucher, shows a tip
 * instead of opening anything.
 */
package kd.fi.er.formplugin.billingpool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 查看凭证帮助类
 */
public class ViewVoucherUtil {
    private static final String gl_voucher = "gl_voucher";

    public ViewVoucherUtil() {
    }

    /**
     * glVoucherIds must not be null, since size() is called before any other check.
     */
    public static void showBizVoucherPage(IFormView view, Set<Long> glVoucherIds) {


        if (glVoucherIds.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要联查的数据。", "ViewVoucherUtil_1", "fi-er-formplugin", new Object[0]));
            return;
        }

        // Only ids that exist in gl_voucher survive. If none do, the tip about missing linked
        // events is shown.
        Set<Long> bizVoucherIds = getBizVoucherIds(glVoucherIds);
        if (bizVoucherIds != null && bizVoucherIds.size() != 0) {

            if (bizVoucherIds.size() == 1) {
                long bizVoucherId = bizVoucherIds.iterator().next();
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(bizVoucherId);
                showParameter.setFormId(gl_voucher);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // orgId stays 0 if no voucher row is read, and the permission check then runs
                // against org 0.
                long orgId = 0L;
                DataSet ds = QueryServiceHelper.queryDataSet(ViewVoucherUtil.class.getName() + ".showBizVoucherPage", "gl_voucher", "org,createtime", new QFilter[]{new QFilter("id", "=", bizVoucherId)}, null);
                // The try, catch and finally below close the DataSet in every case. If reading
                // failed, a close error is attached to the original error as suppressed instead of
                // replacing it.
                Throwable e = null;

                try {
                    Iterator dr = ds.iterator();

                    while (dr.hasNext()) {
                        Row row = (Row) dr.next();
                        orgId = row.getLong("org");
                    }
                } catch (Throwable queryError) {
                    e = queryError;
                    throw queryError;
                } finally {
                    if (ds != null) {
                        if (e != null) {
                            try {
                                ds.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            ds.close();
                        }
                    }

                }

                long userId = Long.parseLong(RequestContext.get().getUserId());
                // Edit mode is set only when checkPermission returns 1 for the user on the
                // voucher's org. Any other result opens the voucher read-only.
                int permissionResult = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
                if (permissionResult == 1) {
                    showParameter.setStatus(OperationStatus.EDIT);
                } else {
                    showParameter.setStatus(OperationStatus.VIEW);
                }

                showParameter.setHasRight(true);
                view.showForm(showParameter);
            } else {
                // Several vouchers open as a gl_voucher list restricted to these ids through link
                // query. The filter panels are hidden, and the org and booktype params are set to
                // empty strings.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("gl_voucher");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                Iterator pkIterator = bizVoucherIds.iterator();

                while (pkIterator.hasNext()) {
                    Long pkid = (Long) pkIterator.next();
                    showParameter.addLinkQueryPkId(pkid);
                }

                showParameter.getCustomParams().put("org", "");
                showParameter.getCustomParams().put("booktype", "");
                view.showForm(showParameter);
            }

        } else {
            view.showTipNotification(ResManager.loadKDString("凭证没有关联的事件。", "ViewVoucherUtil_2", "fi-er-formplugin", new Object[0]));
        }
    }

    private static Set<Long> getBizVoucherIds(Set<Long> glVoucherIds) {
        // The capacity of 100 only presizes the set, and duplicate ids collapse because it is a
        // Set.
        Set<Long> bizVoucherIds = new HashSet(100);
        // Returns the subset of the input ids that are present in gl_voucher.
        DataSet ds = QueryServiceHelper.queryDataSet(ViewVoucherUtil.class.getName() + ".getBizVoucherIds", "gl_voucher", "id", new QFilter[]{new QFilter("id", "in", glVoucherIds)}, null);
        // The DataSet is closed with the same suppressed-error handling as in showBizVoucherPage.
        Throwable e = null;

        try {
            Iterator dr = ds.iterator();

            while (dr.hasNext()) {
                Row row = (Row) dr.next();
                bizVoucherIds.add(row.getLong("id"));
            }
        } catch (Throwable queryError) {
            e = queryError;
            throw queryError;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return bizVoucherIds;
    }
}
