package com.belrazo.binder.ui.importer;

import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

/**
 * Works out the "add file" entries to show: initialize with where the request comes from,
 * then onViewCreate hands them to the view.
 */
public interface FileImportPresenter {
    void initialize(String requestFrom);

    void onViewCreate(FileImportView view);

    void onViewDestroy();

    void cleanup();

    /** Every entry that passes the checks, also those the user switched off. */
    List<FileImportEntry> getAvailableEntries();
}
