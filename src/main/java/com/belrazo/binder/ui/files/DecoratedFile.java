package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.BinderFileUtil;

/**
 * One row of the files list: a header ("Folders", "Files"), a folder or a file.
 */
public class DecoratedFile {
    static final int FOLDER_HEADER = 0;
    static final int FILE_HEADER = 1;
    static final int FOLDER = 2;
    static final int FILE = 3;

    private final EntityBase source;
    private final int kind;
    boolean selected;

    DecoratedFile(EntityBase source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    static DecoratedFile of(EntityBase source) {
        return new DecoratedFile(source, source instanceof BinderFolder ? FOLDER : FILE);
    }

    int getKind() {
        return kind;
    }

    public EntityBase getSource() {
        return source;
    }

    public String getName() {
        return BinderFileUtil.getFileName(source);
    }

    /** The folder's type (10: e-mails); -1 for anything else. */
    public int getFolderType() {
        return source instanceof BinderFolder ? ((BinderFolder) source).getType() : -1;
    }

    public BinderResource getOriginalResource() {
        return source instanceof BinderFile ? ((BinderFile) source).getOriginalResource() : null;
    }

    public boolean isFileHeader() {
        return kind == FILE_HEADER;
    }

    public boolean isFolderHeader() {
        return kind == FOLDER_HEADER;
    }

    public boolean isFolder() {
        return kind == FOLDER;
    }

    /** A cell for a new folder; the list has none. */
    public boolean isPlaceholder() {
        return false;
    }

    /** Not a file that is still uploading or converting (convert status 10). */
    public boolean isProgressDone() {
        return !(source instanceof BinderFile) || ((BinderFile) source).getConvertStatus() != 10;
    }

    public boolean isSignFile() {
        return source instanceof SignatureFile;
    }

    /** A file sent for signing that all have signed (sign status 30). */
    public boolean isSignedFile() {
        return isSignFile() && ((SignatureFile) source).getSignStatus() == 30;
    }

    /** A file sent for signing (sign status 20) whose current signer is the signed-in user. */
    public boolean isWaitingForMySign() {
        if (!isSignFile() || ((SignatureFile) source).getSignStatus() != 20) {
            return false;
        }
        BinderSignee signee = ((SignatureFile) source).getCurrentSignee();
        return signee != null && signee.getActor() != null && signee.getActor().isMyself();
    }

    /** When the file was added; 0 for anything else. */
    public long getCreatedTime() {
        return source instanceof BinderFile ? ((BinderFile) source).getCreatedTime() : 0;
    }
}
