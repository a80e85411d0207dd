/*
 * Opens a text editor for a web note in an MXStackActivity and answers through the activity
 * result. editWebNote packs page name, session key and the wrapped page into the arguments;
 * onCreateView builds title, editor and Done button in code; onStart sets a cancelled result
 * first, and save replaces it with an OK result carrying the written file before finishing.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Edits a web note while its editing session (the session key of its lock) lasts. Saving writes
 * the note as HTML to the temp folder and returns it as the result's data with the action
 * "com.belrazo.action.UPDATE_WEB_NOTE"; the page comes back under "entity" whether saved or not,
 * so its lock can be released.
 */
public class WEditorFragment extends MXFragment {
    public static final String ACTION_UPDATE_WEB_NOTE = "com.belrazo.action.UPDATE_WEB_NOTE";

    public static void editWebNote(Activity activity, Fragment fragment, int requestCode, String pageName,
                                   String sessionKey, BinderPageVO page) {
        Bundle args = new Bundle();
        args.putString("page_name", pageName);
        args.putString("session_key", sessionKey);
        // Wrapped with Parceler so the page fits in the Bundle; whoever reads "entity" must unwrap
        // it with Parcels.unwrap.
        args.putParcelable("entity", Parcels.wrap(page));
        UIDevice.showAdaptiveUIForResult(activity, fragment, requestCode, MXStackActivity.class,
                WEditorFragment.class.getName(), args);
    }

    private EditText editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(getArguments().getString("page_name"));
        root.addView(title);
        editor = new EditText(inflater.getContext());
        editor.setId(R.id.web_note_editor);
        // Height 0 with weight 1 lets the editor fill all space left between the title and the
        // button.
        root.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button save = new Button(inflater.getContext());
        save.setId(R.id.btn_web_note_save);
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

    private Intent result() {
        Intent data = new Intent(ACTION_UPDATE_WEB_NOTE);
        // The cast selects the putExtra overload for Parcelable; the wrapped page is passed on as
        // it came in, so the caller unwraps the same page.
        data.putExtra("entity", (Parcelable) getArguments().getParcelable("entity"));
        return data;
    }

    private void save() {
        // The time in milliseconds keeps each save's file name apart from earlier saves.
        File file = new File(ApplicationDelegate.getTempFolder(), "webnote" + System.currentTimeMillis() + ".html");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // With TO_HTML_PARAGRAPH_LINES_CONSECUTIVE each line of the editor becomes its own
            // paragraph element; the HTML is stored as UTF-8.
            out.write(Html.toHtml(editor.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            showError(e.getMessage());
            // The activity stays open with the cancelled result from onStart still set, so the
            // user can try again.
            return;
        }
        Intent data = result();
        data.setData(Uri.fromFile(file));
        // This OK result replaces the cancelled one set in onStart.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /** Leaving without saving still hands the page back. */
    @Override
    public void onStart() {
        super.onStart();
        // Set again on every start, so a save must override it before finish, as save does.
        getActivity().setResult(Activity.RESULT_CANCELED, result());
    }
}
