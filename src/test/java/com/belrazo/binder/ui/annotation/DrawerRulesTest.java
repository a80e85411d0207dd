/*
 * Tests the placement, sizing and touch rules of the sign, text and signature drawers, with Rec
 * standing in for every callback. Each drawer is wired to Rec, and Rec's hit and signaturePath
 * fields decide what a tap selects and which image a signature uses; the log of callback calls
 * shows how each touch was answered. AnnotationDataMgr is a shared singleton, so setUp sets
 * density 2 and sign stage 1 and tearDown puts both back. Touches are built as single-pointer
 * MotionEvents and recycled after use.
 */
package com.belrazo.binder.ui.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerBase;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignatureDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TextDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TouchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import svg.model.element.SvgCheckboxField;
import svg.model.element.SvgElement;
import svg.model.element.SvgImage;
import svg.model.element.SvgSignatureField;
import svg.model.element.SvgText;
import svg.model.element.SvgTextField;

/** The drawers' rules: how sign fields are placed and sized, and how each drawer answers touches by sign stage. */
@RunWith(RobolectricTestRunner.class)
public class DrawerRulesTest {
    /**
     * One recorder is shared by all drawers in a test; drawer() points it at the current drawer so
     * its selectElementByXY can hand the hit element over.
     */
    private final Rec rec = new Rec();
    private final AnnotationDataMgr data = AnnotationDataMgr.getInstance();

    @Before
    public void setUp() {
        data.setDensity(2);
        data.setSignStage(1);
        rec.scale = 1.5f;
    }

    @After
    public void tearDown() {
        data.setDensity(1);
        data.setSignStage(0);
    }

    /**
     * The four callback slots all go to Rec, so every model, page, select and draw call shows up
     * in one log.
     */
    private <T extends DrawerBase> T drawer(T drawer) {
        drawer.setCallbacks(rec, rec, rec, rec);
        rec.drawer = drawer;
        return drawer;
    }

    private static TouchResult touch(DrawerBase drawer, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        TouchResult result = drawer.onTouchEvent(event);
        event.recycle();
        return result;
    }

    /**
     * The drawer returns the element it placed or kept, which is how the tests see which field a
     * type code produced.
     */
    private static SvgElement place(SignDrawer drawer, int type, int left, int top, int width, int height) {
        drawer.setSignFieldType(type);
        drawer.addSignField(left, top, width, height);
        return drawer.getSvgElement();
    }

    @Test
    public void signFieldsAreSizedByDensityZoomAndBitmap() {
        SignDrawer drawer = drawer(new SignDrawer());
        SvgSignatureField field = (SvgSignatureField) place(drawer, 60, 10, 20, 300, 100);
        // This is the label size at density 2 and zoom 1.5; the draw below must leave it
        // unchanged.
        assertEquals(39, field.getLabel().getFontSize(), 0);
        assertEquals((int) (3 * SignDrawer.SIGN_HEIGHT), SignDrawer.SIGN_WIDTH, 0);
        assertEquals(new RectF(10, 20, 310, 120), field.getBounds());
        drawer.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        assertEquals(39, field.getLabel().getFontSize(), 0);
        // A sign field already exists, so placing another one elsewhere returns the same element
        // and leaves its bounds as they were.
        assertSame(field, place(drawer, 55, 300, 300, 90, 30));
        assertEquals(new RectF(10, 20, 310, 120), field.getBounds());
        // From a 90 by 30 area the checkbox keeps a 30-wide square and records 90 / 30 = 3.0 as
        // its aspect ratio.
        SvgCheckboxField box = (SvgCheckboxField) place(drawer, 100, 10, 20, 90, 30);
        assertEquals(30, box.getBounds().width(), 0);
        assertEquals("3.0", box.getAttributes().get("aspect_ratio"));
        assertFalse(box.isChecked());
        assertEquals(32, ((SvgText) place(drawer, 80, 0, 0, 100, 50)).getFontSize(), 0);
        assertEquals(28, ((SvgText) place(drawer, 90, 0, 0, 100, 50)).getFontSize(), 0.01);
        // Each of the four placements in stage 1 asks for context menu type 2 and hides the action
        // bar button.
        assertEquals("[menu 2, bar false, menu 2, bar false, menu 2, bar false, menu 2, bar false]", rec.log.toString());
        rec.log.clear();
        // In stage 4 a placement with a stored signature becomes an image named after the path's
        // file name, with the space turned into an underscore; without one, the initials editor is
        // asked for instead.
        data.setSignStage(4);
        rec.signaturePath = "/p/my sig.png";
        assertEquals("my_sig.png", ((SvgImage) place(drawer, 60, 0, 0, 90, 30)).getImageName());
        rec.signaturePath = null;
        assertFalse(place(drawer, 70, 0, 0, 90, 30).isFilled());
        assertEquals("[finished, bar false, bar false, editInitials, bar false, bar false]", rec.log.toString());
        // A fresh drawer placing type 55 with nothing existing yields no element.
        assertNull(place(drawer(new SignDrawer()), 55, 0, 0, 90, 30));
    }

    @Test
    public void signTouchesMoveResizeAndTapByStage() {
        SignDrawer drawer = drawer(new SignDrawer());
        SvgCheckboxField box = (SvgCheckboxField) place(drawer, 100, 100, 0, 60, 30);
        rec.log.clear();
        // The press at 110 and the move to 115 stay below the drag threshold; once 140 is reached
        // the box moves by the full offset 140 - 110 = 30, so left goes from 100 to 130.
        touch(drawer, MotionEvent.ACTION_DOWN, 110, 10);
        touch(drawer, MotionEvent.ACTION_MOVE, 115, 10);
        assertEquals(100, box.getBounds().left, 0);
        touch(drawer, MotionEvent.ACTION_MOVE, 125, 10);
        touch(drawer, MotionEvent.ACTION_MOVE, 140, 10);
        touch(drawer, MotionEvent.ACTION_UP, 140, 10);
        assertEquals(130, box.getBounds().left, 0);
        // A tap right of the box, within its width times the aspect ratio (default 3), is a tap on the box.
        for (float x : new float[]{190, 191, -1, 220, 221}) {
            if (x < 0) {
                box.getAttributes().remove("aspect_ratio");
            } else {
                touch(drawer, MotionEvent.ACTION_DOWN, x, 10);
                touch(drawer, MotionEvent.ACTION_UP, x, 10);
            }
        }
        // The press lands on the bottom-right corner of the 130..160 by 0..30 box, so dragging to
        // 190,60 resizes it to 60 by 60 instead of moving it.
        touch(drawer, MotionEvent.ACTION_DOWN, 160, 30);
        touch(drawer, MotionEvent.ACTION_MOVE, 190, 60);
        assertTrue(touch(drawer, MotionEvent.ACTION_UP, 190, 60).mIsShowSelectContextMenu);
        assertEquals(new RectF(130, 0, 190, 60), box.getBounds());
        assertEquals("[select 190, select 191, finished, select 220, select 221, finished]", rec.log.toString());
        rec.log.clear();

        // In stage 2 a press is always handled, and a release on a checkbox ticks it.
        data.setSignStage(2);
        assertTrue(touch(drawer, MotionEvent.ACTION_DOWN, 0, 0).mIsHandled);
        touch(drawer, MotionEvent.ACTION_UP, 140, 10);
        assertTrue(box.isChecked());
        touch(drawer, MotionEvent.ACTION_UP, 500, 500);
        // The signature field covers 490..510 and is returned for the taps at 500. With no path
        // the release asks for the signature editor; the first path fills the field with sig.png,
        // and the later path does not replace it.
        rec.hit = SvgLayerRulesTest.at(new SvgSignatureField(), "f", 490, 490, 20);
        for (String path : new String[]{null, "/p/sig.png", "/p/other.png"}) {
            rec.signaturePath = path;
            touch(drawer, MotionEvent.ACTION_UP, 500, 500);
        }
        assertEquals("sig.png", ((SvgImage) rec.hit).getImageName());
        assertEquals("[finished, bar false, select 500, finished, select 500, editSignature, bar false, finished, bar false]",
                rec.log.toString());
        data.setSignStage(3);
        // In stage 3 the sign drawer does not answer touches at all.
        assertNull(touch(drawer, MotionEvent.ACTION_DOWN, 0, 0));

        // Outside a text field being typed in, a press does not drag it, and the release selects.
        data.setSignStage(1);
        rec.hit = null;
        rec.movableVisible = true;
        place(drawer, 90, 0, 0, 100, 50);
        rec.log.clear();
        touch(drawer, MotionEvent.ACTION_DOWN, 300, 300);
        touch(drawer, MotionEvent.ACTION_UP, 300, 300);
        assertEquals("[select 300, finished, select 300]", rec.log.toString());
    }

    @Test
    public void textAndSignatureDrawersAddOnEmptySpaceOnly() {
        // A release on empty space creates a text element at 50,60 and starts editing it. A drag
        // from inside its 40 by 20 box moves it by the full offset (15, 5), giving 65,65 to
        // 105,85. A drag that starts at 0,0, outside it, leaves it in place.
        TextDrawer text = drawer(new TextDrawer());
        touch(text, MotionEvent.ACTION_UP, 50, 60);
        SvgText created = text.getSvgElement();
        created.setBoxWidth(40);
        created.setBoxHeight(20);
        touch(text, MotionEvent.ACTION_DOWN, 60, 70);
        touch(text, MotionEvent.ACTION_MOVE, 70, 75);
        touch(text, MotionEvent.ACTION_MOVE, 75, 75);
        assertEquals(new RectF(65, 65, 105, 85), created.getBounds());
        touch(text, MotionEvent.ACTION_DOWN, 0, 0);
        touch(text, MotionEvent.ACTION_MOVE, 30, 30);
        assertEquals(65, created.getBounds().left, 0);
        text.reset();
        // When a tap selects an existing text field, that field becomes the drawer's element and
        // the context menu is requested instead of a new element being created.
        rec.hit = new SvgTextField();
        assertTrue(touch(text, MotionEvent.ACTION_UP, 5, 5).mIsShowSelectContextMenu);
        assertSame(rec.hit, text.getSvgElement());
        text.reset();
        // Without a press first, a move does not drag the element that was set.
        text.setSvgElement(created);
        touch(text, MotionEvent.ACTION_MOVE, 90, 90);
        assertEquals(65, created.getBounds().left, 0);
        assertEquals("[select 50, startEdit, finished, select 5]", rec.log.toString());
        rec.log.clear();

        SignatureDrawer signature = drawer(new SignatureDrawer());
        rec.hit = null;
        rec.signaturePath = "/p/sig.png";
        // With a stored signature, a release on empty space adds an image at the tap point named
        // after the file; without one, the signature editor is asked for. A tap that selects an
        // element is left unhandled.
        assertTrue(touch(signature, MotionEvent.ACTION_UP, 30, 40).mIsHandled);
        assertEquals("sig.png", signature.getSvgElement().getImageName());
        assertEquals(30, signature.getSvgElement().getBounds().left, 0);
        signature.reset();
        rec.signaturePath = null;
        touch(signature, MotionEvent.ACTION_UP, 30, 40);
        rec.hit = new SvgTextField();
        assertFalse(touch(signature, MotionEvent.ACTION_UP, 30, 40).mIsHandled);
        assertEquals("[select 30, select 30, editSignature, select 30]", rec.log.toString());
    }
}
