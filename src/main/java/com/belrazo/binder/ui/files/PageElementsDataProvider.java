package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;

import java.util.List;

/**
 * Gives the elements (annotations, signature fields ...) drawn on a page, as far as the provider
 * has loaded them.
 */
public interface PageElementsDataProvider {
    List<BinderPageElement> getPageElements(BinderPage page);
}
