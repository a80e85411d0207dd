/*
 * Holds an image frame (x, y, width, height), the image's resource name and a local file path,
 * with bounds equal to the frame. The frame setters go through changed(), so inside beginUpdate()
 * the bounds wait for endUpdate(). loadResources makes sure a local file exists, asking the model
 * callback for one by name when needed. drawImage then decodes that file again only when the
 * resource version changes and fits it centred in the frame. The to...Field methods reuse this
 * state for the field subclasses through convertTo.
 */
package svg.model.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import drawing.annotation.model.AnnotationElement;

import java.io.File;
import java.util.Map;

/**
 * An {@code <image>}: a frame and the image's resource name (its href). The local file is the image
 * path, which loadResources asks the model for when only the name is known. The bitmap is fitted
 * into the frame keeping its aspect ratio (SVG's default xMidYMid meet).
 */
public class SvgImage extends SvgElement {
    protected float x;
    protected float y;
    protected float width;
    protected float height;
    private String imageName;
    private String imagePath;
    private boolean imageOnly;
    private Bitmap bitmap;
    /**
     * The resourceVersion the cached bitmap was decoded for; drawImage compares the two to decide
     * whether to decode again.
     */
    private int bitmapVersion = -1;

    @Override
    public int getElementType() {
        return 0;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Image;
    }

    public void setLeft(float left) {
        x = left;
        changed();
    }

    public void setTop(float top) {
        y = top;
        changed();
    }

    public void setWidth(float width) {
        this.width = width;
        changed();
    }

    public void setHeight(float height) {
        this.height = height;
        changed();
    }

    public void updateFrame() {
        updateBounds();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // A new path marks the resource as not loaded, so the next loadResources checks the file
        // again.
        setResourceLoaded(false);
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /** A filled field from now on draws its image alone, without the field's frame. */
    public void showImageOnly() {
        imageOnly = true;
    }

    public SvgSignatureImage toSignatureImage() {
        return convertTo(new SvgSignatureImage());
    }

    public SvgSignatureField toSignatureField() {
        return convertTo(new SvgSignatureField());
    }

    public SvgInitialsField toInitialsField() {
        return convertTo(new SvgInitialsField());
    }

    public SvgCheckboxField toCheckboxField() {
        return convertTo(new SvgCheckboxField());
    }

    /** Image fields hold their content when they have an image. */
    protected boolean hasImage() {
        // Either a path or a name counts, even when the file is not on disk yet.
        return !TextUtils.isEmpty(imagePath) || !TextUtils.isEmpty(imageName);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    public void updateBounds() {
        // The frame itself, with no stroke margin; a negative width or height leaves the RectF
        // inverted.
        bounds.set(x, y, x + width, y + height);
    }

    @Override
    protected void transform(float sx, float sy, float tx, float ty) {
        // resizeTo passes tx = left * (1 - sx), which keeps the left edge fixed: x = 100, sx = 2,
        // tx = -100 gives x = 100 while a width of 50 becomes 100.
        x = x * sx + tx;
        y = y * sy + ty;
        width *= sx;
        height *= sy;
    }

    /**
     * Completes at once when the file is here or there is nothing to load; else asks the model for
     * the file of the image name. 404 when neither the file nor a way to fetch it exists.
     */
    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        // An existing file wins; with neither a path nor a name there is nothing to load, so both
        // cases complete at once.
        boolean hasFile = !TextUtils.isEmpty(imagePath) && new File(imagePath).exists();
        if (hasFile || !hasImage()) {
            setResourceLoaded(true);
            complete(callback);
        } else if (TextUtils.isEmpty(imageName) || modelCallback == null) {
            // Example: only a path to a file that no longer exists and no name gives 404 with that
            // path in the message.
            fail(callback, 404, "Resource not found: " + (imageName != null ? imageName : imagePath));
        } else {
            // setImagePath clears the loaded flag, so setResourceLoaded(true) has to come after
            // it, or the image would stay marked unloaded.
            modelCallback.loadResource(getId(), imageName, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String path) {
                    setImagePath(path);
                    setResourceLoaded(true);
                    complete(callback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    fail(callback, errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawImage(canvas);
        // A field's frame and label are drawn over the image unless showImageOnly was called.
        if (isField() && !imageOnly) {
            drawField(canvas);
        }
    }

    protected void drawImage(Canvas canvas) {
        // A decode that fails leaves bitmap null and draws nothing until the resource version
        // changes.
        if (bitmapVersion != resourceVersion) {
            bitmap = TextUtils.isEmpty(imagePath) ? null : BitmapFactory.decodeFile(imagePath);
            bitmapVersion = resourceVersion;
        }
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        // Example: a 200x100 frame and a 400x400 bitmap give fit = min(0.5, 0.25) = 0.25, a
        // 100x100 picture, left = x + 50 and top = y.
        float fit = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float w = bitmap.getWidth() * fit;
        float h = bitmap.getHeight() * fit;
        float left = x + (width - w) / 2;
        float top = y + (height - h) / 2;
        Paint paint = new Paint();
        // Bitmap filtering is turned off while a pinch-zoom is running.
        paint.setFilterBitmap(!isScaling());
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), paint);
    }

    @Override
    public void copyFrom(AnnotationElement src) {
        super.copyFrom(src);
        if (src instanceof SvgImage) {
            SvgImage image = (SvgImage) src;
            x = image.x;
            y = image.y;
            width = image.width;
            height = image.height;
            imageName = image.imageName;
            imagePath = image.imagePath;
            imageOnly = image.imageOnly;
            // The source's decoded bitmap is taken only while it matches the source's resource
            // version; otherwise this element keeps its own cache.
            if (image.bitmap != null && image.bitmapVersion == image.resourceVersion) {
                bitmap = image.bitmap;
                bitmapVersion = image.bitmapVersion;
            }
        }
    }

    @Override
    protected String tagName() {
        return "image";
    }

    @Override
    protected void writeAttributes(StringBuilder sb) {
        attr(sb, "x", num(x));
        attr(sb, "y", num(y));
        attr(sb, "width", num(width));
        attr(sb, "height", num(height));
        // The name comes first, then the file name part of the path, so "/a/b/sig.png" is written
        // as "sig.png"; with neither, no href is written.
        String href = !TextUtils.isEmpty(imageName) ? imageName
                : !TextUtils.isEmpty(imagePath) ? new File(imagePath).getName() : null;
        if (href != null) {
            attr(sb, "xlink:href", href);
        }
    }

    @Override
    protected void readAttributes(Map<String, String> attrs) {
        // Missing or unreadable numbers become 0.
        x = parseFloat(attrs.remove("x"), 0);
        y = parseFloat(attrs.remove("y"), 0);
        width = parseFloat(attrs.remove("width"), 0);
        height = parseFloat(attrs.remove("height"), 0);
        String href = attrs.remove("xlink:href");
        String plainHref = attrs.remove("href");
        // xlink:href wins over href; both are removed, so neither stays behind as an extra
        // attribute.
        imageName = href != null ? href : plainHref;
    }
}
