/*
 * Drives signer choice from the viewer's sign button through to the signee records in the store,
 * under Robolectric. chooser() presses the sign button, stores the new signature file's id in the
 * shared field file, checks that the started intent targets MXSignActivity showing
 * SelectSignersFragment, and builds that activity. pick and proceed then act on it, so each test
 * calls chooser first. The tests check the chooser's result code, the signees written for file,
 * their order after a drag, and what the viewer does once that result is fed back to it.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SelectSignersFragment;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Choosing the signers of a new file to sign, from the viewer. */
@RunWith(RobolectricTestRunner.class)
public class PagerChooseSignersTest extends PagerTestBase {
    @After
    public void noStage() {
        // The sign stage lives on a singleton that outlives each test, so resetting it to 0 keeps
        // a stage reached here, such as 4 in the last test, from carrying into the next one.
        AnnotationDataMgr.getInstance().setSignStage(0);
    }

    /**
     * Id of the signature file that the sign button created. chooser sets it, and the tests' store
     * lookups read it, so it only holds a value after chooser has run.
     */
    private String file;

    /** The chooser that the viewer's sign button opens once it has made the file to sign. */
    private MXSignActivity chooser() throws Exception {
        openPlan();
        click(R.id.btn_page_sign);
        // Takes the first entry of the binder's "signature_files" list, so this relies on that
        // list holding only the file the click just made.
        file = store.get(binderId).list("signature_files").get(0);
        // The viewer starts the chooser for a result, so the intent is read from the
        // started-for-result queue rather than the plain started-activity queue.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MXSignActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SelectSignersFragment.class.getName(), screenOf(intent));
        // setup takes the chooser through create, start and resume, so the fragment named in the
        // intent is on screen before the test touches its views.
        MXSignActivity signers = Robolectric.buildActivity(MXSignActivity.class, intent).setup().get();
        idle();
        return signers;
    }

    /** Finds the member by name and adds them to the signers. */
    private void pick(MXSignActivity signers, String name) throws Exception {
        ((EditText) signers.findViewById(R.id.select_signer_input)).setText(name);
        // Typing a name fills the filter list asynchronously, so the wait idles the main looper
        // until at least one row exists.
        RecyclerView found = signers.findViewById(R.id.filter_recyclerview);
        waitFor(() -> {
            idle();
            return found.getChildCount() > 0;
        });
        // Clicks the first filtered row, so the typed name must bring the intended member to the
        // top.
        found.getChildAt(0).performClick();
        idle();
    }

    /**
     * Presses continue and idles until the chooser is finishing, which is when its result code and
     * the new signees are already in place.
     */
    private void proceed(MXSignActivity signers) throws Exception {
        signers.findViewById(R.id.select_signer_continue).performClick();
        waitFor(() -> {
            idle();
            return signers.isFinishing();
        });
    }

    @Test
    public void chosenSignersBecomeTheFilesSigneesAndGetTheirFields() throws Exception {
        MXSignActivity signers = chooser();
        pick(signers, "Bob");
        proceed(signers);
        assertEquals(Activity.RESULT_OK, shadowOf(signers).getResultCode());
        List<String> signees = store.get(file).list("signees");
        assertEquals(1, signees.size());
        assertEquals(bob, store.get(signees.get(0)).str("actor"));
        // back in the viewer Bob's fields are placed: the strip shows him, five field buttons
        shadowOf(controller.get()).receiveResult(signers.getIntent(), shadowOf(signers).getResultCode(), null);
        later(500);
        RecyclerView strip = view(R.id.signee_recyclerview);
        assertEquals(1, strip.getAdapter().getItemCount());
        // Robolectric does not lay views out by itself, so the strip is made visible, measured and
        // given a 1000 by 200 box; only then does its single row exist as a child to click.
        strip.setVisibility(View.VISIBLE);
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        strip.getChildAt(0).performClick();
        later(500);
        ViewGroup fields = view(R.id.sign_filed_layout);
        assertEquals(5, fields.getChildCount());
        assertTrue(fields.getChildAt(0) instanceof SignFieldButton);
    }

    @Test
    public void signersDraggedIntoAnotherOrderSignInThatOrder() throws Exception {
        MXSignActivity signers = chooser();
        pick(signers, "Bob");
        pick(signers, "Ann");
        // Turning the switch on makes the signing ordered, which the store keeps as the file's
        // is_order_sign flag.
        signers.findViewById(R.id.select_signer_switch).performClick();
        idle();
        assertTrue(store.get(file).flag("is_order_sign"));
        // Ann's row is held and dragged above Bob's
        RecyclerView list = signers.findViewById(R.id.select_signers);
        // Ann was picked second, so her row is the second child.
        View row = list.getChildAt(1);
        // The touch starts at the centre of Ann's row.
        float x = row.getWidth() / 2f, from = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Waiting a second after the down event lets the long-press time pass, so the list starts
        // a drag.
        later(1000);
        // The first move stays in place and the second goes a full row height plus one pixel
        // higher. For example, with 100 px rows and Ann centred at 150, the finger ends at 49,
        // past the middle of Bob's row.
        for (float y : new float[]{from, from - row.getHeight() - 1}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
        later(1000);
        proceed(signers);
        List<String> signees = store.get(file).list("signees");
        // Both actors are joined into one string, so a failure shows the whole order at once.
        assertEquals(ann + " " + bob, store.get(signees.get(0)).str("actor") + " " + store.get(signees.get(1)).str("actor"));
    }

    @Test
    public void annAsTheOnlySignerAcceptsHerInitialsAndSignsAtOnce() throws Exception {
        // Ann is given a small saved signature image before the chooser opens.
        java.io.File signature = new java.io.File(app.getCacheDir(), "ann-signature.png");
        java.nio.file.Files.write(signature.toPath(), new byte[]{1, 2, 3});
        store.get(ann).set("signature", signature.getPath());
        MXSignActivity signers = chooser();
        pick(signers, "Ann");
        proceed(signers);
        shadowOf(controller.get()).receiveResult(signers.getIntent(), shadowOf(signers).getResultCode(), null);
        // With Ann as the only signer, the next screen the viewer starts is expected to be the
        // initials screen.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment.class.getName(), screenOf(intent));
        MXSignActivity signing = Robolectric.buildActivity(MXSignActivity.class, intent).setup().get();
        ((EditText) signing.findViewById(R.id.ab_editText)).setText("AL");
        View accept = signing.findViewById(R.id.accept_signature);
        // Accept is polled until it becomes enabled after the initials are typed.
        waitFor(accept::isEnabled);
        accept.performClick();
        waitFor(signing::isFinishing);
        // The initials are stored on the file's first and only signee.
        assertEquals("AL", store.get(store.get(file).list("signees").get(0)).str("initials_text"));
        shadowOf(controller.get()).receiveResult(intent, shadowOf(signing).getResultCode(), null);
        later(500);
        // Feeding the signing result back to the viewer is expected to move the shared sign stage
        // to 4.
        assertEquals(4, AnnotationDataMgr.getInstance().getSignStage());
    }
}
