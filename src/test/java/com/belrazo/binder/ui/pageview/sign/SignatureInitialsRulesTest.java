/*
 * Tests the initials-and-signature screen shown before signing. openScreen gives Ann stored
 * initials and a signature file, clears the cached signature path, and creates a signature file
 * from Bob with a signee for Ann. It then opens SignatureInitialsFragment with the sign-now and
 * anonymous flags. acceptEnabled idles before it reads the Accept button, so work queued by a text
 * change has run. The tests cover when Accept turns on, what it saves, the anonymous path through
 * the signature editor, and the alert that closes the screen when the file is deleted. The @After
 * hook clears the shared signature path so one test's path does not carry into the next.
 */
package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The rules of the initials-and-signature screen that comes before signing a file. */
@RunWith(RobolectricTestRunner.class)
public class SignatureInitialsRulesTest extends SdkScreenTest {
    private Store.Obj file, signee;
    private Fragment screen;
    private EditText initials;

    /** Ann, with initials "AL" and a stored signature, opens Bob's file sent to her. */
    private void openScreen(boolean signNow, boolean anonymous) throws Exception {
        // A small temporary file, so the stored signature path names a file that exists.
        File signature = File.createTempFile("sig", ".png");
        Files.write(signature.toPath(), new byte[]{1, 2, 3});
        store.get(ann).set("initials_text", "AL").set("signature", signature.getPath());
        // The signature path lives on a shared singleton, so it is cleared before the screen
        // opens.
        AnnotationDataMgr.getInstance().setMySignaturePath(null);
        file = store.create("file", binderId).set("name", "Deal.pdf").set("is_signature", true)
                .set("sign_status", 20).set("creator", bob);
        file.addTo("pages", store.create("page", binderId).set("file", file.id).set("type", 1).id);
        store.get(binderId).addTo("signature_files", file.id);
        // The signee points at the file through current_signature, and the file lists the signee.
        signee = store.create("signee", binderId).set("actor", ann).set("current_signature", file.id);
        file.addTo("signees", signee.id);
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.setObjectId(binderId);
        fileVO.setItemId(file.id);
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        args.putBoolean("key_sign_now", signNow);
        args.putBoolean("key_anonymous_sign", anonymous);
        // The fragment is kept so the anonymous test can hand it an editor result directly.
        screen = open(SignatureInitialsFragment.class, args);
        initials = controller.get().findViewById(R.id.ab_editText);
    }

    @After
    public void noSignature() {
        AnnotationDataMgr.getInstance().setMySignaturePath(null);
    }

    private boolean acceptEnabled() {
        idle();
        return controller.get().findViewById(R.id.accept_signature).isEnabled();
    }

    @Test
    public void acceptNeedsInitialsAndASignatureAndSavesThemOnTheSignee() throws Exception {
        openScreen(true, false);
        assertEquals("AL", initials.getText().toString());
        // Accept is polled rather than checked once; with "AL" prefilled, it must turn on once the
        // screen is ready.
        waitFor(this::acceptEnabled);
        // Whitespace-only initials count as empty and disable Accept.
        initials.setText("  ");
        assertFalse(acceptEnabled());
        // "A " has a visible character and enables Accept; the trailing space is saved as typed.
        initials.setText("A ");
        assertTrue(acceptEnabled());
        controller.get().findViewById(R.id.accept_signature).performClick();
        waitFor(() -> controller.get().isFinishing());
        // the raw text is saved, to her profile and to the signee, with her stored signature
        assertEquals("A ", store.get(ann).str("initials_text"));
        assertEquals("A ", signee.str("initials_text"));
        assertEquals(AnnotationDataMgr.getInstance().getMySignaturePath(), signee.str("signature"));
        assertTrue(new File(signee.str("signature")).isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void anAnonymousSignerSignsWithTheSignatureDrawnHere() throws Exception {
        openScreen(false, true);
        // nothing prefilled, no stored signature looked up
        assertEquals("", initials.getText().toString());
        initials.setText("DL");
        // Initials alone are not enough, because an anonymous signer has no stored signature.
        assertFalse(acceptEnabled());
        // a second tap within two seconds opens no second editor
        controller.get().findViewById(R.id.signature_image).performClick();
        controller.get().findViewById(R.id.signature_layout).performClick();
        int editors = 0;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
            editors += SignatureFragment.class.getName().equals(next.intent.getStringExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_CLAZZ)) ? 1 : 0;
        }
        assertEquals(1, editors);
        File drawn = File.createTempFile("drawn", ".png");
        // Gives the fragment an OK result carrying the drawn file's path, as the editor would
        // return it.
        screen.onActivityResult(202, Activity.RESULT_OK, new Intent().putExtra("KEY_SIGN_FILE_PATH", drawn.getPath()));
        // typing keeps the drawn signature
        initials.setText("D");
        assertTrue(acceptEnabled());
        // The drawn path is kept on the shared data manager and survives the later typing.
        assertEquals(drawn.getPath(), AnnotationDataMgr.getInstance().getMySignaturePath());
        controller.get().findViewById(R.id.accept_signature).performClick();
        waitFor(() -> controller.get().isFinishing());
        assertEquals("D", signee.str("initials_text"));
        assertEquals(drawn.getPath(), signee.str("signature"));
        // The profile keeps "AL": an anonymous signature changes only the signee.
        assertEquals("AL", store.get(ann).str("initials_text"));
        // not signing now: the file opens for signing
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deletingTheFileAlertsWithItsCreatorAndClosesTheScreen() throws Exception {
        openScreen(true, false);
        // The store loses the file first, then the delete is published, and idle lets the screen
        // react.
        store.get(binderId).removeFrom("signature_files", file.id);
        server.publish(new Server.Change(binderId, "signature_files", file.id, "DELETE", null));
        idle();
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        // The alert text is the file_has_deleted string filled in with the creator's full name.
        assertEquals(app.getString(R.string.file_has_deleted, "Bob Ray"),
                ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Cancelling the alert closes the screen as well.
        alert.cancel();
        idle();
        assertTrue(controller.get().isFinishing());
    }
}
