package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFolder;

/**
 * The folder the files screen shows; null at the binder's top level.
 */
public interface FilesDataProvider {
    BinderFolder getCurrentFolder();
}
