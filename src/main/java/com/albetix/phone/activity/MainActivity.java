/*
 * The launcher activity; after the base setup, onCreate only calls RebateDialog.show with itself.
 */
package com.albetix.phone.activity;

import android.os.Bundle;

/**
 * Launcher: opens the rebate sheet.
 */
public class MainActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RebateDialog.show(this);
    }
}
