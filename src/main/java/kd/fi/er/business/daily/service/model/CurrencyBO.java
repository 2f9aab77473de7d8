/*
 * Holds one currency's id, sign and amount precision, read once from the cached bd_currency record
 * in the constructor and never changed afterwards.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A currency as amounts are shown in it: its sign and amount precision (bd_currency).
 */
public class CurrencyBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private String sign = "";
    /**
     * These defaults stay for a null or zero id, or for a record that is not found: an empty sign
     * and two decimal places.
     */
    private int amtPrecision = 2;

    public CurrencyBO(Long currencyId) {
        this.id = currencyId;
        if (currencyId != null && currencyId != 0L) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if (currency != null) {
                this.sign = currency.getString("sign");
                this.amtPrecision = currency.getInt("amtprecision");
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getSign() {
        return sign;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }
}
