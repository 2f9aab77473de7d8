package kd.fi.er.formplugin.pool;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the expense record pages (PC and mobile) of the expense pool: a record is a bill of its
 * own, edited with the bill events of the host; each page adds how it shows the record.
 */
public class BaseExpesePoolBillPlugin extends AbstractBillPlugIn {
}
