package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.sdk.R;

/**
 * Asks why the user declines to sign a file (arguments KEY_SIGN_FILE and BinderObjectVO). Decline
 * ends the screen with RESULT_OK and the reason in the extra KEY_DECLINE_REASON.
 */
public class DeclineSignReasonFragment extends MXFragment {
    public static final String KEY_DECLINE_REASON = "KEY_DECLINE_REASON";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText reason = new EditText(root.getContext());
        reason.setId(R.id.editText);
        reason.setHint(R.string.Decline_Reason);
        root.addView(reason);
        Button decline = new Button(root.getContext());
        decline.setId(R.id.btn_decline);
        decline.setText(R.string.Decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_DECLINE_REASON, reason.getText().toString()));
                activity.finish();
            }
        });
        root.addView(decline);
        mRootView = root;
        return root;
    }
}
