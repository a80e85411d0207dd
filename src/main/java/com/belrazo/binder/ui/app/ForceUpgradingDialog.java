/*
 * Dialog that offers an app upgrade with an update button and a later button, and reports the
 * choice to its host. newInstance stores the upgrade type and APK name in the fragment arguments,
 * and onCreateView reads the type back. onClick dismisses the dialog before calling the host's
 * OnForceUpgradingListener, which is picked up in onAttach and dropped in onDetach.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.belrazo.sdk.R;

public class ForceUpgradingDialog extends DialogFragment implements View.OnClickListener {
    public static final String UPGRADE_TYPE = "upgrade_type";
    public static final int NORMAL_UPGRADE_TYPE = 2;
    public static final int FORCE_UPGRADE_TYPE = 1;

    public static final String APK_NAME = "apk_name";

    private OnForceUpgradingListener listener;

    /**
     * Stays NORMAL_UPGRADE_TYPE until onCreateView copies the argument in; clicks can only reach
     * onClick after that.
     */
    private int upgradeType = ForceUpgradingDialog.NORMAL_UPGRADE_TYPE;

    /**
     * Arguments, unlike fields, are restored when the fragment is recreated; build the dialog
     * here, since onCreateView and onClick call getArguments() without a null check.
     */
    public static ForceUpgradingDialog newInstance(int type, String apkName) {
        ForceUpgradingDialog f = new ForceUpgradingDialog();
        Bundle args = new Bundle();
        args.putInt(UPGRADE_TYPE, type);
        args.putString(APK_NAME, apkName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        // Only a host that implements the listener receives results; otherwise the buttons just
        // dismiss.
        if (context instanceof OnForceUpgradingListener) {
            listener = (OnForceUpgradingListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            super.dismiss();
            if (listener != null) {
                // Type 1 calls onVersionUpgradeNow without a name and type 2 passes the stored APK
                // name; any other type only dismisses.
                if (upgradeType == FORCE_UPGRADE_TYPE) {
                    listener.onVersionUpgradeNow();
                } else if (upgradeType == NORMAL_UPGRADE_TYPE) {
                    listener.onNormalVersionUpgradeNow(getArguments().getString(APK_NAME));
                }
            }
        } else if (id == R.id.btn_later) {
            super.dismiss();
            if (listener != null) {
                listener.onVersionUpgradeLater();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called here because DialogFragment applies its style when it creates the dialog, which
        // happens after onCreate.
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        upgradeType = getArguments().getInt(UPGRADE_TYPE);
        View view = inflater.inflate(R.layout.layout_force_upgrading, container, false);
        Button btn = (Button) view.findViewById(R.id.btn_update);
        btn.setOnClickListener(this);

        btn = (Button) view.findViewById(R.id.btn_later);
        btn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface OnForceUpgradingListener {
        public void onVersionUpgradeNow();

        public void onNormalVersionUpgradeNow(String apkName);

        public void onVersionUpgradeLater();
    }
}
