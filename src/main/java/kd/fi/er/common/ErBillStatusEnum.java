package kd.fi.er.common;

/**
 * Bill status codes as they are stored in the "billstatus" field of every expense bill. The code is
 * the constant's name, so name() and toString() both give it.
 */
public enum ErBillStatusEnum {
    /** 暂存 */
    A,
    /** 已提交 */
    B,
    /** 审核中 */
    C,
    /** 等待修改 */
    D,
    /** 审核通过 */
    E,
    /** 等待付款 */
    F,
    /** 已付款 */
    G,
    /** 已废弃 */
    H,
    /** 已关闭 */
    I;
}
