/*
 * Placeholder activity that adds nothing to BaseActivity beyond calling its onCreate.
 */
package com.android.sds.txz;

import android.os.Bundle;

import com.android.sds.txz.base.BaseActivity;

public class RootAct extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
