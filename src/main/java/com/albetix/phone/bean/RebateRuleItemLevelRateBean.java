/*
 * rebate_rate is a string and reads null until the field is filled.
 */
package com.albetix.phone.bean;

/**
 * The rebate rate, in percent, of one level band.
 */
public class RebateRuleItemLevelRateBean {
    private String rebate_rate;

    public String getRebate_rate() {
        return rebate_rate;
    }
}
