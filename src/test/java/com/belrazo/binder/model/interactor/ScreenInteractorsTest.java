/*
 * Runs the interactors behind the binder, files, signing and branding screens against the fake
 * store and server. It covers loading a binder and following its members, owner caps and lookup by
 * sequence, and folder file subscriptions and deletes. It also covers cancelling an upload,
 * profile initials and signatures, signee updates, branding tags, user caps and importing an agent
 * entry. Each test first arranges store records, then calls the interactor and runs idle() before
 * asserting. Binder callbacks write into the shared events list through RecordingBinderCallback,
 * next to the cb results.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.coreserver.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The interactors the binder, files, signing and branding screens run on the model. */
@RunWith(RobolectricTestRunner.class)
public class ScreenInteractorsTest extends ModelTestBase {

    /**
     * init must precede load; after idle() the events hold "loaded", "up to date" and "load ok
     * null" in that order, as the first test asserts.
     */
    private BinderInteractorImpl loaded() {
        BinderInteractorImpl interactor = new BinderInteractorImpl();
        interactor.init(new RecordingBinderCallback(events));
        interactor.load(binder.getUserBinder(), cb("load"));
        idle();
        return interactor;
    }

    @Test
    public void binderLoadsAndFollowsItsMembers() throws Exception {
        BinderInteractorImpl interactor = loaded();
        assertEquals(Arrays.asList("loaded", "up to date", "load ok null"), events);
        assertTrue(interactor.canWrite());
        assertEquals(binderId, interactor.getUserBinder().getBinderId());

        List<List<BinderMember>> lists = new ArrayList<>();
        interactor.subscribeMembers(into(lists));
        idle();
        // The binder starts with two members.
        assertEquals(2, lists.get(0).size());
        // After filterBotMembers, index 1 still holds the second member, so that member is kept by
        // the filter.
        assertEquals(Collections.singletonList(lists.get(0).get(1)), FilterBotUtil.filterBotMembers(lists.get(0)).subList(1, 2));

        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList("cy@example.org"));
        interactor.inviteMembers(invitees, 100, null, true, cb("invite"));
        idle();
        assertEquals(Arrays.asList("invite ok null", "created cy@example.org"), events.subList(3, 5));
        BinderMember cy = binder.getMembers().get(2);
        // The invited member becomes the third member, joined as a viewer and not as the current
        // user.
        assertTrue(cy.isViewer());
        assertFalse(cy.isMyself());

        // After cleanup, the member added below fires no callback, so events stays at 5.
        interactor.cleanup();
        store.get(binderId).addTo("members", bob);
        server.publish(new com.belrazo.coreserver.Server.Change(binderId, "members", bob, "ADD", null));
        idle();
        assertEquals(5, events.size());
    }

    @Test
    public void anotherBinderLoadedReportsItsOwnMembers() {
        // A second binder owned by ann; loading it on the same interactor moves member callbacks
        // to it, so its new member is reported.
        String notes = server.addBinder("Notes", ann);
        BinderInteractorImpl interactor = loaded();
        interactor.load(notes, null);
        idle();
        store.get(notes).addTo("members", bob);
        server.publish(new com.belrazo.coreserver.Server.Change(notes, "members", bob, "ADD", null));
        idle();
        assertTrue(events.contains("created bob@example.org"));
    }

    @Test
    public void ownerCapEntityBySequenceAndSignatureFileUpdate() {
        // The org tags belong to bob, the binder owner, and ann is a delegate; the caps then show
        // has_board_owner_delegate true and the owner's org tags.
        Store.Obj org = store.create("org", null).set("tags", new JSONObject(Collections.singletonMap("Show_Todo", "0")));
        store.get(bob).set("org_id", org.id);
        store.get(binderId).set("owner", bob).addTo("delegates", ann);
        Store.Obj feed = store.create("feed", binderId);
        Store.Obj file = store.create("file", binderId).set("name", "Old");
        BinderInteractorImpl interactor = loaded();

        List<Map<String, Object>> caps = new ArrayList<>();
        interactor.fetchOwnerCap(into(caps));
        List<EntityBase> found = new ArrayList<>();
        // Looks the feed up by the sequence number the store gave it and gets back a BinderFeed
        // with the same id.
        interactor.fetchEntityBySequence(binderId, feed.num("sequence"), into(found));
        SignatureFile signatureFile = new BinderFile() {{ setObjectId(binderId); setId(file.id); }}.toSignatureFile();
        // After idle() the local SignatureFile shows the new name, order signing and order number
        // 3, so the update writes back into the object passed in.
        interactor.updateSignatureFile(signatureFile, "Contract", 3, true, cb("sign file"));
        idle();

        assertEquals(Boolean.TRUE, caps.get(0).get("has_board_owner_delegate"));
        assertEquals("0", ((Map<?, ?>) caps.get(0).get("tags")).get("Show_Todo"));
        assertTrue(found.get(0) instanceof BinderFeed);
        assertEquals(feed.id, found.get(0).getId());
        assertEquals("Contract", signatureFile.getName());
        assertTrue(signatureFile.isOrderSign());
        assertEquals(3L, signatureFile.getOrderNumber());
    }

    @Test
    public void folderFilesAreFollowedAndDeleted() {
        Store.Obj first = store.create("file", binderId).set("name", "a.txt");
        // The file is listed on the binder itself, which subscribeSubFiles(null) follows as the
        // top level.
        store.get(binderId).addTo("files", first.id);
        BinderFileFolderInteractorImpl files = new BinderFileFolderInteractorImpl();
        List<String> deleted = new ArrayList<>();
        files.init(binder, new BinderFileFolderInteractor.OnFilesCallback() {
            public void onFilesCreated(List<BinderFile> list) {
            }

            public void onFilesUpdated(List<BinderFile> list) {
            }

            public void onFilesDeleted(List<BinderFile> list) {
                deleted.add(list.get(0).getId());
            }
        }, null);
        List<List<BinderFile>> lists = new ArrayList<>();
        files.subscribeSubFiles(null, into(lists));
        idle();
        assertEquals("a.txt", lists.get(0).get(0).getName());

        // Deleting reports the file's id through onFilesDeleted and sets is_deleted on its store
        // record.
        files.deleteFiles(lists.get(0), cb("delete"));
        idle();
        assertEquals(Collections.singletonList(first.id), deleted);
        assertTrue(first.flag("is_deleted"));
        files.cleanup();
    }

    @Test
    public void cancelledUploadNeverArrives() throws Exception {
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        importer.uploadResourceFile(null, file("big.bin", "0123456789").getPath(), "big.bin", false, null, cb("upload"));
        // the upload's feed and file ids are the last two ids handed out
        String reserved = "F" + (Long.parseLong(store.create("x", null).id.substring(1)) - 1);
        BinderFileFolderInteractorImpl files = new BinderFileFolderInteractorImpl();
        files.init(binder, null, null);
        // The cancel succeeds first, then the upload fails with 499 "cancelled", and the binder's
        // file list stays empty.
        files.cancelUploadingFile(new BinderFile() {{ setObjectId(binderId); setId(reserved); }}, cb("cancel"));
        idle();

        assertEquals(Arrays.asList("cancel ok null", "upload error 499 cancelled"), events);
        assertTrue(store.get(binderId).list("files").isEmpty());
    }

    @Test
    public void profileInitialsAndSignatureForSigning() throws Exception {
        MyProfileInteractorImpl profile = MyProfileInteractorImpl.getInstance();
        // The singleton is released first so it starts without a cached signature; release() later
        // empties the signature path.
        profile.release();
        File image = file("sign.png", "png");
        assertEquals(ann, profile.getCurrentUser().getUserId());
        assertEquals("Ann Lee", profile.getCurrentUser().getName());
        profile.updateUserInitials("AL", cb("initials"));
        profile.updateUserSignature(image.getPath(), cb("signature"));
        idle();
        assertEquals("AL", profile.getInitialsText());
        // After idle() the profile caches the new initials and the signature path as given.
        assertEquals(image.getPath(), profile.getSignature());

        profile.release();
        assertEquals("", profile.getSignature());
        List<String> paths = new ArrayList<>();
        // The download restores the signature to a local file whose bytes equal the "png" content
        // written earlier.
        profile.downloadUserSignature(new RecordingDownload(paths));
        idle();
        assertEquals("png", new String(Files.readAllBytes(new File(profile.getSignature()).toPath())));

        // Clearing empties the signature path; the three cb results arrive in call order.
        profile.clearUserSignature(cb("clear"));
        idle();
        assertEquals("", profile.getSignature());
        assertEquals(Arrays.asList("initials ok null", "signature ok null", "clear ok null"), events);
    }

    @Test
    public void signerSavesInitialsAndSignature() {
        Store.Obj file = store.create("file", binderId);
        Store.Obj page = store.create("page", binderId).set("file", file.id);
        PageProfileInteractorImpl pageProfile = new PageProfileInteractorImpl();
        // The page record points at a file record, and the interactor is bound to that page.
        pageProfile.init(new BinderPage() {{ setObjectId(binderId); setId(page.id); }}, null);
        List<BinderSignee> signees = new ArrayList<>();
        pageProfile.createSignee("dee@example.org", into(signees));
        pageProfile.createSignee(new BinderMember(binderId, ann), into(signees));
        idle();
        BinderSignee mine = signees.get(1);
        // A signee made from an email is anonymous, while the one made from ann's membership is
        // treated as the current user's.
        assertTrue(signees.get(0).isAnonymousSignee());

        pageProfile.updateSigneeInitials(mine, "AL", true, cb("initials"));
        pageProfile.updateSigneeSignature(mine, "/s.png", "/s.png", cb("signature"));
        // Changing another signee's signature fails with 403 "not the signer".
        pageProfile.updateSigneeSignature(signees.get(0), "/x.png", "/x.png", cb("other"));
        idle();
        assertEquals(Arrays.asList("initials ok null", "signature ok null", "other error 403 not the signer"), events);
        // Updating the signee's initials with true also updates the profile's cached initials.
        assertEquals("AL", MyProfileInteractorImpl.getInstance().getInitialsText());
    }

    @Test
    public void brandingTagsUserCapsAndAgentImport() throws Exception {
        Store.Obj org = store.create("org", null).set("tags", new JSONObject(Collections.singletonMap("B_Branding_Color", "#112233")));
        store.get(ann).set("org_id", org.id).set("cap", new JSONObject(Collections.singletonMap("file_size_max", 1024)));
        BrandingInteractorImpl branding = new BrandingInteractorImpl();
        assertEquals("#112233", branding.getTagValue("B_Branding_Color", ""));
        // A tag the org lacks yields the default passed in.
        assertEquals("x", branding.getTagValue("W_Binder", "x"));
        List<Map<String, Object>> caps = new ArrayList<>();
        UserCapInteractorImpl.getInstance().fetchUserCap(into(caps));
        // fetchUserCap loads the cap map set on ann, so getUserCap then returns file_size_max
        // 1024.
        assertEquals(1024, UserCapInteractorImpl.getInstance().getUserCap().get("file_size_max"));

        Store.Obj entry = store.create("entry", ann).set("path", file("desk.txt", "desk").getPath());
        // An online agent lists the entry, and ann lists the agent, so the agents interactor sees
        // it after idle().
        Store.Obj agent = store.create("agent", ann).set("is_online", true).set("entries", new org.json.JSONArray().put(entry.id));
        store.get(ann).addTo("agents", agent.id);
        XeAgentInteractorImpl agents = new XeAgentInteractorImpl();
        List<XeAgent> seen = new ArrayList<>();
        agents.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), list -> seen.addAll(list));
        idle();
        // Importing the entry copies the file into the binder, named after the last part of the
        // entry's path.
        agents.importEntryTo(seen.get(0), new Entry() {{ setObjectId(ann); setId(entry.id); }}, binderId, cb("import"));
        idle();
        agents.cleanup();

        assertEquals("[import ok null]", events.toString());
        assertEquals("desk.txt", store.get(store.get(binderId).list("files").get(0)).str("name"));
    }

    /** Writes the binder events it gets to events. */
    static final class RecordingBinderCallback implements BinderInteractor.OnBinderCallback {
        private final List<String> events;

        RecordingBinderCallback(List<String> events) {
            this.events = events;
        }

        public void onBinderLoadSuccess(boolean fromCache) {
            events.add("loaded");
        }

        public void onBinderLoadFailed(int code, String message) {
            events.add("load failed " + code);
        }

        public void onBinderLoadError(int code, String message) {
        }

        public void onBinderUpToDate() {
            events.add("up to date");
        }

        public void onBinderUpToDateFailed(int code, String message) {
        }

        public void onBinderUpdated() {
        }

        public void onBinderThumbnailUpdated() {
        }

        public void onBinderDeleted() {
        }

        public void onUserEnterBinder(BinderInteractor.ReadStatus status) {
        }

        public void onBinderMemberTyping(BinderMember member, long time) {
        }

        public void onBinderMembersCreated(List<BinderMember> members) {
            // Only the first member's email is recorded; an empty list would throw here.
            events.add("created " + members.get(0).getEmail());
        }

        public void onBinderMembersUpdated(List<BinderMember> members) {
        }

        public void onBinderMembersDeleted(List<BinderMember> members) {
        }
    }

    /** Keeps the completed paths. */
    static final class RecordingDownload implements EntityBase.OnDownloadListener {
        private final List<String> paths;

        RecordingDownload(List<String> paths) {
            this.paths = paths;
        }

        public void onProgressUpdate(String id, long bytes, long total) {
        }

        public void onComplete(String id, String path) {
            // Completed paths are kept, and errors go to the same list as "error " plus the code.
            paths.add(path);
        }

        public void onError(String id, int code, String message) {
            paths.add("error " + code);
        }
    }
}
