package svg.model.element;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import drawing.annotation.model.AnnotationElement;

/**
 * A date field (type 80): a text box that shows the signing date once it is set.
 */
public class SvgDateField extends SvgText {
    private String dateText;

    public SvgDateField() {
        label = new SvgLabel("Date", 13);
    }

    @Override
    public int getElementType() {
        return 80;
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

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    /** Shows the date text set last. */
    public void updateText() {
        setText(dateText);
    }

    @Override
    public void copyFrom(AnnotationElement src) {
        super.copyFrom(src);
        if (src instanceof SvgDateField) {
            dateText = ((SvgDateField) src).dateText;
        }
    }
}
