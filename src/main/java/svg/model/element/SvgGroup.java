/*
 * Treats a list of child elements as one element: drawing, transforms, style scaling, the model
 * callback, the scaling flag and resource loading are each passed on to every child in list order.
 * The group keeps no geometry of its own, so after a transform its bounds come from updateBounds,
 * which first refreshes each child and then takes the union. toSvg writes the children's markup as
 * the tag's content. copyFrom refreshes the children in place when they line up class by class,
 * and SvgParser fills the children list directly.
 */
package svg.model.element;

import android.graphics.Canvas;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import drawing.annotation.model.AnnotationElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@code <g>}: its children, drawn, moved and loaded together, with the union of their bounds.
 */
public class SvgGroup extends SvgElement {
    /**
     * Package-private so SvgParser adds parsed children straight in; list order is both drawing
     * order and the order the children are written.
     */
    final List<SvgElement> children = new ArrayList<>();

    @Override
    public int getElementType() {
        return 0;
    }

    /** A plain group is made by no tool. */
    @Override
    public ShapeDrawStyle getDrawStyle() {
        return null;
    }

    /** The group as a tag group (voice bubble, voice tag or text tag), with the same children. */
    public SvgBubble toBubble() {
        // convertTo copies this group's state into a fresh SvgBubble through its copyFrom and then
        // recomputes its bounds.
        return convertTo(new SvgBubble());
    }

    /** The first element of the class at any depth, or null. */
    public <T extends AnnotationElement> T findChild(Class<T> type) {
        // Depth-first, in list order: a matching child is returned before any later sibling is
        // looked at. For children [group holding a text, text], a search for the text class
        // returns the text inside the group.
        for (SvgElement child : children) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof SvgGroup) {
                T found = ((SvgGroup) child).findChild(type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void updateBounds() {
        // Starting from empty lets RectF.union take the first non-empty child's bounds as they
        // are; children with empty bounds add nothing, and a group with no children keeps empty
        // bounds.
        bounds.setEmpty();
        for (SvgElement child : children) {
            // Child bounds are refreshed first, because transform moves only child geometry and
            // leaves their bounds stale.
            child.updateBounds();
            bounds.union(child.getBounds());
        }
    }

    @Override
    protected void transform(float sx, float sy, float tx, float ty) {
        // Only the children hold coordinates; the group's bounds follow when the caller runs
        // updateBounds after this.
        for (SvgElement child : children) {
            child.transform(sx, sy, tx, ty);
        }
    }

    @Override
    protected void scaleStyle(float scale) {
        // The group's own stroke width and label are scaled too, before each child's style.
        super.scaleStyle(scale);
        for (SvgElement child : children) {
            child.scaleStyle(scale);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (SvgElement child : children) {
            // Later children are drawn over earlier ones; the group draws nothing of its own, no
            // frame and no label.
            child.draw(canvas);
        }
    }

    @Override
    public void setModelCallback(ModelCallback modelCallback) {
        super.setModelCallback(modelCallback);
        for (SvgElement child : children) {
            child.setModelCallback(modelCallback);
        }
    }

    @Override
    public void setScaling(boolean scaling) {
        super.setScaling(scaling);
        for (SvgElement child : children) {
            child.setScaling(scaling);
        }
    }

    /** Completes when every child has loaded; the first failure is reported once. */
    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        // With no children, the base class decides how loading completes.
        if (children.isEmpty()) {
            super.loadResources(callback);
            return;
        }
        // Counts the children still loading; the callback that brings it to zero completes the
        // group, unless an error was already reported.
        final AtomicInteger pending = new AtomicInteger(children.size());
        final AtomicBoolean failed = new AtomicBoolean();
        // Iterates over a snapshot, so a child callback that edits the children during the loop
        // cannot break the iteration.
        for (SvgElement child : new ArrayList<>(children)) {
            child.loadResources(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (pending.decrementAndGet() == 0 && !failed.get()) {
                        setResourceLoaded(true);
                        complete(callback);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // compareAndSet lets only the first error reach the caller. With three
                    // children where one fails, the count stops at one and the caller gets just
                    // that error.
                    if (failed.compareAndSet(false, true)) {
                        fail(callback, errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void copyFrom(AnnotationElement src) {
        super.copyFrom(src);
        if (src instanceof SvgGroup) {
            // Children of the same classes are refreshed in place, so they keep their decoded images.
            List<SvgElement> source = ((SvgGroup) src).children;
            // Same shape means equal counts and the same class at every index. Example: [SvgImage,
            // SvgText] against [SvgImage, SvgText] is refreshed in place, while [SvgImage] against
            // [SvgImage, SvgLine] is rebuilt.
            boolean sameShape = children.size() == source.size();
            for (int i = 0; sameShape && i < source.size(); i++) {
                sameShape = children.get(i).getClass() == source.get(i).getClass();
            }
            if (sameShape) {
                for (int i = 0; i < source.size(); i++) {
                    children.get(i).copyFrom(source.get(i));
                }
            } else {
                // Otherwise the list is rebuilt from each source child's copy().
                children.clear();
                for (SvgElement child : source) {
                    children.add((SvgElement) child.copy());
                }
            }
        }
    }

    @Override
    protected String tagName() {
        return "g";
    }

    /**
     * A group adds no geometry attributes; toSvg still writes its id, stroke, fill and extra
     * attributes.
     */
    @Override
    protected void writeAttributes(StringBuilder sb) {
    }

    /**
     * Nothing is taken here, so readSvg keeps every unread attribute of the tag as an extra.
     */
    @Override
    protected void readAttributes(Map<String, String> attrs) {
    }

    @Override
    protected String content() {
        // An empty group gives "", not null, so toSvg writes "<g></g>" rather than a self-closing
        // tag.
        StringBuilder sb = new StringBuilder();
        for (SvgElement child : children) {
            sb.append(child.toSvg());
        }
        return sb.toString();
    }
}
