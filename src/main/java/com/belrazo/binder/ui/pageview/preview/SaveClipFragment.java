/*
 * Shows an optional message and an editable clip name, and on Done imports the recorded clip into
 * a binder folder through FileImportInteractor. onCreateView builds the views from the arguments.
 * save() reads the same arguments again, builds a BinderObject from the entity's id, resolves the
 * target folder and calls createClipFile. The callback hides progress and then either closes the
 * activity or shows the error.
 */
package com.belrazo.binder.ui.pageview.preview;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

/**
 * Saves a recorded clip to the binder (argument "entity": the binder's ids) in the folder of the
 * argument "folder", under the name the user gives (argument "recordName" to start with). The
 * clip is the file of "path", "duration" ms long, "video_width" x "video_height"; "message"
 * says why recording stopped, when it stopped by itself.
 */
public class SaveClipFragment extends MXFragment {
    /**
     * Kept so save() can read the name the user typed.
     */
    private EditText nameInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        String message = args.getString("message");
        // When the message argument is null or empty, no message view is added and only the name
        // field and button appear.
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(inflater.getContext());
            messageView.setId(R.id.tv_clip_message);
            messageView.setText(message);
            root.addView(messageView);
        }
        nameInput = new EditText(inflater.getContext());
        nameInput.setId(R.id.et_clip_name);
        nameInput.setText(args.getString("recordName"));
        root.addView(nameInput);
        Button save = new Button(inflater.getContext());
        save.setId(R.id.btn_clip_save);
        save.setText(R.string.Done);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(save);
        mRootView = root;
        return root;
    }

    private void save() {
        Bundle args = getArguments();
        String name = nameInput.getText().toString().trim();
        // A name left blank, or made only of spaces, falls back to the argument recordName.
        if (name.isEmpty()) {
            name = args.getString("recordName");
        }
        EntityVO entity = (EntityVO) Parcels.unwrap(args.getParcelable("entity"));
        BinderObject binder = new BinderObject();
        // Only the binder's object id is carried over; the interactor is initialised with this new
        // BinderObject before createClipFile is called.
        binder.setObjectId(entity.getObjectId());
        Parcelable folderParcel = args.getParcelable("folder");
        Object folderVO = folderParcel == null ? null : Parcels.unwrap(folderParcel);
        // A missing folder argument, or one that does not unwrap to a BinderFolderVO, passes a
        // null folder to createClipFile.
        BinderFolder folder = folderVO instanceof BinderFolderVO ? ((BinderFolderVO) folderVO).toBinderFolder() : null;
        FileImportInteractor interactor = new FileImportInteractorImpl();
        interactor.init(binder);
        showProgress();
        interactor.createClipFile(folder, args.getString("path"), name, args.getInt("video_width"),
                args.getInt("video_height"), null, null, args.getLong("duration"), false, null,
                new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile result) {
                        hideProgress();
                        // The callback can arrive after the fragment has left its activity.
                        // Progress is hidden either way, but the toast and finish only run while
                        // an activity is attached.
                        if (getActivity() != null) {
                            UIDevice.showShortToast(getActivity(), R.string.Clip_saved);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideProgress();
                        if (getActivity() != null) {
                            // The activity stays open on error, so the user can edit the name and
                            // save again.
                            showError(message);
                        }
                    }
                });
    }
}
