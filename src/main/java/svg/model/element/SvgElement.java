package svg.model.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;

import drawing.annotation.model.AnnotationElement;

import java.util.Locale;
import java.util.Map;

/**
 * An annotation held as one SVG element: its geometry, stroke and fill, and the edit state a drawer
 * changes (label of an empty field, resize handle, modified flag). Setters take effect on the bounds
 * at once, or at endUpdate() when inside beginUpdate().
 */
public abstract class SvgElement extends AnnotationElement {
    public static final int MENU_DEFAULT = 0;
    public static final int MENU_TEXT = 1;
    public static final int MENU_SIGN_FIELD = 2;

    /** Side of the square around the bottom-right corner that grabs the resize handle. */
    protected static final float HANDLE_SIZE = 30f;
    protected static final float MIN_SIZE = 10f;
    protected static final int FIELD_COLOR = 0xFF3D8AF7;
    private static final int SELECTION_COLOR = 0xFF1E88E5;

    private int updateDepth;
    private boolean modified;
    protected SvgLabel label;

    /** A sign field's type is its element type (60, 70, 80, 90 or 100). */
    public int getFieldType() {
        return getElementType();
    }

    /** The text an empty field shows, or null. */
    public SvgLabel getLabel() {
        return label;
    }

    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        if (updateDepth > 0) {
            updateDepth--;
        }
        changed();
    }

    protected void changed() {
        if (updateDepth == 0) {
            updateBounds();
        }
    }

    public int getMenuType() {
        return isField() ? MENU_SIGN_FIELD : MENU_DEFAULT;
    }

    protected boolean isField() {
        return false;
    }

    protected boolean isResizable() {
        return false;
    }

    public boolean isOnResizeHandle(PointF point) {
        return isResizable() && Math.abs(point.x - bounds.right) <= HANDLE_SIZE / 2
                && Math.abs(point.y - bounds.bottom) <= HANDLE_SIZE / 2;
    }

    public boolean hitTest(PointF point) {
        return containsPoint(point.x, point.y);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public void moveBy(float dx, float dy) {
        translate(dx, dy, true);
    }

    /** Moves the bottom-right corner to (x, y), keeping the top-left corner and a minimum size. */
    public void resizeTo(float x, float y) {
        float width = bounds.width();
        float height = bounds.height();
        if (!isResizable() || width <= 0 || height <= 0) {
            return;
        }
        float sx = Math.max(MIN_SIZE, x - bounds.left) / width;
        float sy = Math.max(MIN_SIZE, y - bounds.top) / height;
        transform(sx, sy, bounds.left * (1 - sx), bounds.top * (1 - sy));
        modified = true;
        updateBounds();
    }

    /** Replaces the extra attributes. */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes.clear();
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    /** A dashed frame around the bounds, with the resize handle when the element has one. */
    public void drawSelection(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(SELECTION_COLOR);
        paint.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        canvas.drawRect(bounds, paint);
        if (isResizable()) {
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(bounds.right, bounds.bottom, HANDLE_SIZE / 4, paint);
        }
    }

    /** The frame of a sign field, and its label while it is empty. */
    protected void drawField(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(FIELD_COLOR);
        canvas.drawRect(bounds, paint);
        if (label != null && !isFilled()) {
            label.draw(canvas, bounds, FIELD_COLOR);
        }
    }

    @Override
    public void scale(float scale) {
        transform(scale, scale, 0, 0);
        scaleStyle(scale);
        updateBounds();
    }

    @Override
    public void translate(float dx, float dy, boolean markModified) {
        transform(1, 1, dx, dy);
        if (markModified) {
            modified = true;
        }
        updateBounds();
    }

    /** Maps every point (x, y) of the geometry to (x * sx + tx, y * sy + ty). */
    protected abstract void transform(float sx, float sy, float tx, float ty);

    protected void scaleStyle(float scale) {
        strokeWidth *= scale;
        if (label != null) {
            label.setFontSize(label.getFontSize() * scale);
        }
    }

    @Override
    public void copyFrom(AnnotationElement src) {
        super.copyFrom(src);
        if (src instanceof SvgElement) {
            SvgElement element = (SvgElement) src;
            modified = element.modified;
            if (element.label != null) {
                label = element.label.copy();
            }
        }
    }

    /** The same element as an instance of target's class, which keeps its own type code. */
    protected <T extends SvgElement> T convertTo(T target) {
        target.copyFrom(this);
        target.updateBounds();
        return target;
    }

    protected abstract String tagName();

    /** Writes the attributes of this kind of element. */
    protected abstract void writeAttributes(StringBuilder sb);

    /** Takes the attributes of this kind of element out of attrs. */
    protected abstract void readAttributes(Map<String, String> attrs);

    /** The escaped text between the start and end tags, or null for an empty element. */
    protected String content() {
        return null;
    }

    @Override
    public String toSvg() {
        StringBuilder sb = new StringBuilder().append('<').append(tagName());
        if (!TextUtils.isEmpty(getName())) {
            attr(sb, "id", getName());
        }
        writeAttributes(sb);
        writeColor(sb, "stroke", strokeColor);
        if (strokeWidth > 0) {
            attr(sb, "stroke-width", num(strokeWidth));
        }
        writeColor(sb, "fill", fillColor);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            attr(sb, entry.getKey(), entry.getValue());
        }
        String content = content();
        if (content == null) {
            return sb.append("/>").toString();
        }
        return sb.append('>').append(content).append("</").append(tagName()).append('>').toString();
    }

    /** Reads a parsed tag's attributes; those no part of the model reads stay as extra attributes. */
    void readSvg(Map<String, String> attrs) {
        setName(attrs.remove("id"));
        String stroke = attrs.remove("stroke");
        String strokeOpacity = attrs.remove("stroke-opacity");
        if (stroke != null) {
            strokeColor = parseColor(stroke, strokeOpacity);
        }
        String fill = attrs.remove("fill");
        String fillOpacity = attrs.remove("fill-opacity");
        if (fill != null) {
            fillColor = parseColor(fill, fillOpacity);
        }
        strokeWidth = parseFloat(attrs.remove("stroke-width"), strokeWidth);
        readAttributes(attrs);
        attributes.clear();
        attributes.putAll(attrs);
    }

    static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    static String num(float value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    static float parseFloat(String value, float defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** "none" and unreadable colours give 0 (nothing drawn); an opacity sets the alpha. */
    static int parseColor(String value, String opacity) {
        int color;
        String text = value.trim();
        try {
            if (text.startsWith("rgb(") && text.endsWith(")")) {
                String[] parts = text.substring(4, text.length() - 1).split(",");
                color = Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            } else if (text.matches("#[0-9a-fA-F]{3}")) {
                color = Color.parseColor("#" + text.charAt(1) + text.charAt(1) + text.charAt(2)
                        + text.charAt(2) + text.charAt(3) + text.charAt(3));
            } else {
                color = Color.parseColor(text);
            }
        } catch (RuntimeException e) {
            return 0;
        }
        if (!TextUtils.isEmpty(opacity)) {
            float alpha = Math.max(0, Math.min(1, parseFloat(opacity, 1)));
            color = (color & 0xFFFFFF) | (Math.round(alpha * 255) << 24);
        }
        return color;
    }

    static void writeColor(StringBuilder sb, String name, int color) {
        if (color == 0) {
            return;
        }
        attr(sb, name, String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
        int alpha = Color.alpha(color);
        if (alpha < 255) {
            attr(sb, name + "-opacity", num(alpha / 255f));
        }
    }

    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
