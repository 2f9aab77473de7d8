/*
 * Holds one standard's area, type, amounts, currency id and out-of-control flag, and formats them
 * into a readable line. The setters, which the full constructor also uses, turn a null amount into
 * zero and a null flag into false, so the getters and the description code never see null for
 * those fields. The description loads the currency by its id from cache to show the currency's
 * number.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The standard that holds for one expense: its trip area and standard type, the amount and the
 * high-season amount in the standard's currency (by id), and whether the traveller is out of standard
 * control.
 */
public class TripStandardDetail {

    private DynamicObject tripArea;
    private DynamicObject tripstandardtype;
    /** Id of the standard's currency. */
    private String currency;
    private BigDecimal standardamount = BigDecimal.ZERO;
    private BigDecimal highSeasonStandardamount = BigDecimal.ZERO;
    private Boolean userOutStdCtrl = Boolean.FALSE;

    public TripStandardDetail() {
    }

    public TripStandardDetail(DynamicObject tripArea, DynamicObject tripstandardtype, String currency,
            BigDecimal standardamount, BigDecimal highSeasonStandardamount, Boolean userOutStdCtrl) {
        this.tripArea = tripArea;
        this.tripstandardtype = tripstandardtype;
        this.currency = currency;
        // Going through the setters gives null arguments the same zero and false defaults as later
        // sets.
        setStandardamount(standardamount);
        setHighSeasonStandardamount(highSeasonStandardamount);
        setUserOutStdCtrl(userOutStdCtrl);
    }

    public DynamicObject getTripArea() {
        return tripArea;
    }

    public void setTripArea(DynamicObject tripArea) {
        this.tripArea = tripArea;
    }

    public DynamicObject getTripstandardtype() {
        return tripstandardtype;
    }

    public void setTripstandardtype(DynamicObject tripstandardtype) {
        this.tripstandardtype = tripstandardtype;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getStandardamount() {
        return standardamount;
    }

    public void setStandardamount(BigDecimal standardamount) {
        this.standardamount = standardamount == null ? BigDecimal.ZERO : standardamount;
    }

    public BigDecimal getHighSeasonStandardamount() {
        return highSeasonStandardamount;
    }

    public void setHighSeasonStandardamount(BigDecimal highSeasonStandardamount) {
        this.highSeasonStandardamount = highSeasonStandardamount == null ? BigDecimal.ZERO : highSeasonStandardamount;
    }

    public Boolean getUserOutStdCtrl() {
        return userOutStdCtrl;
    }

    public void setUserOutStdCtrl(Boolean userOutStdCtrl) {
        this.userOutStdCtrl = userOutStdCtrl == null ? Boolean.FALSE : userOutStdCtrl;
    }

    /** "area standard type: amount currency", e.g. "一类地区 住宿: 300.00 CNY". */
    public String getStdDetailDes() {
        return describe(standardamount);
    }

    /** The standard followed by the high-season standard, when there is one. */
    public String getStdAndHighSeasonDetailDes() {
        // A high-season amount of zero or below, including the default when none was given, counts
        // as none. A standard of 300 with 0 gives only the standard part; 300 with 450 gives the
        // 300.00 part, "; " and the 450.00 part.
        if (highSeasonStandardamount.compareTo(BigDecimal.ZERO) <= 0) {
            return getStdDetailDes();
        }
        return getStdDetailDes() + "; " + describe(highSeasonStandardamount);
    }

    private String describe(BigDecimal amount) {
        StringBuilder builder = new StringBuilder();
        // A missing area or type is left out, so with neither the text begins directly with ": ".
        if (tripArea != null) {
            builder.append(tripArea.getString("name")).append(' ');
        }
        if (tripstandardtype != null) {
            builder.append(tripstandardtype.getString("name"));
        }
        // Rounds half up to two places and prints without an exponent, e.g. 299.995 becomes
        // "300.00".
        builder.append(": ").append(amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // The currency id must parse as a long, or Long.valueOf throws. A null or empty id skips
        // the lookup, and an id with no currency record adds nothing.
        if (currency != null && !currency.isEmpty()) {
            DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currency), "bd_currency");
            if (currencyObj != null) {
                builder.append(' ').append(currencyObj.getString("number"));
            }
        }
        return builder.toString();
    }
}
