/*
 * Empty bill plugin that adds nothing to AbstractBillPlugIn.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import kd.bos.bill.AbstractBillPlugIn;

public class TripExpenseSupFormPlugin extends AbstractBillPlugIn {
}
