/*
 * Lets a BinderFolderVO be put in a Parcel. After an int marker (-1 for null, 1 otherwise),
 * writeVo stores the item id and then the object id. The Parcel constructor, called through
 * CREATOR, reads them back in that order into a fresh BinderFolderVO.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderFolderVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFolderVO> {
    private BinderFolderVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BinderFolderVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFolderVO$$Parcelable>() {
        @Override
        public BinderFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFolderVO$$Parcelable(parcel);
        }

        @Override
        public BinderFolderVO$$Parcelable[] newArray(int size) {
            return new BinderFolderVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BinderFolderVO$$Parcelable(Parcel parcel) {
        // Only -1 is treated as null. The object readVo returns has just the two ids set;
        // everything else is as a new BinderFolderVO leaves it.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BinderFolderVO readVo(Parcel parcel) {
        BinderFolderVO binderFolderVO = new BinderFolderVO();

        binderFolderVO.setItemId(parcel.readString());
        binderFolderVO.setObjectId(parcel.readString());
        return binderFolderVO;
    }

    @SuppressWarnings("unused")
    public BinderFolderVO$$Parcelable(BinderFolderVO binderFolderVO) {
        vo = binderFolderVO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (vo == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeVo(vo, parcel, flags);
        }
    }

    /**
     * Any change to this order, or any added field, needs the same change in readVo, or the values
     * come back swapped or misaligned.
     */
    private void writeVo(BinderFolderVO binderFolderVO, Parcel parcel, int flags) {
        parcel.writeString(binderFolderVO.getItemId());
        parcel.writeString(binderFolderVO.getObjectId());
    }

    @Override
    public BinderFolderVO getParcel() {
        return vo;
    }
}
