/*
 * Screen where a signer enters initials and chooses or draws a signature before signing a file.
 * onCreate unwraps the binder object and signature file from the arguments and builds the
 * presenter, which also subscribes to signature-file changes. onViewCreated binds the views and
 * attaches itself to the presenter; for a signer who is not anonymous it then loads the saved
 * initials and signature. The current signature path lives in the AnnotationDataMgr singleton,
 * which this screen, the presenter and the editor result all write. Accept hands the initials to
 * the presenter, whose chain ends in gotoSign or showSomeError.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

public class SignatureInitialsFragment extends MXFragment implements SignatureInitialsView,
    SimpleBarConfigurationFactory, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private SignatureInitialsPresenter presenter;
    /**
     * Debounce for opening the signature editor: a tap within pickIntervalMillis of the last
     * launch is ignored.
     */
    private long lastPickTime = 0;
    private int pickIntervalMillis = 2000;

    /**
     * When true, gotoSign only returns RESULT_OK to the host activity instead of opening the
     * sign-at-file screen.
     */
    private boolean signNow;
    private TextInputEditText initialsInput;
    private ConstraintLayout signatureLayout;
    private BrandingBgButton acceptButton;
    private ImageView signatureImage;
    private ImageView signatureDeleteImage;

    private BinderObject binderObject;
    private SignatureFile signatureFile;
    /**
     * An anonymous signer gets no saved initials or signature from the profile, and the presenter
     * skips the profile initials update.
     */
    private boolean anonymousSign;

    public SignatureInitialsFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mRootView is assigned in onCreateView, which runs before this method.
        initialsInput = (TextInputEditText) mRootView.findViewById(R.id.ab_editText);
        initialsInput.addTextChangedListener(this);

        signatureLayout = (ConstraintLayout) mRootView.findViewById(R.id.signature_layout);
        signatureLayout.setOnClickListener(this);
        signatureLayout.setOnFocusChangeListener(this);

        signatureImage = (ImageView) mRootView.findViewById(R.id.signature_image);
        signatureImage.setOnClickListener(this);

        signatureDeleteImage = (ImageView) mRootView.findViewById(R.id.signature_image_delete);
        signatureDeleteImage.setOnClickListener(this);

        acceptButton = (BrandingBgButton) mRootView.findViewById(R.id.accept_signature);
        acceptButton.setOnClickListener(this);

        // The view must be attached before getInitials and getSignaturePath, because
        // getSignaturePath delivers its result through the attached view.
        if (presenter != null) {
            presenter.onViewCreate(this);
            if (!anonymousSign) {
                showInitials(presenter.getInitials());
                presenter.getSignaturePath();
            }
            // If getSignaturePath started a download, this first check may run without a path; the
            // later showSignature checks again.
            updateAcceptButton();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 202 is the request code passed in openSignatureEditor; a cancelled editor leaves the
        // current signature unchanged.
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            String sign_file = data.getStringExtra("KEY_SIGN_FILE_PATH");
            // The path is stored before the button check, so updateAcceptButton sees the new
            // signature.
            AnnotationDataMgr.getInstance().setMySignaturePath(sign_file);
            if (null != signatureImage) {
                MXImageLoader.load(sign_file, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);

                updateAcceptButton();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Each wrapped object is optional; when one is absent, binderObject or signatureFile stays
        // null.
        BinderObjectVO binderObjectVO = Parcels.unwrap(args.getParcelable("BinderObjectVO"));
        if (binderObjectVO != null) {
            binderObject = binderObjectVO.toBinderObject();
        }

        BinderFileVO binderFileVO = Parcels.unwrap(args.getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }

        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymousSign = getArguments().getBoolean("key_anonymous_sign", false);

        // initialize stores the file, its signee and the profile interactor used by later calls;
        // setsSignatureFileCallback subscribes so that deleting this file leads to
        // showFileWasDeletedError.
        presenter = new SignatureInitialsPresentImpl();
        ((SignatureInitialsPresentImpl) presenter).initialize(signatureFile);
        ((SignatureInitialsPresentImpl) presenter).setsSignatureFileCallback(binderObject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.signature_initials_fragment, container, false);
        return mRootView;
    }

    /**
     * Detaching the view makes the presenter drop results that arrive later; the subscription is
     * released separately in onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            getActivity().finish();
        } else if (v.getId() == R.id.accept_signature) {
            // The raw text is sent untrimmed, while the enable check trims: "  " keeps the button
            // disabled, but "AB " is sent as "AB ".
            presenter.createInitials(initialsInput.getText().toString(), anonymousSign);
        } else if (v.getId() == R.id.signature_image_delete && presenter != null) {
            presenter.clearSignature();
        } else if (v.getId() == R.id.signature_image || v.getId() == R.id.signature_layout) {
            openSignatureEditor();
        }
    }

    private void updateAcceptButton() {
        // Enabled only when the trimmed initials and the shared signature path are both non-empty;
        // for example, initials "JD" with no signature yet leave the button disabled.
        boolean enable = initialsInput != null && !TextUtils.isEmpty(initialsInput.getText().toString().trim());
        enable &= !TextUtils.isEmpty(AnnotationDataMgr.getInstance().getMySignaturePath());
        if (acceptButton != null) {
            acceptButton.setEnabled(enable);
        }
    }

    private void openSignatureEditor() {
        // Example: launches at t=1000 and a tap at t=2500 give 1500, which is not above 2000, so
        // the tap is ignored; lastPickTime changes only when the editor opens.
        if ((System.currentTimeMillis() - lastPickTime) > pickIntervalMillis) {
            Bundle args = new Bundle();
            // The editor's result returns to onActivityResult with request code 202.
            args.putBoolean("isAnonymous", anonymousSign);
            // launch another fragment within a activity
            UIDevice.showAdaptiveUIForResult(this.getActivity(),
                this, 202,
                Navigator.getActivity(8),
                SignatureFragment.class.getName(),
                args);
            lastPickTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke re-runs getSignaturePath, which ends in showSignature and
        // updateAcceptButton, so the button tracks typing. With no local signature, each keystroke
        // starts a download. An anonymous signer keeps the signature drawn here.
        if (presenter != null && !anonymousSign) {
            presenter.getSignaturePath();
        } else {
            updateAcceptButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * setText triggers onTextChanged, so for a signer who is not anonymous, showing initials also
     * re-runs getSignaturePath; the cursor is then moved to the end.
     */
    @Override
    public void showInitials(String text) {
        if (initialsInput != null) {
            initialsInput.setText(text);
            if (!TextUtils.isEmpty(text)) {
                initialsInput.setSelection(text.length());
            }
        }
    }

    /**
     * The path goes into the shared store before the button check; the presenter calls this with a
     * cached or freshly downloaded path.
     */
    @Override
    public void showSignature(String path) {
        AnnotationDataMgr.getInstance().setMySignaturePath(path);
        if (signatureImage != null) {
            MXImageLoader.load(path, 0, 0, signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
        }
        updateAcceptButton();
    }

    /**
     * Called by the presenter once the signee's signature update succeeds; the adaptive UI is
     * dismissed in both branches.
     */
    @Override
    public void gotoSign() {
        if (signNow) {
            getActivity().setResult(Activity.RESULT_OK, null);
        } else {
            Navigator.navigateToSignAtFile(getActivity(), binderObject, signatureFile, false); //goto sign
        }
        UIDevice.destroyAdaptiveUI(this.getActivity());
    }

    @Override
    public void showFileWasDeletedError(String name) {
        // Cancelling the alert finishes the activity, because the file being signed is gone.
        MXAlertDialog.showAlert(getContext(),
            getString(R.string.file_has_deleted, name), R.string.OK,
            new MXAlertDialog.OnAlertDialogListener() {
                @Override
                public void onCancelled() {
                    getActivity().finish();
                }
            });
    }

    @Override
    public void showSomeError() {
        // Uses the application context rather than the fragment's.
        Toast.makeText(ApplicationDelegate.getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public void clearSignatureResult(boolean isCleared) {
        // On failure nothing changes. On success the presenter has already cleared the shared
        // path, so updateAcceptButton disables the button before the image is removed.
        if (isCleared && signatureImage != null) {
            updateAcceptButton();
            signatureImage.setImageDrawable(null);
        }
    }

    /**
     * Bar shows the sign-document title and a Cancel left button.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Sign_Document);
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
            }
        };
    }
}
