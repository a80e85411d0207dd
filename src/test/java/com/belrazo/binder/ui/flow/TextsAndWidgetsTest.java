package com.belrazo.binder.ui.flow;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderFlowUtil;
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

/** Feed and flow texts of feeds the core holds, and the transaction widgets. */
@RunWith(RobolectricTestRunner.class)
public class TextsAndWidgetsTest extends SdkScreenTest {
    private BinderFeed feed(int type, Object... props) {
        Store.Obj feed = store.create("feed", binderId).set("type", type);
        for (int i = 0; i < props.length; i += 2) {
            feed.set((String) props[i], props[i + 1]);
        }
        return BinderFeed.newInstance(feed.id, binderId);
    }

    @Test
    public void feedTextsFollowTheFeedType() throws Exception {
        String bot = server.addUser("bot@example.org", "pw", "Helper", "Bot");
        store.get(bot).set("login_type", 100).set("name", "Helper");
        assertEquals("Bob Ray joined", BinderFeedUtil.getFullFeedContent(feed(500, "actor", bob, "effected_user", bob)));
        assertEquals("Ann Lee added the bot Helper",
                BinderFeedUtil.getFullFeedContent(feed(500, "actor", ann, "effected_user", bot)));
        assertEquals("", BinderFeedUtil.getFullFeedContent(feed(0)));
        assertEquals("Update the app to view this message", BinderFeedUtil.getFullFeedContent(feed(9999)));
        assertEquals("Bob Ray added a transaction", BinderFeedUtil.getFullFeedContent(feed(1220, "actor", bob)));

        Store.Obj tx = store.create("transaction", binderId);
        Store.Obj step = store.create("step", binderId).set("actions", new JSONArray()
                .put(new JSONObject().put("id", "no").put("text", "Reject"))
                .put(new JSONObject().put("id", "ok").put("text", "Approve")).toString());
        tx.addTo("steps", step.id);
        Store.Obj log = store.create("log", binderId).set("click_btn_id", "ok");
        BinderFeed submitted = feed(1225, "actor", bob, "transaction", tx.id);
        store.get(submitted.getId()).addTo("step_logs", log.id);
        assertEquals("Bob clicked Approve", BinderFlowUtil.getTransFeedContent(submitted));
        assertEquals("Transaction expired", BinderFlowUtil.getTransFeedContent(feed(1227)));
        assertEquals("Transaction updated: Done", BinderFlowUtil.getTransFeedContent(
                feed(1222, "transaction", tx.id, "transaction_display_status", "{\"text\":\"Done\"}")));
        // a status-only update with steps says nothing
        assertEquals("", BinderFlowUtil.getTransFeedContent(feed(1222, "transaction", tx.id,
                "is_only_transaction_status_updated", true)));
        assertEquals("Bob Ray completed the to-do", BinderFlowUtil.getOperationInfo(feed(608, "actor", bob)));
    }

    @Test
    public void statusPillsAndProgressRingFollowTheStatus() throws Exception {
        TransactionStatusView2 pill = new TransactionStatusView2(app);
        TextView pillText = pill.findViewById(R.id.tv_status);
        pill.setStatus(new JSONObject().put("text", "Approved").put("style", "success"));
        assertEquals("Approved", pillText.getText().toString());
        assertEquals(app.getColor(R.color.white), pillText.getCurrentTextColor());
        pill.setStatus(new JSONObject().put("text", "Noted"));
        assertEquals(app.getColor(R.color.mxGrey60), pillText.getCurrentTextColor());
        pill.setStatus(null);
        assertEquals(View.GONE, pill.getVisibility());
        pill.setExpiredStyle();
        assertEquals("Expired", pillText.getText().toString());

        TransactionStatusView bordered = new TransactionStatusView(app);
        bordered.setBackground(new GradientDrawable());
        bordered.setStatus(new JSONObject().put("style", "danger"));
        assertEquals(app.getColor(R.color.transaction_rejected_border),
                ((TextView) bordered.findViewById(R.id.tv_title)).getCurrentTextColor());

        TransactionProgressView ring = new TransactionProgressView(app, null);
        ring.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        assertEquals(ring.getMeasuredWidth(), ring.getMeasuredHeight());
        ring.setStatus((JSONObject) null);
        assertEquals(View.GONE, ring.getVisibility());
    }
}
