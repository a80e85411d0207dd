/*
 * Edge-case tests over the core store: when a transaction with a card counts as assigned to the
 * signed-in user, signee status without signing order or without elements, linked entities cached
 * until the id they come from changes, and a reference refilling its file list in place. The in()
 * helper here takes a store object instead of an id.
 */
package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.coreserver.Store;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules the entities' comments state, grouped. */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest extends ModelTestBase {

    private <T extends EntityBase> T in(T entity, Store.Obj obj) {
        entity.setObjectId(binderId);
        entity.setId(obj.id);
        return entity;
    }

    private Store.Obj obj(String kind) {
        return store.create(kind, binderId);
    }

    private static JSONArray ids(Store.Obj... objs) {
        JSONArray array = new JSONArray();
        for (Store.Obj o : objs) {
            array.put(o.id);
        }
        return array;
    }

    @Test
    public void withCardTheCurrentOrderMustBeMyFirstStep() {
        // The second action is the number 5, not an object.
        Store.Obj other = obj("step").set("order_number", 1).set("status", 20).set("assignee", bob)
                .set("actions", "[{\"id\":\"a\"}, 5]");
        Store.Obj mine = obj("step").set("order_number", 2).set("status", 0).set("assignee", ann);
        // With a card present, display_status that is not JSON and steps listed with the signed-in
        // user's step first.
        Store.Obj tx = obj("transaction").set("card", "{}").set("status", 10).set("display_status", "not json")
                .set("steps", ids(mine, other));
        BinderTransaction transaction = in(new BinderTransaction(), tx);
        // The order-1 step is done (status 20) and belongs to someone else, so order 2, the
        // signed-in user's first step, is current.
        assertTrue(transaction.isAssignedToMe());

        other.set("assignee", ann).set("status", 20);
        // Now the signed-in user's first step is the finished order-1 step, so the current order
        // is not theirs.
        assertFalse(transaction.isAssignedToMe());

        BinderTransaction.Step first = transaction.getSteps().get(0);
        // A step with no action logs gives null logs and null submitted action.
        assertNull(first.getActionLogs());
        assertNull(first.getSubmittedAction());
        // Unparsable display_status gives an empty object rather than an error.
        assertEquals(0, transaction.getDisplayStatus().length());
    }

    @Test
    public void signeeStatusWithoutOrderAndWithoutElements() {
        Store.Obj one = obj("signee").set("actor", ann);
        Store.Obj two = obj("signee").set("actor", bob);
        // This signee points at the file but is not in its signees list.
        Store.Obj outside = obj("signee").set("actor", bob);
        Store.Obj file = obj("file").set("signees", ids(one, two)).set("sign_status", 20);
        for (Store.Obj signee : Arrays.asList(one, two, outside)) {
            signee.set("current_signature", file.id);
        }
        BinderSignee first = in(new BinderSignee(), one);

        // The two listed signees report 2; the unlisted one reports 0.
        assertEquals(Arrays.asList(2, 2, 0), Arrays.asList(first.getStatus(), in(new BinderSignee(), two).getStatus(),
                in(new BinderSignee(), outside).getStatus()));
        // Submitted with zero elements gives status 3, yet the signee is not completed.
        one.set("is_submitted", true).set("submitted_elements_count", 0);
        assertEquals(3, first.getStatus());
        assertFalse(first.isCompleted());
    }

    @Test
    public void aSigneeWithoutACurrentSignatureIsNotListed() {
        assertEquals(0, in(new BinderSignee(), obj("signee")).getStatus());
    }

    @Test
    public void linkedEntitiesAreKeptUntilTheirIdChanges() {
        Store.Obj signee = obj("signee");
        Store.Obj element = obj("element").set("element_signature_signee", signee.id);
        BinderSignatureElement signatureElement = in(new BinderSignatureElement(), element);
        // The linked signee is cached while the id stays the same.
        BinderSignee cached = signatureElement.getSignee();
        assertSame(cached, signatureElement.getSignee());
        // A new id gives a new instance, and an empty id gives null.
        element.set("element_signature_signee", obj("signee").id);
        assertNotSame(cached, signatureElement.getSignee());
        element.set("element_signature_signee", "");
        assertNull(signatureElement.getSignee());

        Store.Obj resource = obj("file").set("resource", ann).set("name", "a.pdf");
        BinderResource binderResource = in(new BinderResource(), resource);
        UserObject creator = binderResource.getCreator();
        assertSame(creator, binderResource.getCreator());
        assertTrue(creator.isMyself());
        // With no resource_file, the name is used as it stands.
        assertEquals("a.pdf", binderResource.getNameWithExt());
        resource.set("resource", "");
        assertNull(binderResource.getCreator());

        // The original feed follows the same caching rule.
        Store.Obj todo = obj("todo").set("base_object_feed", obj("feed").id);
        BinderTodo binderTodo = in(new BinderTodo(), todo);
        BinderFeed feed = binderTodo.getOriginalFeed();
        assertSame(feed, binderTodo.getOriginalFeed());
        todo.set("base_object_feed", "");
        assertNull(binderTodo.getOriginalFeed());
    }

    @Test
    public void referenceRefillsOneListAndSkipsOtherKinds() {
        Store.Obj file = obj("file");
        // The comment is not a file kind and is left out.
        Store.Obj reference = obj("reference").set("reference_files", ids(file, obj("comment")));
        BinderReference binderReference = in(new BinderReference(), reference);
        List<EntityBase> files = binderReference.getFiles();
        assertEquals(1, files.size());

        reference.set("reference_files", ids(file, obj("page")));
        // The same list instance is refilled, so a caller holding it sees the new contents.
        assertSame(files, binderReference.getFiles());
        assertEquals(2, files.size());
    }
}
