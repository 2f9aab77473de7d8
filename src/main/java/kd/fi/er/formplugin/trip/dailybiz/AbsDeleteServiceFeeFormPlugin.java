package kd.fi.er.formplugin.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the trip reimbursement pages whose trip rows hold travel orders. When the service fee
 * of orders is split into rows of its own (parameter ticketservicesplit), deleting the rows of
 * orders also deletes the service-fee rows that belong to those orders alone.
 *
 * The orders whose fee rows go are noted in the page cache under
 * deleteentryentityserviceentrys (JSON list of order numbers) before the rows are deleted; a page
 * that deletes rows itself may note them there first.
 */
public abstract class AbsDeleteServiceFeeFormPlugin extends AbstractBillPlugIn {

    protected static final String DELETE_SERVICE_ORDERS = "deleteentryentityserviceentrys";
    private static final String ORDER_ENTRY = "entryentity";
    private static final String TRIP_ENTRY = "tripentry";

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // An order list already noted, for instance by a page deleting rows itself, is kept, not
        // overwritten.
        if (!ORDER_ENTRY.equals(e.getEntryProp().getName()) || !isServiceFeeSplit()
                || this.getPageCache().get(DELETE_SERVICE_ORDERS) != null) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ORDER_ENTRY);
        List<String> orderNums = new ArrayList<>();
        for (int rowIndex : e.getRowIndexs()) {
            // Indexes outside the rows are ignored.
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                continue;
            }
            DynamicObject row = rows.get(rowIndex);
            // Only order rows name orders to clear; deleting a service-fee row on its own removes
            // nothing more.
            if (!isServiceFeeRow(row)) {
                orderNums.addAll(orderNumsOf(row));
            }
        }
        // Nothing is noted when no order is deleted, so afterDeleteRow then does nothing.
        if (!orderNums.isEmpty()) {
            this.getPageCache().put(DELETE_SERVICE_ORDERS, JSON.toJSONString(orderNums));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (!ORDER_ENTRY.equals(e.getEntryProp().getName())) {
            return;
        }
        String noted = this.getPageCache().get(DELETE_SERVICE_ORDERS);
        // The note is cleared before any check, so it serves one delete only, even when splitting
        // has since been turned off.
        this.getPageCache().remove(DELETE_SERVICE_ORDERS);
        if (StringUtils.isBlank(noted) || !isServiceFeeSplit()) {
            return;
        }
        // A fee row goes only if all its orders were deleted: deleting A1 and A2 removes a row for
        // "A1,A2" but keeps one for "A1,A3".
        Set<String> deletedOrders = new HashSet<>(JSON.parseArray(noted, String.class));
        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ORDER_ENTRY);
        List<Integer> feeRows = new ArrayList<>();
        // Indexes are collected first and deleted in one call, so no removal shifts rows still to
        // be checked.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> orders = orderNumsOf(row);
            // The empty test matters: containsAll of an empty list is always true, so rows without
            // orders would otherwise match.
            if (!orders.isEmpty() && deletedOrders.containsAll(orders) && isServiceFeeRow(row)) {
                feeRows.add(i);
            }
        }
        if (!feeRows.isEmpty()) {
            model.deleteEntryRows(ORDER_ENTRY, feeRows.stream().mapToInt(Integer::intValue).toArray());
            // The trip entry is redrawn after this extra delete.
            this.getView().updateView(TRIP_ENTRY);
        }
    }

    private boolean isServiceFeeSplit() {
        Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
        // Only the parameter value 1 turns splitting on; a bill without a company never splits.
        return companyId != null && 1 == SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit");
    }

    private static List<String> orderNumsOf(DynamicObject row) {
        String orderNum = row.getString("ordernum");
        List<String> orders = new ArrayList<>();
        if (StringUtils.isBlank(orderNum)) {
            return orders;
        }
        // ordernum may list several orders split by commas: " A1, A2 ," gives [A1, A2].
        Arrays.stream(orderNum.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).forEach(orders::add);
        return orders;
    }

    /**
     * A service-fee row is a row whose trip expense item is of the service-fee operation type.
     */
    private static boolean isServiceFeeRow(DynamicObject row) {
        DynamicObject expenseItem = row.getDynamicObject("expenseitem");
        if (expenseItem == null) {
            return false;
        }
        // One query per row checked.
        DynamicObject tripExpenseItem = QueryServiceHelper.queryOne("er_tripexpenseitem", "operationtype",
                new QFilter[]{new QFilter("id", "=", expenseItem.getPkValue())});
        return tripExpenseItem != null && tripExpenseItem.getString("operationtype") != null
                && tripExpenseItem.getString("operationtype").contains(AbstractOrderModel.OperationType.G.getKey());
    }
}
