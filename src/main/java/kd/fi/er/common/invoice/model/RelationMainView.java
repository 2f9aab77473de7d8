package kd.fi.er.common.invoice.model;

/**
 * 查看发票与费用关系时的主视角
 */
public enum RelationMainView {

    /** 以费用明细为主 */
    VIEW_EXPENSE,
    /** 以发票为主 */
    VIEW_INVOICE
}
