/*
 * Opens TransactionDetailsFragment on a transaction built in the store and checks its texts,
 * steps, buttons and attachments. Button presses are posted to an in-process HttpServer on
 * loopback, whose /cb context is the transaction's callback_url. The handler records each request
 * body in posted, then waits on hold before replying with the status in answer. Tests set answer
 * to simulate a refusal, or replace hold with a one-count latch to keep a request pending. Step
 * changes reach the client through server.publish, and waitFor then polls the views until they
 * reflect the change.
 */
package com.belrazo.binder.ui.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.flow.transaction.TransactionAttachmentsFragment;
import com.belrazo.binder.ui.flow.transaction.TransactionDetailsFragment;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The details of a transaction the core holds, opened in MXStackActivity; button actions go to
 * the transaction's callback URL, a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest extends SdkScreenTest {
    private HttpServer http;
    /**
     * Handler threads add to this list while the test thread reads it, hence the concurrent list.
     * answer and hold are volatile for the same reason.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private volatile int answer = 200;
    /**
     * A count of zero lets await return at once, so requests are answered straight away unless a
     * test swaps in a new latch.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private Store.Obj tx, stepAnn, stepBob;

    @Before
    public void transaction() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // callback URL is built.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/cb", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            // The body is recorded before the wait on hold, so a test sees the post while the
            // response is still held back.
            posted.add(body.toString("UTF-8"));
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new java.io.IOException(e);
            }
            // Status 200 replies with an empty object; any other status replies with a message
            // field. The byte length is sent as the exact content length.
            byte[] reply = (answer == 200 ? "{}" : "{\"message\":\"Not allowed\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        // The transaction has a title, a subtitle, content with bracket markup, a step timeout, a
        // creator, and a display status with text "Pending" and style "warning". It is bound to
        // this server's port.
        tx = store.create("transaction", binderId).set("title", "Expense 42").set("sub_title", "Travel")
                .set("content", "Please [b]approve[/b]").set("status", 10).set("step_timeout", 10000)
                .set("creator", bob).set("display_status", "{\"text\":\"Pending\",\"style\":\"warning\"}")
                .set("callback_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/cb");
        store.get(binderId).addTo("transactions", tx.id);
        // Ann's step has order 1 and Bob's has order 2. The details test expects Ann's row first,
        // showing "In progress".
        stepAnn = step(ann, 1);
        stepBob = step(bob, 2);
    }

    /**
     * Each step offers two actions: "ok" with the payload "yes" and a primary style, and "no" with
     * only a text. The payload comes back in the posted body.
     */
    private Store.Obj step(String assignee, int order) throws Exception {
        Store.Obj step = store.create("step", binderId).set("assignee", assignee).set("order_number", order)
                .set("actions", new JSONArray().put(new JSONObject().put("id", "ok").put("text", "Approve")
                        .put("payload", "yes").put("style", "primary"))
                        .put(new JSONObject().put("id", "no").put("text", "Reject")).toString());
        tx.addTo("steps", step.id);
        return step;
    }

    @After
    public void stopHttp() {
        // Releases any handler still blocked on a one-count latch before the server is stopped.
        hold.countDown();
        http.stop(0);
    }

    private TransactionDetailsFragment openTx() {
        // The view object carries the binder id and the transaction id. It is wrapped with Parcels
        // under ARG_BASE_OBJECT, the argument the fragment reads.
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.setObjectId(binderId);
        vo.setItemId(tx.id);
        Bundle args = new Bundle();
        args.putParcelable(AbsFlowDetailsFragment.ARG_BASE_OBJECT, Parcels.wrap(vo));
        return (TransactionDetailsFragment) open(TransactionDetailsFragment.class, args);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private ViewGroup steps() {
        return controller.get().findViewById(R.id.step_container);
    }

    private String stepStatus(int row) {
        return ((TextView) steps().getChildAt(row).findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void detailsShowTheTransactionItsCardStepsAndMyButtons() {
        // The card's label and value appear as "Amount: 120 EUR" in its first row. With a card
        // set, the content view is expected to be gone even though content is present.
        tx.set("card", "{\"label\":\"Amount\",\"value\":\"120 EUR\"}");
        openTx();
        ViewGroup card = controller.get().findViewById(R.id.layout_card);
        assertEquals("Amount: 120 EUR", ((TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, controller.get().findViewById(R.id.tv_transaction_content).getVisibility());
        assertEquals("Expense 42", text(R.id.tv_title));
        assertEquals("Travel", text(R.id.tv_subtitle));
        assertEquals("Pending", ((TextView) controller.get().findViewById(R.id.tran_status).findViewById(R.id.tv_status)).getText().toString());
        // No step has a log yet, so the count is "0 out of 2".
        assertEquals("0 out of 2", text(R.id.progress_count));
        assertEquals(2, steps().getChildCount());
        assertEquals("Ann Lee", ((TextView) steps().getChildAt(0).findViewById(R.id.tv_assign_name)).getText().toString());
        assertEquals("In progress", stepStatus(0));
        assertEquals("Up next", stepStatus(1));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layout_buttons).getVisibility());
        assertEquals("Approve", text(R.id.btn_action_1));
        assertEquals("Reject", text(R.id.btn_action_2));
        // The attachment section stays hidden because the transaction has no
        // transaction_references.
        assertEquals(View.GONE, controller.get().findViewById(R.id.layout_transaction_attachment).getVisibility());
    }

    @Test
    public void aButtonPostsToTheCallbackUrlAndTheAnswerRefreshesTheSteps() throws Exception {
        openTx();
        // Pressing the first button posts the transaction id, the id of Ann's step, the button id
        // and its payload.
        controller.get().findViewById(R.id.btn_action_1).performClick();
        waitFor(() -> !posted.isEmpty());
        JSONObject action = new JSONObject(posted.get(0));
        assertEquals(tx.id, action.getString("transaction_id"));
        assertEquals(stepAnn.id, action.getString("step_id"));
        assertEquals("ok", action.getString("button_id"));
        assertEquals("yes", action.getString("payload"));
        // the integration records the answer, then tells the client
        Store.Obj log = store.create("log", binderId).set("click_btn_id", "ok");
        stepAnn.addTo("action_logs", log.id);
        server.publish(new Server.Change(tx.id, "steps", stepAnn.id, "UPDATE", null));
        waitFor(() -> "1 out of 2".equals(text(R.id.progress_count)));
        // without a card, a step is done once it has a log
        assertEquals("Completed", stepStatus(0));
        assertEquals("Waiting", stepStatus(1));
        assertEquals(View.GONE, controller.get().findViewById(R.id.layout_buttons).getVisibility());
    }

    @Test
    public void aRefusedActionAlertsAndReenablesTheButtons() throws Exception {
        // With 403 the handler replies with a message body, and the client is expected to show a
        // dialog.
        answer = 403;
        openTx();
        controller.get().findViewById(R.id.btn_action_2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> controller.get().findViewById(R.id.layout_buttons).getVisibility() == View.VISIBLE);

        // With the server stopped the next press cannot reach the callback, and a second dialog is
        // expected.
        http.stop(0);
        controller.get().findViewById(R.id.btn_action_1).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void thePlainStepsGiveTheButtonsBackWithoutTheSpinnerWhenAPressIsRefused() throws Exception {
        // A one-count latch keeps the first post unanswered until the latch is counted down.
        hold = new CountDownLatch(1);
        openTx();
        View spinner = controller.get().findViewById(R.id.processingView);
        controller.get().findViewById(R.id.btn_action_1).performClick();
        // The main looper is advanced by one second; the spinner stays visible while the post is
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // the integration leaves the step without a log and tells the client
        server.publish(new Server.Change(tx.id, "steps", stepAnn.id, "UPDATE", null));
        waitFor(() -> controller.get().findViewById(R.id.btn_action_2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        controller.get().findViewById(R.id.btn_action_2).performClick();
        // Releasing the latch lets both held requests finish, so both bodies reach posted.
        hold.countDown();
        waitFor(() -> posted.size() == 2);
    }

    @Test
    public void attachmentsOpenOnTopWithTheTransactionAndARowDownloadsItsFile() throws Exception {
        File content = new File(app.getCacheDir(), "scan.bin");
        Files.write(content.toPath(), "receipt".getBytes());
        // The displayed file points through original_resource to a record whose content_path holds
        // the bytes. The reference links the displayed file to the transaction.
        Store.Obj original = store.create("file", binderId).set("name", "receipt.pdf").set("content_path", content.getPath());
        Store.Obj file = store.create("file", binderId).set("name", "receipt.pdf").set("original_resource", original.id);
        Store.Obj ref = store.create("reference", binderId);
        ref.addTo("reference_files", file.id);
        tx.addTo("transaction_references", ref.id);
        openTx();
        assertEquals("1", text(R.id.tv_transaction_attachment_count));
        controller.get().findViewById(R.id.layout_transaction_attachment).performClick();
        idle();
        // Opening the attachments puts TransactionAttachmentsFragment on top of the layout_stack
        // container.
        Fragment top = controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(top instanceof TransactionAttachmentsFragment);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((ViewGroup) top.getView()).getChildAt(0).performClick();
        // Pressing the row saves the original's bytes under the displayed file's name in the app's
        // external Downloads directory.
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipt.pdf");
        waitFor(saved::isFile);
        assertEquals("receipt", new String(Files.readAllBytes(saved.toPath())));
    }
}
