package com.belrazo.binder.ui.importer;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.FileImportEntry;

import java.util.List;

/**
 * The list of all "add file" entries, where the user switches entries on and off.
 */
public class RepositoriesFragment extends Fragment {
    /** "id:1" for an entry that is on, "id:0" for one that is off, joined by ",". */
    public static String entries2String(List<FileImportEntry> entries) {
        StringBuilder text = new StringBuilder();
        for (FileImportEntry entry : entries) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(entry.getId()).append(':').append(entry.isEnabled() ? 1 : 0);
        }
        return text.toString();
    }
}
