/*
 * Turns settlement records into invoice orders. Records are grouped by company and operation type
 * in the order they are first seen, and each group becomes one er_invoiceorderbill carrying the
 * group's total. After a successful save, each record is linked to its order by an
 * er_invoicesettle_rel row. Callers get an instance from getInstance and call doExecute. Only then
 * do getOperationResult and getJumpInvoiceFilter return something other than null.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Asks for the invoices of settled trip orders: one invoice order (er_invoiceorderbill) for the
 * orders of each company and operation type, tied to its orders (er_invoicesettle_rel).
 */
public class GenerateInvoiceAssistantNew {

    /** where the invoice orders just made are listed */
    public static class JumpInvoiceFilter {

        private final String opreateType;
        private final Date date;
        private final List<Long> companyIds;

        /**
         * Carries what doExecute gathered: the operation type of the last group, the time stamped
         * on every order, and the distinct company ids.
         */
        public JumpInvoiceFilter(String opreateType, Date date, List<Long> companyIds) {
            this.opreateType = opreateType;
            this.date = date;
            this.companyIds = companyIds;
        }

        public String getOpreateType() {
            return opreateType;
        }

        public Date getDate() {
            return date;
        }

        public List<Long> getCompanyIds() {
            return companyIds;
        }
    }

    private final DynamicObject[] settles;
    private OperationResult operationResult;
    private JumpInvoiceFilter jumpInvoiceFilter;

    private GenerateInvoiceAssistantNew(DynamicObject[] settles) {
        this.settles = settles;
    }

    public static GenerateInvoiceAssistantNew getInstance(DynamicObject[] settles) {
        return new GenerateInvoiceAssistantNew(settles);
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    public void doExecute() {
        Date now = new Date();
        // A LinkedHashMap keeps the groups in first-seen order, which the second pass depends on.
        // A key looks like "5|A", and a record with no company gives a key starting with "null|".
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject settle : settles) {
            Long companyId = ErCommonUtils.getPk(settle.get("company"));
            groups.computeIfAbsent(companyId + "|" + settle.getString("operationtype"), k -> new ArrayList<>()).add(settle);
        }
        List<DynamicObject> invoices = new ArrayList<>();
        List<Long> companyIds = new ArrayList<>();
        // Overwritten for each group, so after the loop it holds the last group's type; with no
        // settlement records it stays null.
        String operationType = null;
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject first = group.get(0);
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("er_invoiceorderbill");
            Long companyId = ErCommonUtils.getPk(first.get("company"));
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject settle : group) {
                // A totalamount that is null or not a BigDecimal counts as zero.
                total = total.add(decimal(settle.get("totalamount")));
            }
            operationType = first.getString("operationtype");
            invoice.set("operationtype", operationType);
            invoice.set("expcommitcomnum", companyId);
            invoice.set("serviceitem", Serviceitem.TICKET.getName());
            invoice.set("totalamount", total);
            invoice.set("invoicedate", now);
            invoice.set("invoicestatus", "0");
            invoices.add(invoice);
            // Company ids are gathered once each, and a missing company id is skipped.
            if (companyId != null && !companyIds.contains(companyId)) {
                companyIds.add(companyId);
            }
        }
        // All orders are saved in a single operation, and its result decides whether any relation
        // is written.
        operationResult = OperationServiceHelper.executeOperate("save", "er_invoiceorderbill",
            invoices.toArray(new DynamicObject[0]), OperateOption.create());
        // Relations need each order's primary key, so they are built only after a successful save.
        // On failure, no relation is written, but the jump filter is still set.
        if (operationResult.isSuccess()) {
            List<DynamicObject> relations = new ArrayList<>();
            int index = 0;
            for (List<DynamicObject> group : groups.values()) {
                // The index runs through the groups in the same order used to build the invoices,
                // so the nth group pairs with the nth order.
                DynamicObject invoice = invoices.get(index++);
                for (DynamicObject settle : group) {
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("er_invoicesettle_rel");
                    relation.set("invoiceid", invoice.getPkValue());
                    relation.set("settleid", settle.getPkValue());
                    relation.set("settleformid", settle.getDataEntityType().getName());
                    relation.set("serviceitem", Serviceitem.TICKET.getName());
                    // Each relation carries its own settlement's amount, while the order carries
                    // the sum of its group.
                    relation.set("totalamount", settle.get("totalamount"));
                    relations.add(relation);
                }
            }
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
        // Set on both success and failure, and it records the time of this run.
        jumpInvoiceFilter = new JumpInvoiceFilter(operationType, now, companyIds);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public JumpInvoiceFilter getJumpInvoiceFilter() {
        return jumpInvoiceFilter;
    }
}
