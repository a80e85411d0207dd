/*
 * Supplies SvgSignatureImage elements to the image drawer base. Adding an image places the stored
 * signature file and redraws, or opens the signature editor when no signature path is stored.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.text.TextUtils;

import svg.model.element.SvgSignatureImage;

public class SignatureDrawer extends ImageDrawerBase<SvgSignatureImage> {

    @Override
    protected SvgSignatureImage newSvgElementInstance(){
       return new SvgSignatureImage();
    }

    @Override
    protected void addNewImage() {
        String filePath = mPageControl.getSignaturePath();
        if(!TextUtils.isEmpty(filePath)) {
            addImage(filePath);
            drawRequired();
        } else {
            mPageControl.editSignature();
        }
    }
}
