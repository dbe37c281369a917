/*
 * Reads the API base URL and the currency settings from JVM system properties on every call, so a
 * property changed at run time takes effect on the next call.
 */
package com.albetix.phone;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * The app's settings: the API server's base URL ("albetix.api"), and the local currency's rate
 * to the amounts the server sends ("albetix.rate") and its symbol ("albetix.symbol").
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getHost() {
        return System.getProperty("albetix.api", "http://127.0.0.1:8080/api/");
    }

    /**
     * The amount times the rate, grouped with at most two decimals, after the symbol when
     * withSymbol is true: "1000" at rate 56 gives "₱56,000".
     */
    public String exchangeLocalMoney(String money, boolean withSymbol) {
        BigDecimal rate = new BigDecimal(System.getProperty("albetix.rate", "1"));
        // Uses exact BigDecimal math, then the default locale's grouping: "1234.5" at rate 2 gives
        // "2,469". A money string that is not a number throws NumberFormatException.
        String local = new DecimalFormat("#,##0.##").format(new BigDecimal(money).multiply(rate));
        return withSymbol ? System.getProperty("albetix.symbol", "₱") + local : local;
    }
}
