package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Drawing source bills into the bill being edited.
 */
public class BotpDrawServiceUtil {

    private static final String LOAN_BILL = "er_dailyloanbill";
    private static final String[] APPLY_BILLS = {"er_dailyapplybill", "er_tripreqbill"};

    private BotpDrawServiceUtil() {
    }

    /** The arguments to draw the chosen source rows into the target page, by the default rule. */
    public static DrawArgs buildDrawArgs(String sourceEntity, String targetEntity, IFormView targetView,
        ListSelectedRowCollection rows) {
        return buildDrawArgs(sourceEntity, targetEntity, targetView, rows, null);
    }

    /** The arguments to draw the chosen source rows into the target page by the rule. */
    public static DrawArgs buildDrawArgs(String sourceEntity, String targetEntity, IFormView targetView,
        ListSelectedRowCollection rows, String ruleId) {
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        // The chosen rows are added to the rows DrawArgs already holds.
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(targetView.getPageId());
        // A null rule leaves the choice of rule to the draw itself.
        if (ruleId != null) {
            args.setRuleId(ruleId);
        }
        args.setBuildConvReport(true);
        return args;
    }

    /** The target bills the draw built, with their referenced data, are added to the list. */
    public static void dealResult(ConvertOperationResult result, List<DynamicObject> resultList, BillEntityType targetType) {
        // Loading referenced data fills the base data fields of the target bills, not only their
        // ids.
        IRefrencedataProvider refProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                BusinessDataReader.loadRefence(dataEntitys, type);
            }
        };
        List<DynamicObject> targets = result.loadTargetDataObjects(refProvider, targetType);
        if (targets != null) {
            resultList.addAll(targets);
        }
        // Released only after the targets are copied into the list.
        result.release(refProvider, targetType);
    }

    /** The target bills the draw built go into the bill on the view. */
    public static void dealResult(ConvertOperationResult result, IFormView targetView, DrawArgs args) {
        if (targetView == null) {
            return;
        }
        IDataModel model = targetView.getModel();
        List<DynamicObject> targets = new ArrayList<>();
        // The target type is the entity of the bill on the view. The model must be a bill model
        // for the push below.
        dealResult(result, targets, (BillEntityType) model.getDataEntityType());
        // Each built bill is pushed into the model. The view is refreshed once afterwards.
        for (DynamicObject target : targets) {
            ((IBillModel) model).push(target);
        }
        targetView.updateView();
    }

    /** Whether one of the bills (id to number) has a bill of the target entity below it. */
    public static boolean existDownBill(Map<Long, String> bills, String sourceEntity, String targetEntity) {
        // No bills means no lookup and false.
        if (bills == null || bills.isEmpty()) {
            return false;
        }
        // One tracker lookup covers all the bills.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(sourceEntity,
            bills.keySet().toArray(new Long[0]));
        return targets != null && targets.get(targetEntity) != null && !targets.get(targetEntity).isEmpty();
    }

    /**
     * The entity of the bill with the id that the bill on the view was drawn from, or null when it
     * was not drawn from it.
     */
    public static String getOpenBillType(Long sourceBillId, IFormView view) {
        // A bill without a primary key, e.g. one not yet saved, gives null.
        Long billId = ErCommonUtils.getPk(view.getModel().getDataEntity().getPkValue());
        if (billId == null || sourceBillId == null) {
            return null;
        }
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(view.getEntityId(), new Long[] {billId});
        if (sources == null) {
            return null;
        }
        // The first entity whose sources contain the id is returned.
        for (Map.Entry<String, HashSet<Long>> entry : sources.entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(sourceBillId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Leaves out the application bills (by id) that already have a loan bill below them. Loan bills
     * that are still drafts count only when asked to.
     */
    public static void removeExistDownLoanBill(Map<Long, List<Map<String, Object>>> showDataMap, boolean includeDrafts) {
        if (showDataMap == null || showDataMap.isEmpty()) {
            return;
        }
        // The ids are copied out first because entries are removed from the map later.
        Long[] billIds = showDataMap.keySet().toArray(new Long[0]);
        Set<Long> loanIds = new HashSet<>();
        Map<Long, Set<Long>> loansOfBill = new HashMap<>();
        // Each id is looked up under every application entity, one tracker call per pair: 10 bills
        // make 20 calls. Loans found under either entity are merged per bill.
        for (String applyEntity : APPLY_BILLS) {
            for (Long billId : billIds) {
                Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(applyEntity, new Long[] {billId});
                if (targets != null && targets.get(LOAN_BILL) != null && !targets.get(LOAN_BILL).isEmpty()) {
                    loansOfBill.computeIfAbsent(billId, k -> new HashSet<>()).addAll(targets.get(LOAN_BILL));
                    loanIds.addAll(targets.get(LOAN_BILL));
                }
            }
        }
        // Without any loans the map is left as it is and no query runs.
        if (loanIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", loanIds);
        if (!includeDrafts) {
            // Unless includeDrafts is set, loan bills with status "A" do not count.
            filter.and(new QFilter("billstatus", "not in", new ArrayList<>(Arrays.asList("A"))));
        }
        Set<Long> countedLoans = new HashSet<>();
        for (DynamicObject loan : QueryServiceHelper.query(LOAN_BILL, "id", new QFilter[] {filter})) {
            countedLoans.add(loan.getLong("id"));
        }
        Iterator<Map.Entry<Long, List<Map<String, Object>>>> iterator = showDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            // A bill leaves the map as soon as one of its loans counts. Bills without loans stay.
            Set<Long> loans = loansOfBill.get(iterator.next().getKey());
            if (loans != null) {
                for (Long loan : loans) {
                    if (countedLoans.contains(loan)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }
}
