/*
 * Exercises the viewer's e-sign paths: the Sign button making a file to sign, placing and deleting
 * fields on it, and sending it. It also covers a signer filling, submitting or declining fields,
 * the signed file's menu, the signature-and-initials screen, and the presenter callbacks that run
 * once a file to sign is made. Screen tests open the viewer through the base class, or through
 * Navigator's signing entry points with a contract Bob sent to Ann, then drive it with clicks,
 * touches and drag events and check the store. The sign stage and the stored signature path live
 * in the AnnotationDataMgr singleton, so both are reset after each test. The callback tests skip
 * the screen and give the presenter a proxy view that writes down each call.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignSendFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The viewer's e-sign entry points, and the callbacks that make a file to sign. */
@RunWith(RobolectricTestRunner.class)
public class PagerSignTest extends PagerTestBase {
    @After
    public void noStage() {
        // The singleton outlives a test, so the stage and path one test sets would otherwise be
        // seen by the next; 0 and null put both back.
        AnnotationDataMgr.getInstance().setSignStage(0);
        AnnotationDataMgr.getInstance().setMySignaturePath(null);
    }

    @Test
    public void theSignButtonMakesAFileToSignAndStartsPlacingItsFields() throws Exception {
        openPlan();
        click(R.id.btn_page_sign);
        // The new signature file is read as the first entry of the binder's signature_files list.
        Store.Obj signed = store.get(store.get(binderId).list("signature_files").get(0));
        // It keeps the source file's name and has Ann, whose binder this is, as creator.
        assertEquals("Plan.jpg " + ann, signed.str("name") + " " + signed.str("creator"));
        // Stage 1 is the placing of fields, and the pager now shows the new file's pages instead
        // of the plan's pages.
        assertEquals(1, AnnotationDataMgr.getInstance().getSignStage());
        assertEquals(signed.list("pages"), idsOfPagerEntries());
        assertEquals(app.getString(R.string.Assign_Fields), barText(R.id.tv_signing_title));
        // no signer has fields yet: "Done" says so
        clickBar(R.id.btn_right_text);
        // The message is read from the platform message view of the latest dialog shown.
        assertEquals(app.getString(R.string.Fields_show_your_signers_where_to_sign_or_enter_information),
                ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void placingFieldsSurvivesTheScreenBeingRecreated() throws Exception {
        openPlan();
        click(R.id.btn_page_sign);
        Store.Obj signed = store.get(store.get(binderId).list("signature_files").get(0));
        controller.recreate(); // as on a rotation
        // Recreation makes a new viewer fragment, so the pager is looked up again; the old
        // reference would still point at the destroyed one.
        pager = (PagerFragmentImpl) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        // Gives posted work 300 ms to run before the stage and the pages are checked.
        later(300);
        // Both the stage and the signature file's pages come back after the recreation.
        assertEquals(1, AnnotationDataMgr.getInstance().getSignStage());
        assertEquals(signed.list("pages"), idsOfPagerEntries());
    }

    @Test
    public void doneSendsTheFileToItsSignersAndShowsDocumentSent() throws Exception {
        openPlan();
        click(R.id.btn_page_sign);
        Store.Obj file = store.get(store.get(binderId).list("signature_files").get(0));
        // A signee with one field lets Done go on to send the file instead of showing the
        // no-fields dialog.
        file.addTo("signees", store.create("signee", binderId).set("actor", bob).set("elements_count", 1).id);
        clickBar(R.id.btn_right_text);
        idle();
        // Sending sets the file's sign_status to 20.
        assertEquals(20, file.num("sign_status"));
        Intent sent = null;
        // Drains every started activity and keeps the last one whose primary fragment is
        // SignSendFragment; any other started screens are skipped.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            sent = SignSendFragment.class.getName().equals(screenOf(next)) ? next : sent;
        }
        // Builds the send screen from its intent so that its finish button can be checked to close
        // it.
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, sent).setup().get();
        screen.findViewById(R.id.send_finish).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Set by dropBobsSignatureField for the tests that check the store afterwards.
     */
    private Store.Obj file, signee;

    /** From the Sign button, Bob signs; his Signature field button is dropped on the page. */
    private View dropBobsSignatureField() throws Exception {
        // The Sign button first makes the file to sign, which is then read back from the binder.
        openPlan();
        click(R.id.btn_page_sign);
        file = store.get(store.get(binderId).list("signature_files").get(0));
        // Bob is made a signee of the new file before he is picked, so the field bar that appears
        // is his.
        signee = store.create("signee", binderId).set("actor", bob);
        file.addTo("signees", signee.id);
        BinderSignee bobSignee = new BinderSignee();
        bobSignee.setObjectId(binderId);
        bobSignee.setId(signee.id);
        // Picks Bob as the signer whose fields are being placed.
        pager.onItemClick(bobSignee, 0, false);
        later(100);
        ViewGroup fields = view(R.id.sign_filed_layout);
        // The bar is measured and laid out by hand at 1000 by 200 so that its children have
        // bounds; its first child is then used as the Signature field button.
        fields.measure(0, 0);
        fields.layout(0, 0, 1000, 200);
        View signature = fields.getChildAt(0);
        // The long press starts dragging the field button.
        signature.performLongClick();
        ClipData payload = ClipData.newPlainText("value", "signature");
        // A drag start and then a drop at (100, 100) on the page view, carrying the button as
        // local state and "signature" as the clip text.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            pager.getPrimaryFragment().getView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(100)
                    .setY(100).setClipDescription(payload.getDescription()).setClipData(payload).setLocalState(signature).build());
        }
        // Lets the work that follows the drop finish before the store is read.
        idle();
        return signature;
    }

    @Test
    public void aSignatureFieldDroppedOnThePageIsRecordedForTheSelectedSigner() throws Exception {
        View signature = dropBobsSignatureField();
        // The drop made one element on the file's first page.
        Store.Obj element = store.get(page(file, 0).list("elements").get(0));
        // In this code, a Signature field makes an element of type 60, and the element is tied to
        // Bob's signee.
        assertEquals(60 + " " + signee.id, element.num("type") + " " + element.str("element_signature_signee"));
        // The signee's field count goes up by one for the placed field.
        assertEquals(1, signee.num("elements_count"));
        assertTrue(signature.isEnabled());
        // With one field now placed, Done sends the file.
        clickBar(R.id.btn_right_text);
        assertEquals(20, file.num("sign_status"));
    }

    @Test
    public void aPlacedFieldsMenuDeletesIt() throws Exception {
        dropBobsSignatureField();
        // Placing the field leaves a popup menu for it, and the first entry of that menu is
        // Delete.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(app.getString(R.string.Delete), menu.getMenu().getItem(0).getTitle().toString());
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        idle();
        // Deleting removes the element from the page and brings the signee's count back to 0.
        assertTrue(page(file, 0).list("elements").isEmpty());
        assertEquals(0, signee.num("elements_count"));
    }

    /** The sign bar's own controls (the screen's action bar uses the same ids). */
    private void clickBar(int id) {
        // Looks inside the sign bar first, since findViewById on the whole screen could find the
        // action bar's view with the same id.
        view(R.id.sign_action_bar).findViewById(id).performClick();
        idle();
    }

    private String barText(int id) {
        // Uses the same scoping as clickBar and reads the view as a TextView.
        return ((android.widget.TextView) view(R.id.sign_action_bar).findViewById(id)).getText().toString();
    }

    private List<String> idsOfPagerEntries() {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's pages in order, so the list can be compared with a file's pages
        // list.
        for (int i = 0; i < pager.mPagerAdapter.getCount(); i++) {
            ids.add(pager.mPagerAdapter.getPage(i).getId());
        }
        return ids;
    }

    private Store.Obj contract, element;
    /**
     * The field type and tag that contract() gives Ann's field; a test may change both before
     * opening the signing screens, as the text field test does.
     */
    private int fieldType = 60;
    private String fieldTag = "<image x=\"10\" y=\"10\" width=\"100\" height=\"40\"/>";

    /** Bob's "Contract.pdf" (two pages) sent to Ann; her one field is on the first page. */
    private SignatureFile contract() {
        // Pages of type 1, two of them; the file is already at sign_status 20 and has Bob as
        // creator.
        contract = file("Contract.pdf", 1, 2).set("is_signature", true).set("sign_status", 20).set("creator", bob);
        // Taken off the binder's files list, so it is not one of the plain files.
        store.get(binderId).removeFrom("files", contract.id);
        for (String page : contract.list("pages")) {
            // Every page of the file is flagged as a signature page.
            store.get(page).set("is_signature_page", true);
        }
        // Ann's signee has a field count of one, which matches the single element made below.
        Store.Obj signee = store.create("signee", binderId).set("actor", ann).set("elements_count", 1);
        contract.addTo("signees", signee.id);
        element = store.create("element", binderId).set("element_signature_signee", signee.id).set("type", fieldType)
                .set("svg_tag", fieldTag);
        // Only the first page gets the field; the second page has none.
        page(contract, 0).addTo("elements", element.id);
        // The entity only carries the binder id and the store object's id.
        SignatureFile signFile = new SignatureFile();
        signFile.setObjectId(binderId);
        signFile.setId(contract.id);
        return signFile;
    }

    /** The viewer opened by the signing screens: to view the file, or to sign it. */
    private void openSignFile(boolean sign) throws Exception {
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        FragmentActivity files = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        if (sign) {
            // Sign mode opens at stage 2 with Ann's field current; view mode opens at stage 3, as
            // the tests below check.
            Navigator.navigateToSignAtFile(files, binder, contract(), false);
        } else {
            Navigator.navigateToViewSignAtFile(files, binder, contract(), false);
        }
        // The Navigator call starts the signing activity from a throwaway FragmentActivity, and
        // its intent is then used to build the screen under test.
        Intent intent = shadowOf(files).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        pager = (PagerFragmentImpl) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        // Lets posted work run for 300 ms before the tests read the screen.
        later(300);
    }

    @Test
    public void annSignsHerFieldAndSubmits() throws Exception {
        openSignFile(true);
        // When the file is opened to sign, it is at stage 2, Ann's field is current, none of her
        // one field is done, and the button reads Next.
        assertEquals(2, AnnotationDataMgr.getInstance().getSignStage());
        assertEquals(element.id, pager.getPrimaryFragment().getCurrentElementId());
        assertEquals("0/1", text(R.id.sign_progressbar_text));
        assertEquals(app.getString(R.string.Next), text(R.id.sign_next_finish_button));
        // her stored signature fills the field she taps
        java.io.File signature = java.io.File.createTempFile("signature", ".png");
        signature.deleteOnExit();
        // The temp file only gives her a stored signature path that exists; it is deleted when the
        // JVM exits.
        AnnotationDataMgr.getInstance().setMySignaturePath(signature.getPath());
        View page = pager.getPrimaryFragment().getView();
        // A tap at (50, 30) lies inside the tag's box, which spans x 10 to 110 and y 10 to 50; the
        // down and up events are 10 ms apart.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 30, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 30, 0));
        idle();
        assertTrue(element.flag("is_signed"));
        // With her only field done, Next turns into Submit, and the confirm dialog's positive
        // button then submits.
        click(R.id.sign_next_finish_button);
        assertEquals(app.getString(R.string.Submit), text(R.id.sign_next_finish_button));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Submitting marks her signee as submitted, moves the file to status 30, hides the sign
        // bar and leaves editing mode.
        assertTrue(store.get(contract.list("signees").get(0)).flag("is_submitted"));
        assertEquals(30, contract.num("sign_status"));
        assertEquals(View.GONE, view(R.id.sign_bar).getVisibility());
        assertFalse(pager.isEditingMode());
    }

    @Test
    public void annWritesHerTextFieldInItsEditor() throws Exception {
        // A type-90 field with a text tag, set before openSignFile so that contract() builds it.
        fieldType = 90;
        fieldTag = "<text x=\"10\" y=\"10\" width=\"100\" height=\"40\"></text>";
        openSignFile(true);
        View page = pager.getPrimaryFragment().getView();
        // The same tap inside the box at (50, 30) opens the text editor dialog for the field.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 30, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 30, 0));
        androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) editor.findViewById(android.R.id.edit)).setText("ACME Ltd");
        // Confirming writes the typed text into the element's svg_tag and marks the element
        // signed.
        editor.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(element.flag("is_signed"));
        assertTrue(element.str("svg_tag").contains("ACME Ltd"));
    }

    @Test
    public void anAnonymousSignerDeclinesWithAReason() throws Exception {
        // The binder is made anonymous before the file is opened.
        store.get(binderId).set("is_anonymous", true);
        openSignFile(true);
        clickBar(R.id.btn_left_text);
        // The decline popup is read from the viewer's private field by reflection.
        java.lang.reflect.Field field = PagerFragmentImpl.class.getDeclaredField("anonymousSignCancelPopup");
        field.setAccessible(true);
        ((android.widget.PopupWindow) field.get(pager)).getContentView()
                .findViewById(R.id.btn_close_and_decline_to_sign).performClick();
        // The decline button starts the reason screen for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment.class.getName(), screenOf(asked.intent));
        // The reason screen is built from that intent, filled in and declined, and its result code
        // and intent are then handed back to the viewer.
        MXStackActivity reason = Robolectric.buildActivity(MXStackActivity.class, asked.intent).setup().get();
        ((android.widget.EditText) reason.findViewById(R.id.editText)).setText("wrong date");
        reason.findViewById(R.id.btn_decline).performClick();
        shadowOf(controller.get()).receiveResult(asked.intent, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        idle();
        // The decline sets status 40 and stores the typed reason on the file.
        assertEquals(40, contract.num("sign_status"));
        assertEquals("wrong date", contract.str("decline_reason"));
    }

    @Test
    public void aSignedFilesMenuOffersItsSignActivities() throws Exception {
        openSignFile(false);
        // The status is changed after the viewer opened, so the menu that is built on the click
        // sees 30.
        contract.set("sign_status", 30);
        clickBar(R.id.btn_right_image);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The second entry, at index 1, is Sign Activities.
        assertEquals(app.getString(R.string.Sign_Activities), menu.getMenu().getItem(1).getTitle().toString());
        // The item is clicked through the menu's listener, which opens the sign status screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent status = nextStarted();
        assertEquals(com.belrazo.binder.ui.files.sign.SignStatusFragment.class.getName(), screenOf(status));
    }

    /** The signature and initials screen, reached from the viewer of the file sent to Ann. */
    private MXSignActivity signingScreen() throws Exception {
        // When the file sent to Ann is opened to view, it is at stage 3, shows its pages, and has
        // the file's name as title and a Sign Document button.
        openSignFile(false);
        assertEquals(3, AnnotationDataMgr.getInstance().getSignStage());
        assertEquals(contract.list("pages"), idsOfPagerEntries());
        assertEquals("Contract.pdf", barText(R.id.tv_signed_title));
        assertEquals(app.getString(R.string.Sign_Document), barText(R.id.btn_right_text));
        // The button starts the signature and initials screen in an MXSignActivity and closes the
        // viewer.
        clickBar(R.id.btn_right_text);
        Intent sign = shadowOf(app).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(SignatureInitialsFragment.class.getName(), screenOf(sign));
        assertTrue(controller.get().isFinishing());
        // Idled after building so that posted work runs before the caller uses the screen.
        MXSignActivity signing = Robolectric.buildActivity(MXSignActivity.class, sign).setup().get();
        idle();
        return signing;
    }

    @Test
    public void aFileSentToAnnOpensForViewingAndTakesHerToSigningWhereSheCanClearHerSignature() throws Exception {
        // the signing screen's delete icon clears her stored signature
        store.get(ann).set("signature", "sig.png");
        // The stored signature is set before the screen opens.
        MXSignActivity signing = signingScreen();
        signing.findViewById(R.id.signature_image_delete).performClick();
        idle();
        // The delete icon empties her signature in the store.
        assertEquals("", store.get(ann).str("signature"));
    }

    @Test
    public void annAcceptsHerInitialsWithHerStoredSignatureAndTheFileOpensForHerToSign() throws Exception {
        java.io.File signature = new java.io.File(app.getCacheDir(), "ann-signature.png");
        // The three bytes only make sure that a real file exists at that path.
        java.nio.file.Files.write(signature.toPath(), new byte[]{1, 2, 3});
        store.get(ann).set("signature", signature.getPath());
        MXSignActivity signing = signingScreen();
        ((android.widget.EditText) signing.findViewById(R.id.ab_editText)).setText("AL");
        // After the initials are typed, the accept button is waited on until it turns enabled.
        View accept = signing.findViewById(R.id.accept_signature);
        waitFor(accept::isEnabled);
        accept.performClick();
        // Accepting completes asynchronously, so the test waits until the screen is finishing.
        waitFor(signing::isFinishing);
        Store.Obj signee = store.get(contract.list("signees").get(0));
        assertEquals("AL", signee.str("initials_text"));
        // The signee's signature is a path to a file that exists.
        assertTrue(new java.io.File(signee.str("signature")).isFile());
        Intent next = shadowOf(signing).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), next.getComponent().getClassName());
        // The next screen is another MXSignActivity, told by start_sign to open the file for
        // signing.
        assertTrue(next.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS).getBoolean("start_sign"));
    }

    /** A view that writes the calls it gets, as "name" or "name arg". */
    private PagerView recordingView(final List<String> calls) {
        // Each call adds its method name and, when there are arguments, only the first one; the
        // proxy returns null, so only methods without a primitive result can be called on it,
        // because null cannot be unboxed.
        return (PagerView) Proxy.newProxyInstance(PagerView.class.getClassLoader(), new Class[]{PagerView.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
    }

    private PagerPresenterImpl presenter(List<String> calls) {
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        PagerPresenterImpl presenter = new PagerPresenterImpl();
        presenter.initialize(binder);
        // With a null list, the presenter gets no view at all.
        presenter.view = calls == null ? null : recordingView(calls);
        return presenter;
    }

    private SignatureFile signFile() {
        // A one-page Deal.pdf in the store, wrapped in a SignatureFile with its binder id and file
        // id.
        Store.Obj file = file("Deal.pdf", 1, 1);
        SignatureFile signFile = new SignatureFile();
        signFile.setObjectId(binderId);
        signFile.setId(file.id);
        return signFile;
    }

    @Test
    public void aNewFileToSignOpensSigningOrPlacingFieldsAfterItsSigneeIsMade() throws Exception {
        List<String> calls = new ArrayList<>();
        PagerPresenterImpl presenter = presenter(calls);
        SignatureFile file = signFile();
        // Bob is the assignee, and the file is not to be signed now.
        new CreateSignatureFileCallback(presenter, new BinderMember(binderId, bob), false).onCompleted(file);
        // Idled so that the signee made for Bob is in the store before it is read.
        idle();
        Store.Obj signee = store.get(store.get(file.getId()).list("signees").get(0));
        assertEquals(bob, signee.str("actor"));
        assertEquals(bob, AnnotationDataMgr.getInstance().getAssignee().getId());
        // The view hides progress and then starts field placing with the file; the file's toString
        // is part of the record.
        assertEquals("[hideProgress, startAssignFields " + file + "]", calls.toString());
        calls.clear();
        // no assignee, sign now: at once, no signee
        new CreateSignatureFileCallback(presenter, null, true).onCompleted(file);
        assertEquals("[hideProgress, startSignNow " + file + "]", calls.toString());
        calls.clear();
        // An error hides progress and then shows the generic error.
        new CreateSignatureFileCallback(presenter, null, true).onError(500, "down");
        assertEquals("[hideProgress, showGenericError]", calls.toString());
        // without a view the file is still kept, and nothing is made
        PagerPresenterImpl detached = presenter(null);
        // With no view, the file is still kept as the current sign file, and the signee count
        // stays at the one made by the first call.
        new CreateSignatureFileCallback(detached, new BinderMember(binderId, bob), true).onCompleted(file);
        idle();
        assertEquals(file, detached.getCurrentSignFile());
        assertEquals(1, store.get(file.getId()).list("signees").size());
    }

    @Test
    public void aSignerByEmailGetsAPendingAccountAndBecomesTheAssignee() throws Exception {
        List<String> calls = new ArrayList<>();
        PagerPresenterImpl presenter = presenter(calls);
        SignatureFile file = signFile();
        // An empty email together with sign now goes straight to signing.
        new CreateSignatureFileByEmailCallback(presenter, "", true).onCompleted(file);
        assertEquals("[hideProgress, startSignNow " + file + "]", calls.toString());
        calls.clear();
        new CreateSignatureFileByEmailCallback(presenter, "dee@example.org", false).onCompleted(file);
        // The email is kept as the assignee email before the idle below runs.
        assertEquals("dee@example.org", AnnotationDataMgr.getInstance().getAssigneeEmail());
        idle();
        Store.Obj signee = store.get(store.get(file.getId()).list("signees").get(0));
        // The signee made for the email is anonymous, and its actor becomes the assignee.
        assertTrue(signee.flag("is_anonymous"));
        assertEquals(signee.str("actor"), AnnotationDataMgr.getInstance().getAssignee().getId());
        assertEquals("[hideProgress, startAssignFields " + file + "]", calls.toString());
    }
}
