package com.belrazo.binder.ui.vo;

/**
 * One entry of the "add file" list, by its id (0 recent, 20 gallery, 30 camera, ..., 500 more),
 * whether the user turned it on, and whether its icon takes the colour filter.
 */
public class FileImportEntry {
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
