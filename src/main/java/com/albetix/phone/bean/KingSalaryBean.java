/*
 * level has only a getter and reads null until the field is filled.
 */
package com.albetix.phone.bean;

/**
 * The user's VIP level.
 */
public class KingSalaryBean {
    private String level;

    public String getLevel() {
        return level;
    }
}
