/*
 * Models an SVG text element of one or more lines: it keeps position, optional box, font and text,
 * measures its bounds, draws onto an Android Canvas, and reads and writes its SVG attributes and
 * content. Lines come from splitting the text on newlines, and the bounds, the drawing and the
 * tspan offsets all advance each line by fontSize × LINE_SPACING. Setters only store a value and
 * call changed(), so bounds follow a change only after updateBounds (or updateLayout) runs. A box
 * counts only when both its width and height are positive; then it fixes the bounds, otherwise
 * they come from the measured lines.
 */
package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import drawing.annotation.model.AnnotationElement;

import java.util.Map;

/**
 * A {@code <text>}, possibly of several lines. (textX, textY) is the top-left corner of the text
 * (the tag says dominant-baseline="text-before-edge"). With a box (width and height) the text sits
 * in that box, which is then its bounds and can be resized; else the bounds are the measured text.
 * The text colour is the fill, black by default.
 */
public class SvgText extends SvgElement {
    /**
     * Line advance factor: with the default font size 16 each line sits 16 × 1.2 = 19.2 units
     * below the previous one, in bounds, drawing and tspan dy alike.
     */
    private static final float LINE_SPACING = 1.2f;

    /**
     * Top-left corner of the text, not its baseline; drawText turns it into a baseline using the
     * font ascent.
     */
    protected float textX;
    protected float textY;
    /**
     * A width or height of 0 (the value readAttributes uses when the attribute is absent) means
     * the text has no box.
     */
    protected float boxWidth;
    protected float boxHeight;
    private String text = "";
    private float fontSize = 16;
    /**
     * Set only from a read "font-family" attribute or by copyFrom, and written back only when
     * non-null.
     */
    private String fontFamily;
    Typeface typeface = Typeface.DEFAULT;

    public SvgText() {
        // Starts black; textPaint also falls back to black whenever fillColor is 0.
        fillColor = Color.BLACK;
    }

    @Override
    public int getElementType() {
        return 0;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Text;
    }

    @Override
    public int getMenuType() {
        return isField() ? MENU_SIGN_FIELD : MENU_TEXT;
    }

    public void setTextX(float textX) {
        this.textX = textX;
        changed();
    }

    public void setTextY(float textY) {
        this.textY = textY;
        changed();
    }

    public void setBoxWidth(float boxWidth) {
        this.boxWidth = boxWidth;
        changed();
    }

    public void setBoxHeight(float boxHeight) {
        this.boxHeight = boxHeight;
        changed();
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        changed();
    }

    public String getText() {
        return text;
    }

    /** null clears the text. */
    public void setText(String text) {
        // Null becomes an empty string, so split and trim elsewhere never meet null.
        this.text = text != null ? text : "";
        changed();
    }

    public void updateLayout() {
        updateBounds();
    }

    /** Takes the typeface of a text tag. */
    public void applyTextTag(BubbleTagData tag) {
        // Only a non-null typeface replaces the current one, and only then is changed() called.
        if (tag.getTypeface() != null) {
            typeface = tag.getTypeface();
            changed();
        }
    }

    public SvgDateField toDateField() {
        return convertTo(new SvgDateField());
    }

    public SvgTextField toTextField() {
        return convertTo(new SvgTextField());
    }

    /** Fields hold their content when they have visible text. */
    protected boolean hasText() {
        // Whitespace-only text such as "  " counts as empty.
        return !TextUtils.isEmpty(text.trim());
    }

    private boolean hasBox() {
        // Both sides must be positive; one zero or negative side makes the bounds measured
        // instead.
        return boxWidth > 0 && boxHeight > 0;
    }

    @Override
    protected boolean isResizable() {
        // Only boxed text can be resized, since measured bounds follow the content.
        return hasBox();
    }

    private Paint textPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fillColor of 0 is drawn as black rather than invisible.
        paint.setColor(fillColor != 0 ? fillColor : Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);
        return paint;
    }

    @Override
    public void updateBounds() {
        // Boxed text takes the box as its bounds whatever the length of its text.
        if (hasBox()) {
            bounds.set(textX, textY, textX + boxWidth, textY + boxHeight);
            return;
        }
        Paint paint = textPaint();
        // The -1 limit keeps trailing empty lines, so "a\n" gives two lines and two line heights.
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Example: "ab\ncdef" at size 16 is as wide as its wider measured line and 2 × 16 × 1.2 =
        // 38.4 high.
        bounds.set(textX, textY, textX + width, textY + lines.length * fontSize * LINE_SPACING);
    }

    @Override
    protected void transform(float sx, float sy, float tx, float ty) {
        // Position is scaled and translated, the box only scaled; a zero box stays zero, so
        // unboxed text stays unboxed.
        textX = textX * sx + tx;
        textY = textY * sy + ty;
        boxWidth *= sx;
        boxHeight *= sy;
    }

    @Override
    protected void scaleStyle(float scale) {
        // Font size scales here, separately from the geometry that transform changes.
        super.scaleStyle(scale);
        fontSize *= scale;
    }

    @Override
    public void draw(Canvas canvas) {
        drawText(canvas);
        // Field decoration is drawn after the text, so it lies on top of it.
        if (isField()) {
            drawField(canvas);
        }
    }

    public void drawText(Canvas canvas) {
        Paint paint = textPaint();
        // Ascent is negative, so subtracting it puts the first baseline below the top edge; with
        // textY 10 and ascent -14 it is 24.
        float baseline = textY - paint.getFontMetrics().ascent;
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], textX, baseline + i * fontSize * LINE_SPACING, paint);
        }
    }

    @Override
    public void copyFrom(AnnotationElement src) {
        // Base fields are copied first; text-specific fields only when the source is also SvgText,
        // and the typeface reference is shared.
        super.copyFrom(src);
        if (src instanceof SvgText) {
            SvgText other = (SvgText) src;
            textX = other.textX;
            textY = other.textY;
            boxWidth = other.boxWidth;
            boxHeight = other.boxHeight;
            text = other.text;
            fontSize = other.fontSize;
            fontFamily = other.fontFamily;
            typeface = other.typeface;
        }
    }

    @Override
    protected String tagName() {
        return "text";
    }

    @Override
    protected void writeAttributes(StringBuilder sb) {
        // Width and height are written only for a box, so reading the output back yields 0 and
        // thus no box for unboxed text.
        attr(sb, "x", num(textX));
        attr(sb, "y", num(textY));
        if (hasBox()) {
            attr(sb, "width", num(boxWidth));
            attr(sb, "height", num(boxHeight));
        }
        attr(sb, "font-size", num(fontSize));
        if (fontFamily != null) {
            attr(sb, "font-family", fontFamily);
        }
        // Bold and italic come from the typeface's style flags; a null typeface writes neither.
        if (typeface != null && typeface.isBold()) {
            attr(sb, "font-weight", "bold");
        }
        if (typeface != null && typeface.isItalic()) {
            attr(sb, "font-style", "italic");
        }
        // Always written so the top-left meaning of x and y holds when the file is read elsewhere.
        attr(sb, "dominant-baseline", "text-before-edge");
    }

    @Override
    protected void readAttributes(Map<String, String> attrs) {
        // Each attribute is removed from the map as it is read; font-size defaults to the current
        // size, 16 for a new element.
        textX = parseFloat(attrs.remove("x"), 0);
        textY = parseFloat(attrs.remove("y"), 0);
        boxWidth = parseFloat(attrs.remove("width"), 0);
        boxHeight = parseFloat(attrs.remove("height"), 0);
        fontSize = parseFloat(attrs.remove("font-size"), fontSize);
        fontFamily = attrs.remove("font-family");
        String weight = attrs.remove("font-weight");
        // Bold on the word "bold" or on a numeric weight of 600 or more: "700" is bold, "500" is
        // not, and 400 is the default passed for parsing.
        boolean bold = "bold".equals(weight) || parseFloat(weight, 400) >= 600;
        boolean italic = "italic".equals(attrs.remove("font-style"));
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        // The typeface is rebuilt from family and style, replacing any typeface set earlier by
        // applyTextTag.
        typeface = fontFamily != null ? Typeface.create(fontFamily, style) : Typeface.defaultFromStyle(style);
        // Discarded because writeAttributes always writes its fixed value.
        attrs.remove("dominant-baseline");
    }

    /** One line is plain text; several are tspans, one a line. */
    @Override
    protected String content() {
        String[] lines = text.split("\n", -1);
        // A single line is written as escaped text with no tspan.
        if (lines.length == 1) {
            return escape(text);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // Each line is a tspan reset to textX; dy is 0 for the first and fontSize × 1.2 after,
            // e.g. 0, 19.2, 19.2 at size 16.
            sb.append("<tspan x=\"").append(num(textX)).append("\" dy=\"")
                    .append(num(i == 0 ? 0 : fontSize * LINE_SPACING)).append("\">")
                    .append(escape(lines[i])).append("</tspan>");
        }
        return sb.toString();
    }
}
