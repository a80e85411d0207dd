/*
 * Robolectric tests of the signer-selection screen. Every test starts with openSigners, which
 * stores a signature file with one page, opens SelectSignersFragment on it and caches the search
 * input, the results list and the chosen-signers list. The helpers work as a pair: type sets the
 * search text and waits until the result rows read as expected, and pick then clicks a row by its
 * index in that layout. The tests check which candidates the search offers, what a pick adds, how
 * drag and swipe reorder the chosen list, what Continue writes to the store as signees, and how
 * the order switch, outside touches and the Cancel dialog behave.
 */
package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of choosing signers: what the search offers, what a pick adds, what Continue sends. */
@RunWith(RobolectricTestRunner.class)
public class SelectSignersRulesTest extends SdkScreenTest {
    /**
     * These views stay null until openSigners runs, so type, pick and rows only work after it.
     */
    private EditText input;
    private RecyclerView found, chosen;

    /**
     * Returns the stored file so a test can later read what the screen wrote onto it, such as its
     * signees or order flags.
     */
    private Store.Obj openSigners() {
        Store.Obj file = store.create("file", binderId).set("name", "Deal.pdf").set("is_signature", true);
        // The page points back at the file id and the file lists the page id, so the two records
        // refer to each other.
        file.addTo("pages", store.create("page", binderId).set("file", file.id).set("type", 1).id);
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(binderId);
        vo.setItemId(file.id);
        Bundle args = new Bundle();
        args.putString("binder_id", binderId);
        args.putParcelable("BinderFileVO", Parcels.wrap(vo));
        open(SelectSignersFragment.class, args);
        // The views are looked up only after open, through the activity that controller now holds.
        input = controller.get().findViewById(R.id.select_signer_input);
        found = controller.get().findViewById(R.id.filter_recyclerview);
        chosen = controller.get().findViewById(R.id.select_signers);
        return file;
    }

    /**
     * A RecyclerView creates child rows only once it has been measured and laid out, so the list
     * is given a fixed 1000 by 5000 pixel frame first; only rows that fit in that frame are read.
     * Each row must hold a TextView with the given id.
     */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Types the text and waits for the suggestions to read as expected. */
    private void type(String text, String... expected) throws Exception {
        input.setText(text);
        // With no expected texts this is an empty list, so the call waits until the results show
        // no rows at all.
        List<String> wanted = Arrays.asList(expected);
        try {
            waitFor(() -> wanted.equals(rows(found, R.id.filter_signer_name)));
        } catch (AssertionError timedOut) {
            // When the wait times out, this assertion fails again with both lists in its message,
            // so the failure shows the rows actually displayed rather than a bare timeout.
            assertEquals(wanted, rows(found, R.id.filter_signer_name));
        }
    }

    /**
     * The row index refers to the children from the last layout, which type has just done, so pick
     * must follow a type call.
     */
    private void pick(int row) {
        found.getChildAt(row).performClick();
        idle();
    }

    /**
     * getDeclaredField only sees fields declared on the owner's own runtime class; a field
     * inherited from a superclass would throw NoSuchFieldException.
     */
    private Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aMemberWhoJoinsWhileTheScreenIsOpenIsOffered() throws Exception {
        // The screen is already open when Eve is added, so this checks that it reacts to a
        // membership push.
        openSigners();
        String eve = server.addUser("eve@example.org", "pw", "Eve", "New");
        // Before she joins, "Eve" matches no candidate and only the typed-text row appears.
        type("Eve", app.getString(R.string.Email) + ":Eve");
        // The store gets the member first and the change is published afterwards; idle then lets
        // the screen handle the push.
        store.get(binderId).addTo("members", eve);
        server.publish(new com.belrazo.coreserver.Server.Change(binderId, "members", eve, "ADD", null));
        idle();
        // A different text, with a trailing space, is typed; the name match now finds Eve New, and
        // the typed-text row repeats the text exactly, space included.
        type("Eve ", "Eve New", app.getString(R.string.Email) + ":Eve ");
    }

    @Test
    public void theSearchOffersEachCandidateOnceAndATypedEmail() throws Exception {
        // a bot and a disabled member are no candidates; a team stands for its enabled members
        String bot = server.addUser("bot@example.org", "pw", "Bot", "One");
        String dan = server.addUser("dan@example.org", "pw", "Dan", "Off");
        String cy = server.addUser("cy@example.org", "pw", "Cy", "Tea");
        String di = server.addUser("di@example.org", "pw", "Di", "Tea");
        store.get(bot).set("login_type", 100);
        store.get(dan).set("is_disabled", true);
        store.get(di).set("is_disabled", true);
        Store.Obj team = store.create("team", null).set("is_team", true).set("name", "Ops");
        team.addTo("members", cy);
        team.addTo("members", di);
        // Only the bot, Dan and the team are added to the binder; Cy and Di are reachable only
        // through the team.
        for (String member : new String[]{bot, dan, team.id}) {
            store.get(binderId).addTo("members", member);
        }
        openSigners();
        String me = "Ann Lee(" + app.getString(R.string.Me) + ")";
        // The upper-case query still matches the lower-case addresses. The bot (login type 100)
        // and the disabled Dan drop out, the team contributes Cy but not the disabled Di, and the
        // typed-text row comes last.
        type("EXAMPLE", me, "Bob Ray", "Cy Tea", app.getString(R.string.Email) + ":EXAMPLE");
        // a typed text that is no e-mail is greyed and does nothing
        pick(3);
        assertEquals(0, chosen.getAdapter().getItemCount());
        assertFalse(controller.get().findViewById(R.id.select_signer_continue).isEnabled());
        // an empty search offers only "Add Yourself", until she has added herself
        type("", app.getString(R.string.Add_Yourself));
        pick(0);
        assertTrue(controller.get().findViewById(R.id.select_signer_continue).isEnabled());
        // After she has added herself, an empty search shows no rows at all.
        type("");
        // a typed e-mail of a known user picks that user, who then drops out of the results
        type("bob@example.org", "Bob Ray", "bob@example.org");
        // Row 1 is the typed-address row, yet the final list shows Bob Ray, so the address is
        // resolved to the known user.
        pick(1);
        // "ray" now finds nothing but the typed-text row, because Bob is already chosen.
        type("ray", app.getString(R.string.Email) + ":ray");
        // an unknown e-mail signs anonymously, once however often it is picked
        type("dee@example.org", "dee@example.org");
        pick(0);
        type("dee@example.org", "dee@example.org");
        pick(0);
        // Expected result: herself, Bob, then the anonymous signer shown by the part of the
        // address before the at sign. The duplicate pick of dee added no fourth row.
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "dee"), rows(chosen, R.id.user_name));
        // Order numbers run 1 to 3 in pick order.
        assertEquals(Arrays.asList("1", "2", "3"), rows(chosen, R.id.order_number));
    }

    @Test
    public void continueSendsTheSignersInTheirShownOrder() throws Exception {
        Store.Obj file = openSigners();
        type("", app.getString(R.string.Add_Yourself));
        pick(0);
        type("bob", "Bob Ray", app.getString(R.string.Email) + ":bob");
        pick(0);
        type("dee@example.org", "dee@example.org");
        pick(0);
        // Ann is dragged from first to last: Bob, Dee, Ann
        DragableRecyclerView.OnItemDragListener drag = (DragableRecyclerView.OnItemDragListener) field(chosen, "dragListener");
        // Calls the drag listener directly, from index 0 to index 2, instead of replaying a real
        // gesture; onDragCompleted then ends the drag.
        drag.onMoved(chosen, null, 0, null, 2, 0, 0);
        drag.onDragCompleted(chosen, null);
        // then swiped away: she may add herself again
        ((DragableRecyclerView.OnSwipedMenuItemClickListener) field(chosen, "menuItemClickListener"))
                .onMenuItemClick(2, null, null, 0);
        // Her removal brings back the "Add Yourself" row.
        type("", app.getString(R.string.Add_Yourself));
        controller.get().findViewById(R.id.select_signer_continue).performClick();
        idle();
        List<String> actors = new ArrayList<>();
        for (String signee : file.list("signees")) {
            Store.Obj made = store.get(signee);
            actors.add(store.get(made.str("actor")).str("email") + " " + made.flag("is_anonymous"));
        }
        assertEquals(Arrays.asList("bob@example.org false", "dee@example.org true"), actors);
        assertTrue(controller.get().isFinishing());
    }

    /**
     * The decor view is laid out at its current size so getLocationOnScreen returns real
     * coordinates. Only ACTION_DOWN is sent, at the target's centre, so no click fires; the test
     * sees only how the screen handles the touch itself.
     */
    private void touch(int id) {
        View decor = controller.get().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        View target = controller.get().findViewById(id);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void theOrderSwitchTouchesOutsideAndCancelDoOnlyWhatTheySay() throws Exception {
        // An order number of 7 is set in advance, so the test can show that the switch leaves it
        // alone.
        Store.Obj file = openSigners().set("order_number", 7);
        type("", app.getString(R.string.Add_Yourself));
        pick(0);
        // the switch sends only the order flag: name and number stay; off hides the order numbers
        SwitchCompat order = controller.get().findViewById(R.id.select_signer_switch);
        order.setChecked(true);
        idle();
        // Expected joined string: "Deal.pdf 7 true", meaning the name and number are unchanged and
        // only the order flag is set.
        assertEquals("Deal.pdf 7 true", file.str("name") + " " + file.num("order_number") + " " + file.flag("is_order_sign"));
        order.setChecked(false);
        idle();
        assertFalse(file.flag("is_order_sign"));
        // With the switch off, the first chosen row hides its order number.
        assertEquals(View.GONE, chosen.getChildAt(0).findViewById(R.id.order_number).getVisibility());
        // a touch on the input keeps the search; one elsewhere clears it
        input.setText("bob");
        // Two rows are expected for "bob": his match and the typed-text row.
        waitFor(() -> found.getAdapter().getItemCount() == 2);
        touch(R.id.select_signer_input);
        assertEquals("bob", input.getText().toString());
        touch(R.id.select_signer_continue);
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, found.getVisibility());
        // Cancel asks first: "Stay" keeps the screen, "Leave" closes it without a result
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertFalse(controller.get().isFinishing());
            controller.get().findViewById(R.id.btn_left_text).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
        }
        assertTrue(controller.get().isFinishing());
        // Leaving this way sets no OK result: the activity finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
