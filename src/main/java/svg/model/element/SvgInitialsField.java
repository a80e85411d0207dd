package svg.model.element;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * A field for initials (type 70): an image frame that is filled once it has the initials image.
 */
public class SvgInitialsField extends SvgImage {

    public SvgInitialsField() {
        label = new SvgLabel("Initials", 13);
    }

    @Override
    public int getElementType() {
        return 70;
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
        return hasImage();
    }
}
