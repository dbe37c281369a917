package com.albetix.phone.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public abstract class AbsActivity extends AppCompatActivity {
}
