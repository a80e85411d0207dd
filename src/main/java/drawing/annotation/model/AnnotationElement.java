package drawing.annotation.model;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One annotation on a page. The page model keeps it under its id with an element type code (60
 * signature, 70 initials, 80 date, 90 text and 100 checkbox fields, 30 signature image, 10 arrow,
 * 0 any other) and its SVG tag (toSvg). The id, the hidden state, the model callback and the loaded
 * resources are local and not part of the tag. Two elements are equal when they share a non-null
 * id, so a list finds an element's stored version by an edited copy.
 */
public abstract class AnnotationElement {
    private String id;
    private String name;
    private boolean hidden;
    private boolean scaling;
    private boolean resourceLoaded;
    /** Changes whenever the element's resource must be read again. */
    protected int resourceVersion;
    protected int strokeColor;
    protected int fillColor;
    protected float strokeWidth;
    protected final RectF bounds = new RectF();
    /** Attributes the model does not interpret, kept in the tag and sent to the model as they are. */
    protected final Map<String, String> attributes = new LinkedHashMap<>();
    protected ModelCallback modelCallback;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The tag's own id attribute, e.g. "audioBubble_3" for a voice bubble. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract int getElementType();

    /** The tool that makes this kind of element, or null when no tool makes it on its own. */
    public abstract ShapeDrawStyle getDrawStyle();

    /** Bounds in the element's current coordinates, kept up to date by every transform. */
    public RectF getBounds() {
        return bounds;
    }

    /** Recomputes the bounds from the geometry. */
    public abstract void updateBounds();

    public boolean containsPoint(float x, float y) {
        return bounds.contains(x, y);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public boolean hasExtraAttributes() {
        return !attributes.isEmpty();
    }

    /** Appends the extra attributes' names and values, in matching order. */
    public void getExtraAttributes(List<String> keys, List<String> values) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            keys.add(entry.getKey());
            values.add(entry.getValue());
        }
    }

    /** Whether the element has its content; only fields can lack it. */
    public boolean isFilled() {
        return true;
    }

    /** A deep copy with the same id. */
    public AnnotationElement copy() {
        try {
            AnnotationElement copy = getClass().getDeclaredConstructor().newInstance();
            copy.copyFrom(this);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
        }
    }

    /** Takes over src's state; the parts of src's class that this class lacks are left out. */
    public void copyFrom(AnnotationElement src) {
        id = src.id;
        name = src.name;
        hidden = src.hidden;
        scaling = src.scaling;
        resourceLoaded = src.resourceLoaded;
        resourceVersion = src.resourceVersion;
        strokeColor = src.strokeColor;
        fillColor = src.fillColor;
        strokeWidth = src.strokeWidth;
        bounds.set(src.bounds);
        attributes.clear();
        attributes.putAll(src.attributes);
        modelCallback = src.modelCallback;
    }

    public abstract void draw(Canvas canvas);

    /** Scales geometry, stroke and font sizes about the origin. */
    public abstract void scale(float scale);

    /** Moves the element; markModified records the move as an edit. */
    public abstract void translate(float dx, float dy, boolean markModified);

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isVisible() {
        return !hidden;
    }

    /** The element's SVG tag. */
    public abstract String toSvg();

    public void setModelCallback(ModelCallback modelCallback) {
        this.modelCallback = modelCallback;
    }

    /** Makes the element's resources available locally; elements without any complete at once. */
    public void loadResources(Interactor.Callback<Void> callback) {
        resourceLoaded = true;
        complete(callback);
    }

    /** false marks the resource as stale, so it is read again. */
    public void setResourceLoaded(boolean loaded) {
        if (!loaded) {
            resourceVersion++;
        }
        resourceLoaded = loaded;
    }

    protected boolean isResourceLoaded() {
        return resourceLoaded;
    }

    /** Set while the page is being pinch-zoomed, when drawing favours speed. */
    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    protected boolean isScaling() {
        return scaling;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    protected static void complete(Interactor.Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    protected static void fail(Interactor.Callback<Void> callback, int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return id != null && o instanceof AnnotationElement && id.equals(((AnnotationElement) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + getElementType() + "}";
    }
}
