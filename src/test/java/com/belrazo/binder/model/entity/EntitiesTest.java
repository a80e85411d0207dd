package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.coreserver.Store;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The entities' reads over the core, as the flow, file and signing screens use them. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesTest extends ModelTestBase {

    /**
     * Binds the entity to the test binder and a store id and returns it with its own type.
     */
    private <T extends EntityBase> T in(T entity, String id) {
        entity.setObjectId(binderId);
        entity.setId(id);
        return entity;
    }

    private Store.Obj obj(String kind) {
        return store.create(kind, binderId);
    }

    /**
     * Keeps argument order, which the tests rely on for steps and signees.
     */
    private static JSONArray ids(Store.Obj... objs) {
        JSONArray array = new JSONArray();
        for (Store.Obj o : objs) {
            array.put(o.id);
        }
        return array;
    }

    /**
     * Each step gets the same two actions, "ok" and "no", as a JSON string.
     */
    private Store.Obj step(int order, String assignee, Store.Obj... logs) {
        return obj("step").set("order_number", order).set("assignee", assignee).set("action_logs", ids(logs))
                .set("actions", "[{\"id\":\"ok\"},{\"id\":\"no\"}]");
    }

    @Test
    public void transactionCardStepsAndWhoseTurnItIs() {
        // A log recording a click on "no" at time 77.
        Store.Obj log = obj("log").set("click_btn_id", "no").set("click_btn_timestamp", 77L);
        Store.Obj answered = step(1, bob, log);
        Store.Obj mine = step(2, ann);
        Store.Obj other = step(2, bob);
        // Steps are listed out of order: other, answered, mine.
        Store.Obj tx = obj("transaction").set("title", "Expense").set("sub_title", "March").set("status", 10)
                .set("display_status", "{\"label\":\"Open\"}").set("creator", bob).set("step_timeout", 60)
                .set("steps", ids(other, answered, mine));
        BinderTransaction transaction = in(new BinderTransaction(), tx.id);

        assertEquals("Expense", transaction.getTitle());
        assertEquals("March", transaction.getSubtitle());
        assertEquals("Open", transaction.getDisplayStatus().optString("label"));
        assertEquals(60L, transaction.getStepTimeout());
        assertEquals("Bob Ray", transaction.getCreator().getName());
        List<BinderTransaction.Step> steps = transaction.getSteps();
        // Steps come back sorted by order number, and the two order-2 steps keep their listed
        // order.
        assertEquals(Arrays.asList(answered.id, other.id, mine.id),
                Arrays.asList(steps.get(0).getId(), steps.get(1).getId(), steps.get(2).getId()));
        // The submitted action is the one whose id matches the log's clicked id.
        assertEquals("no", steps.get(0).getSubmittedAction().optString("id"));
        assertEquals(77L, steps.get(0).getActionLogs().get(0).getClickBtnTime());
        // The order-1 step is answered, and an order-2 step belongs to the signed-in user.
        assertTrue(transaction.isAssignedToMe());

        // The entity reads status again, so 30 ends the assignment without rebuilding it.
        tx.set("status", 30);
        assertFalse(transaction.isAssignedToMe());
    }

    @Test
    public void todoReferencesCommentsAndFeed() {
        Store.Obj file = obj("file").set("name", "plan.pdf");
        Store.Obj page = obj("page");
        // The kept reference holds a file, a page and a comment.
        Store.Obj kept = obj("reference").set("reference_files", ids(file, page, obj("comment")));
        Store.Obj gone = obj("reference").set("reference_files", ids(file)).set("is_original_file_deleted", true);
        Store.Obj empty = obj("reference");
        Store.Obj feed = obj("feed").set("type", 600);
        Store.Obj comment = obj("comment").set("text", "done?");
        Store.Obj todo = obj("todo").set("todo_references", ids(kept, gone, empty)).set("todo_comments", ids(comment))
                .set("base_object_feed", feed.id).set("due_date", 99L).set("comment_count", 1).set("assignee", bob);
        BinderTodo binderTodo = in(new BinderTodo(), todo.id);

        List<BinderReference> references = binderTodo.getReferences();
        // Of the three references only kept remains: gone has its original file deleted and empty
        // has no files.
        assertEquals(1, references.size());
        List<EntityBase> files = references.get(0).getFiles();
        assertEquals("plan.pdf", ((BinderFile) files.get(0)).getName());
        assertTrue(files.get(1) instanceof BinderPage);
        // The comment is left out of the files, leaving two.
        assertEquals(2, files.size());
        assertEquals("done?", binderTodo.getComments().get(0).getText());
        assertEquals(99L, binderTodo.getDueDate());
        assertEquals(1, binderTodo.getCommentCount());
        assertEquals("Bob Ray", binderTodo.getAssignee().getName());
        BinderFeed original = binderTodo.getOriginalFeed();
        assertEquals(600, original.getType());
        // The original feed is cached, so a second call returns the same instance.
        assertSame(original, binderTodo.getOriginalFeed());
    }

    @Test
    public void resourceDownloadsItsContentOnce() throws Exception {
        // "report body" is 11 bytes, matching content_length.
        File content = file("report.docx", "report body");
        Store.Obj resource = obj("file").set("content_path", content.getPath()).set("name", "report.docx")
                .set("resource", bob).set("content_length", 11L);
        // The display name comes from the linked resource_file, the extension from the resource's
        // own name.
        resource.set("resource_file", obj("file").set("name", "Q3 report").id);
        BinderResource binderResource = in(new BinderResource(), resource.id);

        List<String> done = new ArrayList<>();
        EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {
            public void onProgressUpdate(String id, long bytes, long total) {
                done.add(bytes + "/" + total);
            }

            public void onComplete(String id, String path) {
                done.add(path);
            }

            public void onError(String id, int code, String message) {
                done.add("error " + code);
            }
        };
        binderResource.download(listener);
        // A second request while the first is pending does not start another download: the
        // listener sees one progress run and one completion.
        binderResource.download(listener);
        idle();

        // Progress goes 0/11 then 11/11, then the path; the path is taken from the list since the
        // test cannot know it beforehand.
        assertEquals("[0/11, 11/11, " + done.get(2) + "]", done.toString());
        assertEquals("report body", new String(Files.readAllBytes(new File(done.get(2)).toPath())));
        assertEquals("Q3 report.docx", binderResource.getNameWithExt());
        assertEquals("Bob Ray", binderResource.getCreator().getName());
        assertEquals(11L, binderResource.getContentLength());

        binderResource.downloadWithAnnotation(listener);
        idle();
        // The annotated download of this resource ends in onError with code 404.
        assertEquals("error 404", done.get(3));
    }

    @Test
    public void signersTakeTurnsOnAnOrderedSignatureFile() {
        Store.Obj file = obj("file").set("is_order_sign", true).set("sign_status", 20);
        Store.Obj page = obj("page").set("file", file.id);
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(in(new BinderPage(), page.id), null);
        // Signees are created in the order first user, second user.
        profile.createSignees(new JSONArray().put(new JSONObject2("user_id", ann)).put(new JSONObject2("user_id", bob)), cb("signees"));
        idle();
        List<String> signeeIds = file.list("signees");
        BinderSignee first = in(new BinderSignee(), signeeIds.get(0));
        BinderSignee second = in(new BinderSignee(), signeeIds.get(1));
        // The callback result prints the same as a signee built on the second id.
        assertEquals("signees ok " + second, events.get(0));

        // Before anyone submits, the two signees in signing order report statuses 2 and 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(first.getStatus(), second.getStatus()));
        assertEquals("ann@example.org", first.getActor().getEmail());
        // mySignee finds the signed-in user's signee, compared by equals, not identity.
        assertEquals(first, in(new SignatureFile(), file.id).mySignee());

        Store.Obj element = obj("element").set("element_signature_signee", first.getId()).set("is_signed", true);
        // The first signee is given one signed element and marked as submitted.
        store.get(first.getId()).set("elements", ids(element)).set("submitted_elements", ids(element))
                .set("is_submitted", true).set("submitted_elements_count", 1);
        // After the first submits, the statuses become 4 and 2.
        assertEquals(Arrays.asList(4, 2), Arrays.asList(first.getStatus(), second.getStatus()));
        assertTrue(first.isCompleted());
        BinderSignatureElement signed = first.getSubmittedElements().get(0);
        assertEquals(first, signed.getSignee());
        assertTrue(signed.isSigned());

        // The file's sign_status alone moves the second signee to 5.
        file.set("sign_status", 40);
        assertEquals(Arrays.asList(4, 5), Arrays.asList(first.getStatus(), second.getStatus()));
    }

    @Test
    public void groupMembersSortByOrderAndShowPending() {
        // The group is created with no binder id.
        Store.Obj group = store.create("group", null).set("members", new JSONArray().put(ann).put(bob));
        // A string order number "2.5" is read as a float; status 30 marks the member pending.
        store.get(ann).set("order_number", "2.5").set("status", 30);
        BizGroupMember first = new BizGroupMember();
        first.setObjectId(group.id);
        first.setId(ann);
        BizGroupMember second = new BizGroupMember();
        second.setObjectId(group.id);
        second.setId(bob);

        assertEquals(2.5f, first.getOrderNumber(), 0f);
        // A member with no order number gets Float.MAX_VALUE and so sorts last.
        assertEquals(Float.MAX_VALUE, second.getOrderNumber(), 0f);
        assertTrue(first.isPending());
        assertFalse(second.isPending());
        assertNull(new BinderSignee().getSignFile());
    }

    /** A JSON object of one key and value. */
    private static final class JSONObject2 extends org.json.JSONObject {
        /**
         * put declares a checked JSONException, wrapped here so the object can be built inside an
         * expression.
         */
        JSONObject2(String key, String value) {
            try {
                put(key, value);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
