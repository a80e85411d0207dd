package svg.model.element;

import drawing.annotation.model.AnnotationElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations of one page, in drawing order: the last one is drawn on top.
 */
public class SvgDocument {
    private final List<AnnotationElement> elements = new ArrayList<>();

    /** The live list. */
    public List<AnnotationElement> getElements() {
        return elements;
    }

    public void add(AnnotationElement element) {
        elements.add(element);
    }

    /** Tells every element that a pinch-zoom starts (true) or ends (false). */
    public void setScaling(boolean scaling) {
        for (AnnotationElement element : elements) {
            element.setScaling(scaling);
        }
    }
}
