/*
 * Tests three signing widgets in isolation. signee makes an entity that points at a stored signee
 * with an actor, a field count and an anonymous flag. layout forces measure and layout, so
 * RecyclerView rows are bound and clicks take effect. The strip test reads the adapter's click
 * reports as "position notify" strings. The button test checks colours and the indicator for the
 * enabled and disabled states, and the action-bar test checks that the right button follows the
 * last control shown.
 */
package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.pageview.SignActionBarView;
import com.belrazo.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import svg.model.element.SvgSignatureField;

/** The rules of the signing widgets: the signee strip, the field buttons and the sign action bar. */
@RunWith(RobolectricTestRunner.class)
public class SignWidgetsRulesTest extends SdkScreenTest {
    /**
     * RecyclerView binds its rows only during layout, so every change to the strip is followed by
     * this fixed 1000 by 2000 pass.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    /**
     * The count is stored as elements_count; in the strip test only Ann, with a count of 1, gets a
     * badge.
     */
    private BinderSignee signee(String actor, int elements, boolean anonymous) {
        BinderSignee signee = new BinderSignee();
        signee.setObjectId(binderId);
        signee.setId(store.create("signee", binderId).set("actor", actor).set("elements_count", elements)
                .set("is_anonymous", anonymous).id);
        return signee;
    }

    @Test
    public void theSigneeStripReportsItsOneHighlightedRow() throws Exception {
        String dee = server.addUser("dee@example.org", "pw", "dee@example.org", "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView strip = new RecyclerView(host);
        strip.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(strip);
        SigneeListAdapter adapter = new SigneeListAdapter();
        adapter.setBinderSignees(Arrays.asList(signee(ann, 1, false), signee(bob, 0, false), signee(dee, 0, true)));
        List<String> reports = new ArrayList<>();
        // Each report becomes "position notify", for example "2 true" for a click on the third
        // row.
        adapter.setOnItemClickListener((signee, position, notify) -> reports.add(position + " " + notify));
        strip.setAdapter(adapter);
        // The first layout binds the rows and produces the "0 true" report for the highlighted
        // first row.
        layout(strip);
        // the first row is highlighted and reported; anonymous signers show their e-mail; a badge
        // only for a signer with fields
        assertEquals("[0 true]", reports.toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = strip.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.signee_name)).getText() + " "
                    + (row.findViewById(R.id.signee_completed_badge).getVisibility() == View.VISIBLE));
        }
        assertEquals("[Ann Lee true, Bob Ray false, dee@example.org false]", rows.toString());
        // Clicking the anonymous row adds "2 true".
        strip.getChildAt(2).performClick();
        layout(strip);
        // a badge refresh reports nothing
        adapter.checkSigneeHasElement();
        layout(strip);
        // selecting a field of Bob's highlights him without asking to check him, once
        SvgSignatureField field = new SvgSignatureField();
        field.setId("f1");
        AnnotationDataMgr.getInstance().putSignee("f1", new BinderMember(binderId, bob));
        // f1 is mapped to Bob, so selecting it moves the highlight to row 1 and reports "1 false",
        // meaning he is not to be checked.
        adapter.checkSelectSignee(field);
        layout(strip);
        adapter.checkSelectSignee(field);
        adapter.notifyDataSetChanged();
        // Expected reports: the initial bind, the click, Bob through his field, and one more Bob
        // report with notify true after the repeated check and the rebind.
        layout(strip);
        assertEquals("[0 true, 2 true, 1 false, 1 true]", reports.toString());
    }

    @Test
    public void aFieldButtonIsFilledWhenEnabledAndAnOutlineWhenNot() {
        SignFieldButton button = new SignFieldButton(app);
        // RED is the first colour, which the enabled button uses as its fill; BLUE is not checked
        // here.
        button.setTitleAndIcon("Signature", R.drawable.sign_signature, Color.RED, Color.BLUE, true);
        View indicator = button.findViewById(R.id.drag_indicator);
        TextView title = button.findViewById(R.id.sign_filed_title);
        assertEquals(Color.RED, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        button.setEnabled(false);
        // INVISIBLE rather than GONE, so the indicator keeps its space while disabled.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        assertEquals(ContextCompat.getColor(app, R.color.transaction_step_disabled), title.getCurrentTextColor());
    }

    @Test
    public void theActionBarsRightButtonFollowsTheLastChosenControl() {
        SignActionBarView bar = new SignActionBarView(Robolectric.buildActivity(Activity.class).setup().get());
        View text = bar.findViewById(R.id.btn_right_text);
        View image = bar.findViewById(R.id.btn_right_image);
        // before a control is chosen, show does nothing
        bar.showRightButton();
        assertEquals(View.GONE, text.getVisibility());
        bar.showRightButtonAsImage(R.drawable.sign_signature);
        bar.hideRightButton();
        // Image, then bold text: the bold text is the last control chosen.
        bar.showRightButtonAsBold(R.string.Submit);
        bar.hideRightButton();
        assertEquals(View.GONE, text.getVisibility());
        bar.showRightButton();
        // The string comparison reads "0 8": the text becomes VISIBLE and the image stays GONE.
        assertEquals(View.VISIBLE + " " + View.GONE, text.getVisibility() + " " + image.getVisibility());
        // disabled it is grey; enabled again it takes the branding colour
        bar.enableRightButton(false);
        assertEquals(ContextCompat.getColor(app, R.color.mxGrey20), ((TextView) text).getCurrentTextColor());
        bar.enableRightButton(true);
        // Re-enabling restores the organisation's branding colour rather than a fixed colour.
        assertEquals(OrgBranding.getInstance().getBrandingColor(), ((TextView) text).getCurrentTextColor());
    }
}
