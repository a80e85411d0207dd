package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;

import java.util.List;

/**
 * The content of an image page (whiteboard, photo, location, rendered document page): the image,
 * with the layer of its position comments over it.
 */
public class ImagePageContainer extends FrameLayout {
    private final ImageView imageView;
    private final PositionCommentLayer positionCommentLayer;
    private String imagePath;

    public ImagePageContainer(Context context) {
        this(context, null);
    }

    public ImagePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        positionCommentLayer = new PositionCommentLayer(context);
        addView(positionCommentLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the image at the local path; a path that decodes to nothing leaves the page blank. */
    public void setImagePath(String path) {
        imagePath = path;
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    public String getImagePath() {
        return imagePath;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public PositionCommentLayer getPositionCommentLayer() {
        return positionCommentLayer;
    }

    public void setPositionComments(List<BinderPositionComment> comments) {
        positionCommentLayer.setPositionComments(comments);
    }

    public void setPositionCommentEnable(boolean enable) {
        positionCommentLayer.setPositionCommentEnable(enable);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        positionCommentLayer.setPositionCommentDragListener(listener);
    }

    /** Removes the marker of a comment not yet sent. */
    public void hiddenNewPositionCommets() {
        positionCommentLayer.hideNewPositionComment();
    }
}
