/*
 * Adapter that keeps the folders and files as two source lists and derives from them a flat rows
 * list with headers, which is what the RecyclerView sees. Every change to folders or files ends in
 * rebuild(), which regenerates rows and notifies the view. Sorting is separate: setSortType only
 * stores the order, and sort() applies it to both lists before rebuilding. Selection lives on each
 * file's DecoratedFile, so it survives rebuilds but not setListItems. Taps and button presses go
 * to the listener with the adapter position read at tap time.
 */
package com.belrazo.binder.ui.files;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of the files list: a "Folders" header and the folders by name, then a "Files" header
 * and the files in the chosen order. Rows are selectable in select mode; a tap on a row then
 * toggles it instead of opening it.
 */
public class FilesAdapter extends RecyclerView.Adapter<FileViewHolder> {
    /**
     * Receives row events. Positions are the adapter positions read when the tap happens, and the
     * adapter passes the same position as the id.
     */
    public interface OnFileItemClickListener {
        void onFileCellClick(View v, int position, long id);

        void onFileCellSelected(View v, int position, long id, boolean isChecked);

        void onFileInfoClick(View v, int position, long id);

        void onFileUploadCanceled(View v, int position, long id);

        void onViewModeClick(View v, int position, long id);

        void signFile(int position);

        void declineSignFile(int position);
    }

    /** The fields files sort by; the index is the item's order in menu_file_sort. */
    public enum SortType {
        /**
         * getIndex is the ordinal, so the order of these constants must match the order of the
         * sort menu items.
         */
        DATE, NAME, TYPE;

        public int getIndex() {
            return ordinal();
        }

        /** DATE for an index out of range. */
        public static SortType getType(int index) {
            // For example, getType(1) is NAME, while -1 or 3 fall back to DATE.
            return index >= 0 && index < values().length ? values()[index] : DATE;
        }
    }

    public enum SortOrdering {
        ASC, DESC
    }

    public enum FileViewMode {
        LIST, TILE
    }

    private final Fragment fragment;
    private final OnFileItemClickListener listener;
    private boolean canWrite;
    /**
     * folders and files hold the data. rows is rebuilt from them and is what the RecyclerView
     * reads, so any edit to the two lists has to end with rebuild().
     */
    private final List<DecoratedFile> folders = new ArrayList<>();
    private final List<DecoratedFile> files = new ArrayList<>();
    private final List<DecoratedFile> rows = new ArrayList<>();
    /**
     * The default order is newest first by date.
     */
    private SortType sortType = SortType.DATE;
    private SortOrdering ordering = SortOrdering.DESC;
    private FileViewMode viewMode = FileViewMode.LIST;
    private boolean selectable;
    private boolean viewModeIconShown = true;

    public FilesAdapter(Fragment fragment, OnFileItemClickListener listener, boolean canWrite) {
        this.fragment = fragment;
        this.listener = listener;
        this.canWrite = canWrite;
    }

    /**
     * Only stores the order; it takes effect at the next sort().
     */
    public void setSortType(SortType sortType, SortOrdering ordering) {
        this.sortType = sortType;
        this.ordering = ordering;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public void setFileViewMode(FileViewMode mode) {
        viewMode = mode;
        notifyDataSetChanged();
    }

    public void showViewModeIcon(boolean show) {
        viewModeIconShown = show;
    }

    /**
     * Both lists are refilled with new wrappers, so any selection made before this call is
     * dropped.
     */
    public void setListItems(List<BinderFolder> folderList, List<BinderFile> fileList, boolean noScroll,
                             boolean currentFolderChanged, long totalCount) {
        folders.clear();
        files.clear();
        for (BinderFolder folder : folderList) {
            folders.add(DecoratedFile.of(folder));
        }
        for (BinderFile file : fileList) {
            files.add(DecoratedFile.of(file));
        }
        sort();
    }

    public void add(BinderFile file) {
        // The new item is appended, not sorted in, so it stays at the end of its group until
        // sort() runs.
        files.add(DecoratedFile.of(file));
        rebuild();
    }

    public void add(BinderFolder folder) {
        folders.add(DecoratedFile.of(folder));
        rebuild();
    }

    public void remove(BinderFile file) {
        remove(files, file);
    }

    public void remove(BinderFolder folder) {
        remove(folders, folder);
    }

    private void remove(List<DecoratedFile> list, EntityBase entity) {
        // Walks backwards so that removing index i does not shift entries still to be checked.
        // Every entry equal to the entity is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getSource().equals(entity)) {
                list.remove(i);
            }
        }
        rebuild();
    }

    /**
     * Rebuilds the rows from the lists as they are, which rebinds every row with the objects'
     * current state.
     */
    public void update(BinderFile file) {
        rebuild();
    }

    public void update(BinderFolder folder) {
        rebuild();
    }

    /** Folders by name; files by the sort type, ascending or descending. */
    public void sort() {
        Collections.sort(folders, new Comparator<DecoratedFile>() {
            @Override
            public int compare(DecoratedFile a, DecoratedFile b) {
                // Folders always sort by name, case-insensitively and ascending, whatever the sort
                // type.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        final Comparator<BinderFile> order = fileOrder(sortType, ordering);
        Collections.sort(files, new Comparator<DecoratedFile>() {
            @Override
            public int compare(DecoratedFile a, DecoratedFile b) {
                // The cast holds because only BinderFile wrappers are ever put into files, by
                // setListItems and add(BinderFile).
                return order.compare((BinderFile) a.getSource(), (BinderFile) b.getSource());
            }
        });
        rebuild();
    }

    /** The order of the files list (the page viewer's too): by the sort type, ascending or descending. */
    public static Comparator<BinderFile> fileOrder(SortType sortType, SortOrdering ordering) {
        // Name order is the fallback, used for NAME.
        Comparator<BinderFile> order = new Comparator<BinderFile>() {
            @Override
            public int compare(BinderFile a, BinderFile b) {
                return BinderFileUtil.getFileName(a).compareToIgnoreCase(BinderFileUtil.getFileName(b));
            }
        };
        if (sortType == SortType.DATE) {
            order = new Comparator<BinderFile>() {
                @Override
                public int compare(BinderFile a, BinderFile b) {
                    // Long.compare avoids the overflow that subtracting timestamps could hit.
                    return Long.compare(a.getCreatedTime(), b.getCreatedTime());
                }
            };
        } else if (sortType == SortType.TYPE) {
            order = new Comparator<BinderFile>() {
                @Override
                public int compare(BinderFile a, BinderFile b) {
                    // String.valueOf makes a null type compare as "null" instead of throwing.
                    return String.valueOf(BinderFileUtil.getSortFileType(a))
                            .compareToIgnoreCase(String.valueOf(BinderFileUtil.getSortFileType(b)));
                }
            };
        }
        // DESC reverses the whole comparator. Under DATE and DESC, creation times 100 and 300 sort
        // the 300 file first.
        return ordering == SortOrdering.DESC ? Collections.reverseOrder(order) : order;
    }

    /**
     * Example: 2 folders and 3 files give 7 rows, with headers at positions 0 and 3. An empty
     * group gets no header, so with no folders the files header sits at 0.
     */
    private void rebuild() {
        rows.clear();
        if (!folders.isEmpty()) {
            rows.add(new DecoratedFile(null, DecoratedFile.FOLDER_HEADER));
            rows.addAll(folders);
        }
        if (!files.isEmpty()) {
            rows.add(new DecoratedFile(null, DecoratedFile.FILE_HEADER));
            rows.addAll(files);
        }
        notifyDataSetChanged();
    }

    public DecoratedFile getItem(int position) {
        // An out-of-range position, such as NO_POSITION (-1) from a detached holder, gives null.
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    /** The row of the file; null when the list has none. */
    public DecoratedFile getItem(BinderFile file) {
        // Searches only the files list, by equals, so headers and folders are never returned.
        for (DecoratedFile row : files) {
            if (row.getSource().equals(file)) {
                return row;
            }
        }
        return null;
    }

    public int getPosition(BinderFile file) {
        // rows holds the same wrapper objects, so indexOf finds the file's row position. A file
        // not in the list gives null here, which matches no row, so the result is -1.
        return rows.indexOf(getItem(file));
    }

    public boolean isHeader(int position) {
        DecoratedFile row = getItem(position);
        return row != null && (row.isFileHeader() || row.isFolderHeader());
    }

    public boolean showEmpty() {
        return folders.isEmpty() && files.isEmpty();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Leaving select mode clears every file's selection.
        if (!selectable) {
            deselect();
        }
        notifyDataSetChanged();
    }

    public boolean isSelectable() {
        return selectable;
    }

    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> selected = new ArrayList<>();
        for (DecoratedFile row : files) {
            if (row.selected) {
                selected.add((BinderFile) row.getSource());
            }
        }
        return selected;
    }

    public boolean isAllItemsSelected() {
        // An empty list never counts as all selected.
        return !files.isEmpty() && getSelectedFiles().size() == files.size();
    }

    public void selectAll() {
        for (DecoratedFile row : files) {
            row.selected = true;
        }
        notifyDataSetChanged();
    }

    public void deselect() {
        for (DecoratedFile row : files) {
            row.selected = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind doubles as the view type. Every kind inflates the same layout, and
        // onBindViewHolder shows or hides parts of it per kind.
        return rows.get(position).getKind();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        final DecoratedFile row = rows.get(position);
        boolean header = row.isFileHeader() || row.isFolderHeader();
        if (header) {
            holder.nameView.setText(row.isFolderHeader() ? R.string.Folders : R.string.Files);
        } else {
            holder.nameView.setText(row.getName());
        }
        holder.thumbView.setVisibility(header ? View.GONE : View.VISIBLE);
        holder.infoButton.setVisibility(header ? View.GONE : View.VISIBLE);
        // Only files get a checkbox, and only in select mode; folders and headers cannot be
        // selected.
        holder.checkBox.setVisibility(selectable && row.getKind() == DecoratedFile.FILE ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(row.selected);
        // Set on every bind because holders are recycled between rows.
        holder.pbUploading.setTag(row);
        // Headers and folders count as done, so the bar shows only for a file whose convert status
        // is 10.
        holder.pbUploading.setVisibility(row.isProgressDone() ? View.GONE : View.VISIBLE);
        if (row.getSource() instanceof BinderFile) {
            BinderFile file = (BinderFile) row.getSource();
            if (!row.isProgressDone()) {
                holder.pbUploading.setProgress((int) file.getTotalProgress());
            }
            // A file without a first page gets the generic icon, and folders use the same icon.
            BinderPage page = file.getFirstPage();
            if (page != null) {
                MXImageLoader.loadPageThumbnail(page, holder.thumbView);
            } else {
                holder.thumbView.setImageResource(R.drawable.ic_add_file_files);
            }
        } else if (row.isFolder()) {
            holder.thumbView.setImageResource(R.drawable.ic_add_file_files);
        }
        // Headers get a null listener, so a recycled holder does not keep a listener from a file
        // row.
        holder.itemView.setOnClickListener(header ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because rows may have moved since this bind.
                int at = holder.getAdapterPosition();
                // A tap on an unfinished file always asks to cancel its upload, even in select
                // mode. In select mode a file tap flips its selection and updates the box
                // directly, without a rebind.
                if (!row.isProgressDone()) {
                    listener.onFileUploadCanceled(v, at, at);
                } else if (selectable && row.getKind() == DecoratedFile.FILE) {
                    row.selected = !row.selected;
                    holder.checkBox.setChecked(row.selected);
                    listener.onFileCellSelected(v, at, at, row.selected);
                } else {
                    listener.onFileCellClick(v, at, at);
                }
            }
        });
        // This listener is also set on headers, but their info button is hidden.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int at = holder.getAdapterPosition();
                listener.onFileInfoClick(v, at, at);
            }
        });
        // Sign and decline are shown together, and only for a file waiting for the signed-in
        // user's signature.
        int signVisibility = row.isWaitingForMySign() ? View.VISIBLE : View.GONE;
        holder.signButton.setVisibility(signVisibility);
        holder.declineButton.setVisibility(signVisibility);
        holder.signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.signFile(holder.getAdapterPosition());
            }
        });
        holder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.declineSignFile(holder.getAdapterPosition());
            }
        });
    }
}
