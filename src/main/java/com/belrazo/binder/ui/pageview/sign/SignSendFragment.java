/*
 * Confirmation screen after a document is sent: the action bar is titled Document Sent, and a
 * finish button tears down the adaptive UI with UIDevice.destroyAdaptiveUI. No activity result is
 * set before closing.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

public class SignSendFragment extends MXFragment implements SimpleBarConfigurationFactory {

    private BrandingBgButton finishButton;

    /**
     * Only a title is configured; no left or right action-bar button is set here.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean b) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Document_Sent);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.sign_field_send,container,false);
        return mRootView;
    }

    /**
     * The finish button is looked up in the view inflated by onCreateView, so that view must
     * contain send_finish.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        finishButton = (BrandingBgButton) mRootView.findViewById(R.id.send_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        });
    }
}
