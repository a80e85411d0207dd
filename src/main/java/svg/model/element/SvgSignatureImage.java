package svg.model.element;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * The user's own signature placed as an image (type 30). Its image name is the signature file's
 * name, so a newly saved signature replaces the image of every such element.
 */
public class SvgSignatureImage extends SvgImage {

    @Override
    public int getElementType() {
        return 30;
    }

    @Override
    public ShapeDrawStyle getDrawStyle() {
        return ShapeDrawStyle.Signature;
    }
}
