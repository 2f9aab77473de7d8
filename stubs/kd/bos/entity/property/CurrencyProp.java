// Stand-in for the host platform: a currency field (base data bd_currency).
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {

    public CurrencyProp() {
        setBaseEntityId("bd_currency");
    }
}
