package com.elvarel.mmcurrencyexchange.models;

/**
 * A currency: its name, kyat per unit as a string that may hold commas ("2,100"), and the nation
 * code of its flag.
 */
public class CurrencyModel {
    private final String currency;
    private final String currencyValue;
    private final String nationCode;

    public CurrencyModel(String currency, String currencyValue, String nationCode) {
        this.currency = currency;
        this.currencyValue = currencyValue;
        this.nationCode = nationCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencyValue() {
        return currencyValue;
    }

    public String getNationCode() {
        return nationCode;
    }
}
