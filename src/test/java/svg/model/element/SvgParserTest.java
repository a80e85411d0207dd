/*
 * Tests of SvgParser and of the conversions its elements offer: an image to a checkbox field, a
 * group to a bubble, and a text to a text field. Each test parses a small SVG string and uses the
 * first parsed element. The checks cover round trips through toSvg and reparsing, and whether
 * bounds and serialised output survive a transform and its inverse.
 */
package svg.model.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import drawing.annotation.model.AnnotationElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SvgParserTest {

    private static AnnotationElement parseOne(String svg) throws Exception {
        return SvgParser.parse(svg).getElements().get(0);
    }

    @Test
    public void checkboxFieldRoundTripsItsStateAndExtraAttributes() throws Exception {
        // The test expects element type 100 for the converted image and an unchecked box when no
        // checked attribute is present.
        SvgCheckboxField box = ((SvgImage) parseOne(
                "<image x=\"10\" y=\"20\" width=\"30\" height=\"30\" aspect_ratio=\"3.0\"/>")).toCheckboxField();
        assertEquals(100, box.getElementType());
        assertFalse(box.isChecked());
        box.setChecked(true);
        String tag = box.toSvg();
        // checked is appended after the existing attributes, and the unknown aspect_ratio
        // attribute is kept in its place.
        assertEquals("<image x=\"10\" y=\"20\" width=\"30\" height=\"30\" aspect_ratio=\"3.0\" checked=\"true\"/>", tag);

        SvgCheckboxField again = ((SvgImage) parseOne(tag)).toCheckboxField();
        assertTrue(again.isChecked());
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        again.getExtraAttributes(keys, values);
        // Extra attributes come back as two parallel lists in source order, with values as their
        // original text.
        assertEquals(Arrays.asList("aspect_ratio", "checked"), keys);
        assertEquals(Arrays.asList("3.0", "true"), values);
    }

    @Test
    public void displayTransformMovesBoundsAndItsInverseRestoresThem() throws Exception {
        // Even with an svg root around it, the first element returned is the image.
        AnnotationElement image = parseOne("<svg><image x=\"10\" y=\"20\" width=\"30\" height=\"30\"/></svg>");
        image.setId("e1");
        AnnotationElement shown = image.copy();
        shown.scale(2);
        shown.translate(100, 40, false);
        // Scaling by 2 turns (10, 20, 30, 30) into left 20, top 40, size 60. Moving by (100, 40)
        // gives 120, 80, 180, 140, which contains the point 150, 100.
        assertEquals(new RectF(120, 80, 180, 140), shown.getBounds());
        assertTrue(shown.containsPoint(150, 100));
        // The moved copy still equals the original, so this equality does not depend on bounds.
        assertEquals(image, shown);

        shown.scale(0.5f);
        shown.translate(-50, -20, false);
        // Half scale gives left 60, top 40, size 30; moving by (-50, -20) restores 10, 20, so the
        // serialised tag must match the original exactly.
        assertEquals(image.toSvg(), shown.toSvg());
    }

    @Test
    public void tagGroupBecomesABubbleWithItsClipAndText() throws Exception {
        // A group with this id holding an audio element and a text becomes a voice tag, not a
        // bubble. Its two tspans are joined with a newline as "a\nb".
        SvgGroup group = (SvgGroup) parseOne("<g id=\"audioTag_1\"><audio x=\"0\" y=\"0\" width=\"20\""
                + " height=\"20\" xlink:href=\"clip.m4a\"/><text x=\"0\" y=\"30\"><tspan>a</tspan><tspan>b</tspan></text></g>");
        SvgBubble bubble = group.toBubble();
        assertFalse(bubble.getTagData().mIsBubble);
        assertTrue(bubble.getTagData().mIsVoice);
        assertEquals("clip.m4a", bubble.findChild(SvgAudio.class).getImageName());
        assertEquals("a\nb", bubble.findChild(SvgText.class).getText());

        // A text holding only a space is expected to count as not filled.
        SvgTextField field = ((SvgText) parseOne("<text x=\"0\" y=\"0\"> </text>")).toTextField();
        assertFalse(field.isFilled());
    }
}
