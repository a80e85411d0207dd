package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the signing screens, as MXStackActivity hosts the others.
 */
public class MXSignActivity extends MXStackActivity {
}
