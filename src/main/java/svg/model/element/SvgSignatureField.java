package svg.model.element;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * A field to be signed (type 60): an image frame that is filled once it has the signature image.
 */
public class SvgSignatureField extends SvgImage {

    public SvgSignatureField() {
        label = new SvgLabel("Signature", 13);
    }

    @Override
    public int getElementType() {
        return 60;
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
