/*
 * Tests SvgLayer with Rec as its model, page control and selection callbacks, and with the shared
 * undo manager and AnnotationDataMgr singletons. Each test builds a fresh layer with an identity
 * display matrix, so page and screen coordinates are equal until a test changes it. Adding,
 * removing, hiding and parsing markup change the layer's element list, which Rec's log checks
 * against the calls sent to the model. Undo entries recorded by those changes are then replayed
 * through the manager. tearDown resets the sign stage, scale, sign status and undo history,
 * because the singletons outlive each test.
 */
package com.belrazo.binder.ui.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import drawing.annotation.model.AnnotationElement;
import svg.model.element.SvgArrow;
import svg.model.element.SvgBubble;
import svg.model.element.SvgCheckboxField;
import svg.model.element.SvgDateField;
import svg.model.element.SvgImage;
import svg.model.element.SvgSignatureField;
import svg.model.element.SvgSignatureImage;
import svg.model.element.SvgTextField;

/** The annotation layer's rules: model changes and their rollback, undo and redo, server markup, signing state, hit tests. */
@RunWith(RobolectricTestRunner.class)
public class SvgLayerRulesTest {
    private final Rec rec = new Rec();
    private final UndoRedoManager undo = UndoRedoManager.getInstance();
    private final AnnotationDataMgr data = AnnotationDataMgr.getInstance();
    private SvgLayer layer;

    @Before
    public void setUp() {
        // The undo manager is a singleton, so history from an earlier test would otherwise be
        // replayed here.
        undo.clear();
        layer = new SvgLayer(RuntimeEnvironment.getApplication());
        layer.setModelCallback(rec);
        layer.setPageControl(rec);
        layer.setSelectCallback(rec);
        layer.onDisplayMatrixChanged(new Matrix());
    }

    @After
    public void tearDown() {
        data.setSignStage(0);
        data.setScale(1);
        data.resetSignStatus();
        undo.clear();
    }

    /**
     * Gives an image an id and a square of the given size at x,y; the other tests use it to lay
     * out hit areas.
     */
    static <T extends SvgImage> T at(T image, String id, float x, float y, float size) {
        image.setId(id);
        image.setLeft(x);
        image.setTop(y);
        image.setWidth(size);
        image.setHeight(size);
        return image;
    }

    private float left(String id) {
        return layer.getElementById(id).getBounds().left;
    }

    /**
     * Returns the id of the element hit at x,y in the given mode, or null when nothing is hit.
     */
    private String top(float x, float y, ShapeDrawStyle mode) {
        AnnotationElement hit = layer.selectElementByXY(x, y, mode);
        return hit == null ? null : hit.getId();
    }

    @Test
    public void failedCreateOrUpdateRollsBackUnless400() {
        List<String> answers = new ArrayList<>();
        layer.addSvg(at(new SvgImage(), "a", 0, 0, 40));
        rec.answer = 500;
        // Re-adding id "a" is an update. With 500 it fails, the callback gets "error 500" and the
        // element is rolled back to left 0. With 400 it also fails, but the new position 100
        // stays.
        layer.addSvg(at(new SvgImage(), "a", 100, 0, 40), Rec.into(answers));
        assertEquals(0, left("a"), 0);
        rec.answer = 400;
        layer.addSvg(at(new SvgImage(), "a", 100, 0, 40));
        assertEquals(100, left("a"), 0);
        rec.answer = 500;
        // A failed create keeps the element but hides it.
        layer.addSvg(at(new SvgImage(), "b", 0, 0, 40), Rec.into(answers));
        assertTrue(layer.getElementById("b").isHidden());
        // A text field edited down to blanks is emptied and not sent.
        rec.answer = 0;
        SvgTextField text = new SvgTextField();
        text.setId("t");
        layer.addSvg(text);
        SvgTextField blank = (SvgTextField) text.copy();
        blank.setText("  ");
        // The blank copy is trimmed to an empty string and no update is sent, so the log ends with
        // "create t".
        layer.addSvg(blank);
        assertEquals("", blank.getText());
        assertEquals("[error 500, error 500]", answers.toString());
        assertEquals("[create a, update a, update a, create b, create t]", rec.log.toString());
    }

    @Test
    public void failedDeleteReinsertsInPlaceUnless404AndHideOnlyRemovesLocally() {
        for (String id : new String[]{"a", "b", "c"}) {
            layer.addSvg(at(new SvgImage(), id, 0, 0, 40));
        }
        rec.answer = 500;
        // The failed delete puts b back in its place: c, added last, is still topmost at 10,10.
        // With 404 the element is removed for good.
        layer.removeSvg("b");
        assertNotNull(layer.getElementById("b"));
        assertEquals("c", top(10, 10, ShapeDrawStyle.Select));
        rec.answer = 404;
        layer.removeSvg("b");
        assertNull(layer.getElementById("b"));
        undo.clear();
        // The true flag removes c only locally: no delete is sent and no undo entry is recorded.
        layer.removeSvg("c", true);
        assertFalse(undo.canUndo());
        assertEquals("a", top(10, 10, ShapeDrawStyle.Select));
        // This clears the layer locally and sends no deletes.
        layer.removeAllSvgs();
        assertNull(layer.getElementById("a"));
        assertEquals("[create a, create b, create c, delete b, delete b]", rec.log.toString());
    }

    @Test
    public void undoAndRedoReplayEachActionWithoutRecording() {
        layer.addSvg(at(new SvgImage(), "a", 0, 0, 40));
        // Hiding sends nothing to the model. Undo first unhides a, then undoes the add, which
        // sends "delete a"; redo creates a again and hides it.
        layer.hideSvg("a", true);
        undo.undo();
        assertFalse(layer.getElementById("a").isHidden());
        undo.undo();
        assertNull(layer.getElementById("a"));
        assertFalse(undo.canUndo());
        undo.redo();
        undo.redo();
        assertTrue(layer.getElementById("a").isHidden());
        assertFalse(undo.canRedo());
        layer.hideSvg("a", false);
        undo.undo();
        assertTrue(layer.getElementById("a").isHidden());
        layer.removeSvg("a");
        undo.undo();
        assertNotNull(layer.getElementById("a"));
        // A type 2 action swaps between the old and new copies: undo restores left 0, redo sets
        // 60, and neither sends an update.
        undo.pushUndo(new UndoableAction(layer, 2, at(new SvgImage(), "a", 0, 0, 40), at(new SvgImage(), "a", 60, 0, 40)));
        undo.undo();
        assertEquals(0, left("a"), 0);
        undo.redo();
        assertEquals(60, left("a"), 0);
        layer.hideSvg(Collections.singletonList("a"), true);
        undo.undo();
        assertFalse(layer.getElementById("a").isHidden());
        undo.redo();
        assertTrue(layer.getElementById("a").isHidden());
        assertEquals("[create a, delete a, create a, delete a, create a]", rec.log.toString());
        layer.addSvg(at(new SvgImage(), "b", 0, 0, 40));
        rec.log.clear();
        // A batch removal sends one delete per id, in list order.
        layer.removeSvg(Arrays.asList("a", "b"));
        assertEquals("[delete a, delete b]", rec.log.toString());
    }

    @Test
    public void undoRevertsAnEditAndABatchDelete() {
        layer.addSvg(at(new SvgImage(), "a", 0, 0, 40));
        // Adding an existing id records an edit, so one undo restores the first version, visible
        // at left 0.
        layer.addSvg(at(new SvgImage(), "a", 60, 0, 40));
        undo.undo();
        assertFalse(layer.getElementById("a").isHidden());
        assertEquals(0, left("a"), 0);
        layer.addSvg(at(new SvgImage(), "b", 0, 0, 40));
        layer.removeSvg(Arrays.asList("a", "b"));
        undo.undo();
        assertNotNull(layer.getElementById("a"));
        assertNotNull(layer.getElementById("b"));
    }

    @Test
    public void serverMarkupIsParsedByTypeAndAnIdChangeFollowsTheHistory() {
        SvgSignatureField local = at(new SvgSignatureField(), "tmp", 10, 10, 40);
        layer.addSvg(local);
        // Server markup for a new id replaces the local element "tmp". The undo history follows
        // the new id, so undoing the add deletes "srv".
        assertTrue(layer.addSvg("srv", 60, local.toSvg()));
        assertNull(layer.getElementById("tmp"));
        assertTrue(layer.getElementById("srv") instanceof SvgSignatureField);
        undo.undo();
        assertNull(layer.getElementById("srv"));
        assertEquals("[create tmp, delete srv]", rec.log.toString());
        String box = "<image x=\"0\" y=\"0\" width=\"30\" height=\"30\"/>";
        // Markup for an id the layer does not hold returns false, but the element is still added,
        // here as a checkbox from type 100.
        assertFalse(layer.addSvg("x", 100, box));
        layer.hideSvg("x", true);
        // After a local removal, the hidden state set for "x" survives, and x comes back hidden
        // when its markup is added again.
        layer.removeSvg("x", true);
        layer.addSvg("x", 100, box);
        assertTrue(layer.getElementById("x").isHidden());
        assertTrue(layer.getElementById("x") instanceof SvgCheckboxField);
        // The type code picks the class: 80 gives a date field, 10 an arrow, 30 a signature image,
        // and 0 with a textTag group a bubble.
        layer.addSvg("d", 80, "<text x=\"0\" y=\"0\">1 May</text>");
        layer.addSvg("r", 10, "<line x1=\"0\" y1=\"0\" x2=\"9\" y2=\"9\"/>");
        layer.addSvg("s", 30, "<image x=\"0\" y=\"0\" width=\"3\" height=\"3\"/>");
        layer.addSvg("g", 0, "<g id=\"textTag_1\"><text x=\"0\" y=\"0\">Hi</text></g>");
        assertTrue(layer.getElementById("d") instanceof SvgDateField);
        assertTrue(layer.getElementById("r") instanceof SvgArrow);
        assertTrue(layer.getElementById("s") instanceof SvgSignatureImage);
        assertTrue(layer.getElementById("g") instanceof SvgBubble);
        assertFalse(layer.addSvg("bad", 0, "<image"));
        assertNull(layer.getElementById("bad"));
        // Only the create of tmp and the delete of srv reached the model; parsed markup is never
        // sent back, and malformed markup adds nothing.
        assertEquals(2, rec.log.size());
    }

    @Test
    public void signingStateFollowsTheStageAndTheFields() {
        // With sign stage 0 the layer reports not all signed, even with an element present.
        assertFalse(layer.isAllElementSigned());
        layer.addSvg(at(new SvgImage(), "pic", 0, 0, 40));
        assertFalse(layer.isAllElementSigned());
        // In stage 1 the answer comes from the page control's flag, and placing the field marks
        // nothing as locally signed.
        data.setSignStage(1);
        rec.allSigned = true;
        SvgSignatureField field = at(new SvgSignatureField(), "f", 0, 50, 40);
        layer.addSvg(field);
        assertTrue(layer.isAllElementSigned());
        assertFalse(data.isLocalSigned("f"));
        // In stage 2 the field counts as signed only once a copy with an image name replaces it;
        // each sign-field add also shows the action bar button.
        data.setSignStage(2);
        assertFalse(layer.isAllElementSigned());
        SvgSignatureField signed = (SvgSignatureField) field.copy();
        signed.setImageName("sig.png");
        layer.addSvg(signed);
        assertTrue(data.isLocalSigned("f"));
        assertTrue(layer.isAllElementSigned());
        data.setSignStage(3);
        layer.addSvg(at(new SvgImage(), "late", 0, 0, 9));
        assertEquals("[create pic, create f, bar true, update f, bar true, create late]", rec.log.toString());
        List<String> paths = new ArrayList<>();
        // Only an element with an image gets a resource path; an unknown id never calls back.
        layer.loadResourceForElement("f", Rec.into(paths));
        layer.loadResourceForElement("none", Rec.into(paths));
        assertEquals("[/files/sig.png]", paths.toString());
        SvgSignatureImage mine = at(new SvgSignatureImage(), "s", 0, 0, 40);
        mine.setImageName("me.png");
        layer.addSvg(mine);
        // A saved signature updates the path of the signature image that uses it.
        layer.onSignatureSaved("/new/me.png");
        assertEquals("/new/me.png", ((SvgImage) layer.getElementById("s")).getImagePath());
    }

    @Test
    public void hitTestsFollowModeStageAndMatrix() {
        // The elements are img at 10..50 by 10..50, box at 10..50 by 60..100, and top at 30..70 by
        // 30..70. Where two overlap, the one added last wins.
        layer.addSvg(at(new SvgImage(), "img", 10, 10, 40));
        layer.addSvg(at(new SvgCheckboxField(), "box", 10, 60, 40));
        layer.addSvg(at(new SvgImage(), "top", 30, 30, 40));
        assertEquals("top", top(35, 35, ShapeDrawStyle.Select));
        assertEquals("img", top(15, 15, ShapeDrawStyle.Image));
        assertNull(top(15, 15, ShapeDrawStyle.Line));
        // In stage 0, line, sign and audio bubble modes select nothing.
        assertNull(top(15, 15, ShapeDrawStyle.Sign));
        assertNull(top(15, 15, ShapeDrawStyle.AudioBubble));
        assertNull(top(120, 70, ShapeDrawStyle.Sign));
        data.setSignStage(1);
        assertEquals("top", top(35, 35, ShapeDrawStyle.Line));
        // In stage 1 a checkbox reaches its left plus width times its aspect ratio: 10 + 40 * 3 =
        // 130 hits and 131 misses. With ratio 2.0 the reach ends at 90.
        assertEquals("box", top(130, 70, ShapeDrawStyle.Sign));
        assertNull(top(131, 70, ShapeDrawStyle.Sign));
        SvgCheckboxField wide = at(new SvgCheckboxField(), "box", 10, 60, 40);
        wide.getAttributes().put("aspect_ratio", "2.0");
        layer.addSvg(wide);
        assertNull(top(91, 70, ShapeDrawStyle.Sign));
        data.setSignStage(2);
        UserObject ann = new UserObject("b", "ann");
        // In stage 2 only the signee assigned to the box can hit it.
        data.putSignee("box", ann);
        data.setCurrentSignee(new UserObject("b", "bob"));
        assertNull(top(20, 70, ShapeDrawStyle.Sign));
        data.setCurrentSignee(ann);
        assertEquals("box", top(20, 70, ShapeDrawStyle.Sign));
        data.setCurrentSignee(null);

        // The layer is drawn before rectangle selection and double taps. Line mode yields null;
        // select mode finds only img, since the 0..20 rectangle misses top and box.
        layer.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertNull(layer.selectElementsByRect(new RectF(0, 0, 20, 20), ShapeDrawStyle.Line));
        assertEquals(1, layer.selectElementsByRect(new RectF(0, 0, 20, 20), ShapeDrawStyle.Select).size());
        assertTrue(layer.doubleTap(15, 15));
        // A double tap on the checkbox at 20,90 is not taken.
        assertFalse(layer.doubleTap(20, 90));
        assertTrue(rec.log.contains("doubleTap img"));
        // A hidden element drops out of double taps and rectangle selection after the next draw.
        layer.hideSvg("img", true);
        layer.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertFalse(layer.doubleTap(15, 15));
        assertEquals(0, layer.selectElementsByRect(new RectF(0, 0, 20, 20), ShapeDrawStyle.Select).size());
        layer.hideSvg("img", false);

        Matrix matrix = new Matrix();
        matrix.setScale(2, 2);
        matrix.postTranslate(100, 40);
        layer.onDisplayMatrixChanged(matrix);
        // Screen 125,65 maps back through scale 2 and offset 100,40 to page 12.5,12.5, inside img.
        assertEquals("img", top(125, 65, ShapeDrawStyle.Select));
        SvgImage drawn = at(new SvgImage(), "n", 120, 60, 80);
        // Unapplying maps 120,60 with size 80 to (120 - 100) / 2 = 10, (60 - 40) / 2 = 10 and size
        // 40.
        layer.unapplyMatrix(drawn);
        assertEquals(new RectF(10, 10, 50, 50), drawn.getBounds());
        // A zero-scale matrix cannot be inverted, and unapplying it leaves the bounds as they
        // were.
        matrix.setScale(0, 0);
        layer.onDisplayMatrixChanged(matrix);
        layer.unapplyMatrix(drawn);
        assertEquals(new RectF(10, 10, 50, 50), drawn.getBounds());
    }

    @Test
    public void bringToFrontDeletesAndCreatesAndTextTagsShowTheirText() {
        layer.addSvg(at(new SvgImage(), "a", 0, 0, 40));
        layer.addSvg(at(new SvgImage(), "b", 0, 0, 40));
        // Bringing an element to the front is sent as a delete and then a create, and moves it
        // above b.
        layer.bringToFront("a");
        assertEquals("a", top(10, 10, ShapeDrawStyle.Select));
        layer.addSvg("t", 0, "<g id=\"textTag_1\"><text x=\"0\" y=\"100\" width=\"50\" height=\"20\">Hi</text></g>");
        layer.addSvg("v", 0, "<g id=\"audioBubble_1\"><text x=\"0\" y=\"200\" width=\"50\" height=\"20\">Voice</text></g>");
        // A tap on a textTag group hides the menu and shows its text, and a tap on an audio bubble
        // shows nothing; both return false.
        assertFalse(layer.onSingleTapConfirmed(5, 110));
        assertFalse(layer.onSingleTapConfirmed(5, 210));
        assertEquals("[create a, create b, delete a, create a, hideMenu, text Hi]", rec.log.toString());
    }
}
