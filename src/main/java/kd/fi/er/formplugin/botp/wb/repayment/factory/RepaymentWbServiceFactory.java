package kd.fi.er.formplugin.botp.wb.repayment.factory;

import kd.fi.er.formplugin.botp.wb.repayment.service.AbstractRepaymentWbService;
import kd.fi.er.formplugin.botp.wb.repayment.service.RepaymentWbTripReqBillService;

/**
 * The write-back service of a repayment, by the kind of loan it repays.
 */
public class RepaymentWbServiceFactory {

    private RepaymentWbServiceFactory() {
    }

    /**
     * Trip requests that borrow have their own service; daily loans and prepayments, whose rows
     * are expense rows, use the base one. Other bills have none (null).
     */
    public static AbstractRepaymentWbService getInstance(String entityName, String opType) {
        // A null name gives null, as does a name that matches no prefix.
        if (entityName == null) {
            return null;
        }
        // Matched by prefix, so every entity whose name begins with er_tripreqbill gets this
        // service.
        if (entityName.startsWith("er_tripreqbill")) {
            return new RepaymentWbTripReqBillService(opType);
        }
        if (entityName.startsWith("er_dailyloanbill") || entityName.startsWith("er_prepaybill")) {
            // The base is abstract, so an empty subclass is made; its initializer sets the
            // inherited opType.
            return new AbstractRepaymentWbService() {
                {
                    this.opType = opType;
                }
            };
        }
        return null;
    }
}
