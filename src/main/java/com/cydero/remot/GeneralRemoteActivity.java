/*
 * Activity that adds nothing to BaseActivity beyond calling its onCreate.
 */
package com.cydero.remot;

import android.os.Bundle;

public class GeneralRemoteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
