package kd.fi.er.common.model.invoice;

/**
 * 费用明细与发票的对应关系：前者为费用明细的数量，后者为发票的数量
 */
public enum ItemInvoiceRelationEnum {

    /** 一条费用对应一张发票 */
    IsOneForOne,
    /** 一条费用对应多张发票 */
    IsOneForN,
    /** 多条费用对应一张发票 */
    IsNForOne,
    /** 多条费用对应多张发票 */
    IsNForN
}
