package svg.model.element;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * A text field (type 90): a text box that is filled once it has visible text.
 */
public class SvgTextField extends SvgText {

    public SvgTextField() {
        label = new SvgLabel("Text", 13);
    }

    @Override
    public int getElementType() {
        return 90;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    protected boolean isField() {
        return true;
    }

    @Override
    public boolean isFilled() {
        return hasText();
    }
}
