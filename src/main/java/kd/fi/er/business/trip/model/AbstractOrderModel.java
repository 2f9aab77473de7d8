package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * What every travel order has, whatever its kind: its number, the request it belongs to, the
 * supplier, the date and the amount. The operation types are the kinds of business an order or a
 * trip expense item is for; an expense item names the ones it takes, comma separated
 * ("operationtype").
 */
public abstract class AbstractOrderModel {

    /** Kinds of business of an order or a trip expense item. */
    public enum OperationType {
        /** 酒店 */
        A("1"),
        /** 机票 */
        B("2"),
        /** 用车 */
        C("3"),
        /** 火车 */
        D("4"),
        /** 用餐 */
        E("5"),
        /** 轮船 */
        F("6"),
        /** 服务费 */
        G("7");

        private final String key;

        OperationType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private String ordernum;
    private String oabillnum;
    private String server;
    private Date orderdate;
    private BigDecimal totalamount;

    /** The kind of business of the order. */
    public abstract OperationType getOperationType();

    public String getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(String ordernum) {
        this.ordernum = ordernum;
    }

    public String getOabillnum() {
        return oabillnum;
    }

    public void setOabillnum(String oabillnum) {
        this.oabillnum = oabillnum;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Date getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(Date orderdate) {
        this.orderdate = orderdate;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }
}
