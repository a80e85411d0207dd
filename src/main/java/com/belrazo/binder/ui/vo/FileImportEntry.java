package com.belrazo.binder.ui.vo;

/**
 * An entry of the "add file" list by its id (see AddFileManager), whether the user has it on,
 * and whether its icon takes the colour filter.
 */
public class FileImportEntry {
    /** The "more" entry, which opens the list of all entries. */
    public static final FileImportEntry MORE = new FileImportEntry(500, true);

    private final int id;
    private final boolean enabled;
    private boolean colorFilter = true;

    public FileImportEntry(int id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setColorFilter(boolean colorFilter) {
        this.colorFilter = colorFilter;
    }
}
