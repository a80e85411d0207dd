/*
 * Builds feed records straight in the core's store, wraps them as BinderFeed objects and checks
 * the texts that BinderFeedUtil and BinderFlowUtil return for them. It then drives the transaction
 * status pills, the progress ring and the avatar loader against freshly built views. The feed and
 * obj helpers both take a flat list of alternating property names and values and write them onto a
 * new store object in the test binder. feed returns a BinderFeed for the new id, while obj returns
 * the bare id so it can be nested as a property of another record. The store, binder and the users
 * bob and ann come from SdkScreenTest.
 */
package com.belrazo.binder.ui.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Feed and flow texts of feeds the core holds, and the transaction widgets. */
@RunWith(RobolectricTestRunner.class)
public class TextsAndWidgetsTest extends SdkScreenTest {
    /**
     * Properties are read pairwise, names at even indexes and values at the next odd one, so an
     * odd-length props array throws ArrayIndexOutOfBoundsException on its last name. The
     * BinderFeed is only built after every pair has been written to the store object.
     */
    private BinderFeed feed(int type, Object... props) {
        Store.Obj feed = store.create("feed", binderId).set("type", type);
        for (int i = 0; i < props.length; i += 2) {
            feed.set((String) props[i], props[i + 1]);
        }
        return BinderFeed.newInstance(feed.id, binderId);
    }

    @Test
    public void feedTextsFollowTheFeedType() throws Exception {
        // The extra fields set on this user's record are what make the next assertions differ: bob
        // as effected_user gives the joined wording, while this user gives the bot wording.
        String bot = server.addUser("bot@example.org", "pw", "Helper", "Bot");
        store.get(bot).set("login_type", 100).set("name", "Helper");
        assertEquals("Bob Ray joined", BinderFeedUtil.getFullFeedContent(feed(500, "actor", bob, "effected_user", bob)));
        assertEquals("Ann Lee added the bot Helper",
                BinderFeedUtil.getFullFeedContent(feed(500, "actor", ann, "effected_user", bot)));
        // Type 0 expects an empty text and the unlisted type 9999 expects the update prompt, so a
        // missing type and an unknown one are told apart.
        assertEquals("", BinderFeedUtil.getFullFeedContent(feed(0)));
        assertEquals("Update the app to view this message", BinderFeedUtil.getFullFeedContent(feed(9999)));
        assertEquals("Bob Ray added a transaction", BinderFeedUtil.getFullFeedContent(feed(1220, "actor", bob)));

        // One transaction with a single step whose actions are stored as a JSON string: "no" maps
        // to Reject and "ok" maps to Approve, in that order.
        Store.Obj tx = store.create("transaction", binderId);
        Store.Obj step = store.create("step", binderId).set("actions", new JSONArray()
                .put(new JSONObject().put("id", "no").put("text", "Reject"))
                .put(new JSONObject().put("id", "ok").put("text", "Approve")).toString());
        tx.addTo("steps", step.id);
        // The log's click_btn_id "ok" is matched against the action ids, so the expected text
        // names Approve rather than the first action, Reject. The actor appears by first name only
        // here, unlike the full names in the other texts.
        Store.Obj log = store.create("log", binderId).set("click_btn_id", "ok");
        BinderFeed submitted = feed(1225, "actor", bob, "transaction", tx.id);
        // The log is attached to the feed's record after the BinderFeed was built, and the
        // assertion still expects the clicked button's text.
        store.get(submitted.getId()).addTo("step_logs", log.id);
        assertEquals("Bob clicked Approve", BinderFlowUtil.getTransFeedContent(submitted));
        assertEquals("Transaction expired", BinderFlowUtil.getTransFeedContent(feed(1227)));
        // The display status is a JSON string; its "text" value follows the "Transaction updated:
        // " prefix.
        assertEquals("Transaction updated: Done", BinderFlowUtil.getTransFeedContent(
                feed(1222, "transaction", tx.id, "transaction_display_status", "{\"text\":\"Done\"}")));
        // a status-only update with steps says nothing
        assertEquals("", BinderFlowUtil.getTransFeedContent(feed(1222, "transaction", tx.id,
                "is_only_transaction_status_updated", true)));
        assertEquals("Bob Ray completed the to-do", BinderFlowUtil.getOperationInfo(feed(608, "actor", bob)));
    }

    /**
     * Same pairwise property writing as feed, but any kind of record is created, and only its id
     * is returned so it can be used as a property value.
     */
    private String obj(String kind, Object... props) {
        Store.Obj obj = store.create(kind, binderId);
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        return obj.id;
    }

    /** One row per rule of BinderFeedUtil.getFullFeedContent: the feed's type, properties, text. */
    @Test
    public void feedTextRulesPerType() throws Exception {
        // The 1222 rows below reference this transaction, which has one empty step; the step is
        // what makes the status-only row yield an empty text.
        Store.Obj tx = store.create("transaction", binderId);
        tx.addTo("steps", obj("step"));
        // Each row holds the feed type, its property pairs without the actor, and the expected
        // text. Traced cases: plain text wins over rich_text; rich_text is used when there is no
        // text; a duration turns the text into "added a message"; page type 10 gives photo and 50
        // gives file; no pages also gives file; one entry in files is singular while two give "2
        // files".
        Object[][] rows = {
                {102, new Object[]{"comment", obj("comment", "text", "hi", "rich_text", "<b>rich</b>")}, "Bob Ray: hi"},
                {102, new Object[]{"comment", obj("comment", "rich_text", "rich")}, "Bob Ray: rich"},
                {102, new Object[]{"comment", obj("comment", "text", "hi", "duration", 3)}, "Bob Ray added a message"},
                {605, new Object[]{"todo_comment", obj("comment", "text", "hi", "is_deleted", true)}, "Bob Ray deleted a message"},
                {630, new Object[]{"flow_comment", obj("comment", "text", "hi", "has_media", true)},
                        "Bob Ray commented: Voice message"},
                {632, new Object[]{}, ""},
                {200, new Object[]{"pages", new JSONArray().put(obj("page", "type", 10))}, "Bob Ray added a photo"},
                {201, new Object[]{"pages", new JSONArray().put(obj("page", "type", 50))}, "Bob Ray added a file"},
                {200, new Object[]{}, "Bob Ray added a file"},
                {270, new Object[]{}, "Bob Ray renamed a file"},
                {1202, new Object[]{"file_name", "b.txt"}, "Bob Ray renamed a file to b.txt"},
                {250, new Object[]{"files", new JSONArray().put("f1")}, "Bob Ray deleted a file"},
                {250, new Object[]{"files", new JSONArray().put("f1").put("f2")}, "Bob Ray deleted 2 files"},
                {1000, new Object[]{}, ""},
                {1222, new Object[]{"transaction", tx.id, "transaction_display_status", "{\"text\":\"Done\"}"},
                        "Transaction updated: Done"},
                {1222, new Object[]{"transaction", tx.id, "transaction_display_status", "{\"text\":\"Done\"}",
                        "is_only_transaction_status_updated", true}, ""},
        };
        for (Object[] row : rows) {
            Object[] props = (Object[]) row[1];
            // Two extra slots hold the actor pair placed in front, so every row runs with bob as
            // actor. For example, 4 row properties become an array of 6.
            Object[] all = new Object[props.length + 2];
            all[0] = "actor";
            all[1] = bob;
            System.arraycopy(props, 0, all, 2, props.length);
            // The message carries the type and the row's properties, so a failing row can be told
            // apart from the others.
            assertEquals(row[0] + " " + java.util.Arrays.toString(props), row[2],
                    BinderFeedUtil.getFullFeedContent(feed((Integer) row[0], all)));
        }
    }

    @Test
    public void aMembersAvatarReachesAFreshView() throws Exception {
        // Writes a small file to the cache directory and points bob's picture2x at its path, so
        // the avatar loader has a local picture to read.
        File picture = new File(app.getCacheDir(), "bob.png");
        Files.write(picture.toPath(), "png".getBytes());
        store.get(bob).set("picture2x", picture.getPath());
        MXAvatarImageView avatar = new MXAvatarImageView(app);
        MXImageLoader.loadBinderMemberAvatar(new DecoratedFeed(feed(200)), new BinderMember(binderId, bob), avatar);
        // idle() runs before the assertion so the loading started by loadBinderMemberAvatar has a
        // chance to set the drawable.
        idle();
        assertNotNull(avatar.getDrawable());
    }

    @Test
    public void statusPillsAndProgressRingFollowTheStatus() throws Exception {
        TransactionStatusView2 pill = new TransactionStatusView2(app);
        TextView pillText = pill.findViewById(R.id.tv_status);
        // A "success" style gives white text. A status with no style falls back to mxGrey60.
        pill.setStatus(new JSONObject().put("text", "Approved").put("style", "success"));
        assertEquals("Approved", pillText.getText().toString());
        assertEquals(app.getColor(R.color.white), pillText.getCurrentTextColor());
        pill.setStatus(new JSONObject().put("text", "Noted"));
        assertEquals(app.getColor(R.color.mxGrey60), pillText.getCurrentTextColor());
        // an unknown style keeps the fill of the last known one
        pill.setStatus(new JSONObject().put("text", "Odd").put("style", "sparkly"));
        assertEquals(app.getColor(R.color.transaction_info_border),
                ((GradientDrawable) pill.getBackground()).getColor().getDefaultColor());
        // A null status hides the pill. setExpiredStyle then sets the "Expired" label on the same
        // view.
        pill.setStatus(null);
        assertEquals(View.GONE, pill.getVisibility());
        pill.setExpiredStyle();
        assertEquals("Expired", pillText.getText().toString());
        new TransactionStatusView2(app).setStatus(new JSONObject().put("style", "danger"));
        assertEquals(app.getColor(R.color.transaction_expired_border),
                ((GradientDrawable) pill.getBackground()).getColor().getDefaultColor());

        TransactionStatusView bordered = new TransactionStatusView(app);
        // A GradientDrawable background is put in place before setStatus, because the view's
        // background is replaced on construction.
        bordered.setBackground(new GradientDrawable());
        // "danger" colours the title with the rejected border colour, and "expired" colours it
        // with the neutral border colour.
        bordered.setStatus(new JSONObject().put("style", "danger"));
        assertEquals(app.getColor(R.color.transaction_rejected_border),
                ((TextView) bordered.findViewById(R.id.tv_title)).getCurrentTextColor());
        bordered.setStatus(new JSONObject().put("style", "expired"));
        assertEquals(app.getColor(R.color.transaction_neutral_border),
                ((TextView) bordered.findViewById(R.id.tv_title)).getCurrentTextColor());

        TransactionProgressView ring = new TransactionProgressView(app, null);
        // With exact specs of 200 by 120 the measured width and height still come out equal; the
        // assertion checks only that they match, not which side is kept.
        ring.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        assertEquals(ring.getMeasuredWidth(), ring.getMeasuredHeight());
        // only an exact spec is taken; otherwise the ring is 60dp
        ring.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // 60dp converted to pixels and rounded: at a density of 2.0 that is 120 px, whatever the
        // AT_MOST bound of 500.
        assertEquals(Math.round(60 * app.getResources().getDisplayMetrics().density), ring.getMeasuredWidth());
        // The cast gives the null argument the JSONObject parameter type when choosing the
        // setStatus method.
        ring.setStatus((JSONObject) null);
        assertEquals(View.GONE, ring.getVisibility());
    }

    /**
     * Creates one page per given type and returns their ids in order. pages() with no types yields
     * an empty array, and pages(0, 0) yields two ids.
     */
    private JSONArray pages(int... types) {
        JSONArray ids = new JSONArray();
        for (int type : types) {
            ids.put(obj("page", "type", type));
        }
        return ids;
    }

    @Test
    public void feedNamesOfLinkPagesEffectedUsersAndThePageCreateSubType() throws Exception {
        // A page of type 60 whose file is named "Site". On type 102 the name is only returned when
        // pinned_feed_content_type 260 is set, and without it the result is empty. On type 200, a
        // type-60 page with no file gives "Web Link.url".
        String site = obj("page", "type", 60, "file", obj("file", "name", "Site"));
        assertEquals("Site", BinderFeedUtil.getFileName(feed(102, "pinned_feed_content_type", 260,
                "pages", new JSONArray().put(site))));
        assertEquals("Web Link.url", BinderFeedUtil.getFileName(feed(200, "pages", pages(60))));
        assertEquals("", BinderFeedUtil.getFileName(feed(102, "pages", new JSONArray().put(site))));

        String cy = server.addUser("cy@example.org", "pw", "Cy", "Ho");
        // Setting name to an empty string makes the expected name fall back to the first and last
        // names given at registration.
        store.get(cy).set("name", "");
        assertEquals("Cy Ho", BinderFeedUtil.getEffectUserName(feed(500, "effected_user", cy)));
        // With is_org set the same user yields an empty name. A feed with no effected_user yields
        // the actor's name.
        store.get(cy).set("is_org", true);
        assertEquals("", BinderFeedUtil.getEffectUserName(feed(500, "effected_user", cy)));
        assertEquals("Bob Ray", BinderFeedUtil.getEffectUserName(feed(500, "actor", bob)));

        // Each row holds the type, the resource name (null for no resource), the resource status,
        // its sequence, the page types, and the expected sub type. Traced values: a.pdf with
        // status 40 gives 6 and with status 30 gives 4; a.xyz with status 20 gives 4 at sequence 0
        // and 5 at sequence 7; type 201 gives 0.
        Object[][] rows = {
                {201, "", 0, 0, new int[0], 0},
                {200, null, 0, 0, new int[0], 1},
                {200, null, 0, 0, new int[]{0}, 0},
                {200, "a.jpg", 0, 0, new int[0], 1},
                {200, "a.jpg", 0, 0, new int[]{0}, 6},
                {200, "a.pdf", 40, 0, new int[0], 6},
                {200, "a.pdf", 20, 0, new int[]{0, 0}, 5},
                {200, "a.pdf", 30, 0, new int[0], 4},
                {200, "a.xyz", 20, 0, new int[]{0}, 4},
                {200, "a.xyz", 20, 7, new int[]{0}, 5},
        };
        for (Object[] row : rows) {
            // A null name leaves out the resource property altogether, instead of creating a
            // resource with no name.
            BinderFeed feed = row[1] == null ? feed((Integer) row[0], "pages", pages((int[]) row[4]))
                    : feed((Integer) row[0], "pages", pages((int[]) row[4]), "resource",
                    obj("resource", "name", row[1], "status", row[2], "sequence", row[3]));
            assertEquals(java.util.Arrays.toString(row), row[5], BinderFeedUtil.getFeedPageCreateSubType(feed));
        }
    }

    @Test
    public void flowOperationTextsForAssigneesSignaturesAndUnlistedTypes() throws Exception {
        // A bare user record with no names serves as the effected user; with it, the actor is
        // reported as having removed the assignee.
        String none = store.create("user", null).id;
        assertEquals(app.getString(R.string.x_removed_the_assignee, "Bob Ray"),
                BinderFlowUtil.getOperationInfo(feed(604, "actor", bob, "effected_user", none)));
        // With ann as effected user the to-you text is expected, naming only the actor. With bob
        // as effected user the to-someone text names the actor first, then the assignee.
        assertEquals(app.getString(R.string.Msg_Assigned_To_You, "Bob Ray"),
                BinderFlowUtil.getOperationInfo(feed(604, "actor", bob, "effected_user", ann)));
        assertEquals(app.getString(R.string.Msg_Assigned_To_Someone, "Ann Lee", "Bob Ray"),
                BinderFlowUtil.getOperationInfo(feed(604, "actor", ann, "effected_user", bob)));
        // Sign status 30 gives the signed-a-file text only when is_self_signed is set, and
        // otherwise the completion text. Status 50 gives null.
        assertEquals(app.getString(R.string.signed_a_file, "Bob Ray"), BinderFlowUtil.getOperationInfo(
                feed(1200, "actor", bob, "is_self_signed", true, "signature", obj("signature", "sign_status", 30))));
        assertEquals(app.getString(R.string.Signature_of_this_document_completed), BinderFlowUtil.getOperationInfo(
                feed(1200, "actor", bob, "signature", obj("signature", "sign_status", 30))));
        assertEquals(null, BinderFlowUtil.getOperationInfo(
                feed(1200, "actor", bob, "signature", obj("signature", "sign_status", 50))));
        // An unlisted type gives null here, whereas getFullFeedContent returns the update prompt
        // for the same type.
        assertEquals(null, BinderFlowUtil.getOperationInfo(feed(9999, "actor", bob)));
    }
}
