/*
 * Wraps a BinderPageVO for passing through a Parcel. The data is an int marker, -1 when the page
 * is null and 1 otherwise, followed by the item id and object id. The Parcel constructor, reached
 * through CREATOR, reverses this into a new BinderPageVO.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderPageVO$$Parcelable implements Parcelable, ParcelWrapper<BinderPageVO> {
    private BinderPageVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BinderPageVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderPageVO$$Parcelable>() {
        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderPageVO$$Parcelable(parcel);
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BinderPageVO$$Parcelable(Parcel parcel) {
        // Any marker other than -1 is read as present, so the two strings must follow it.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BinderPageVO readVo(Parcel parcel) {
        BinderPageVO binderPageVO = new BinderPageVO();

        binderPageVO.setItemId(parcel.readString());
        binderPageVO.setObjectId(parcel.readString());
        return binderPageVO;
    }

    @SuppressWarnings("unused")
    public BinderPageVO$$Parcelable(BinderPageVO binderPageVO) {
        vo = binderPageVO;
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
     * The write order here must match readVo: item id first, object id second.
     */
    private void writeVo(BinderPageVO binderPageVO, Parcel parcel, int flags) {
        parcel.writeString(binderPageVO.getItemId());
        parcel.writeString(binderPageVO.getObjectId());
    }

    /**
     * Returns the wrapped page itself, or null when a null marker was read.
     */
    @Override
    public BinderPageVO getParcel() {
        return vo;
    }
}
