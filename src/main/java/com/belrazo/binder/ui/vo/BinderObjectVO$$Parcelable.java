/*
 * Moves a BinderObjectVO through an Android Parcel. writeToParcel puts a presence marker first,
 * then writeVo adds the three ids. CREATOR rebuilds the wrapper through the Parcel constructor,
 * which reads that marker and calls readVo only when it is not -1. getParcel hands back the
 * wrapped value, null included.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Wraps a BinderObjectVO for Parceler. The layout is a marker int followed by itemId, objectId and innerObjectId.
 * readVo and writeVo must keep this same field order or the ids swap.
 */
public class BinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<BinderObjectVO> {
    /**
     * The wrapped value; it may be null, and the marker lets a null survive the round trip.
     */
    private BinderObjectVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderObjectVO$$Parcelable>() {
        @Override
        public BinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderObjectVO$$Parcelable(parcel);
        }

        @Override
        public BinderObjectVO$$Parcelable[] newArray(int size) {
            return new BinderObjectVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BinderObjectVO$$Parcelable(Parcel parcel) {
        // Any marker other than -1 counts as present, so a vo with ids "i", "o" and "n" goes out
        // as 1, "i", "o", "n" and comes back with those same ids.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BinderObjectVO readVo(Parcel parcel) {
        BinderObjectVO binderObjectVO = new BinderObjectVO();

        binderObjectVO.setItemId(parcel.readString());
        binderObjectVO.setObjectId(parcel.readString());
        binderObjectVO.setInnerObjectId(parcel.readString());
        return binderObjectVO;
    }

    @SuppressWarnings("unused")
    public BinderObjectVO$$Parcelable(BinderObjectVO binderObjectVO) {
        vo = binderObjectVO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (vo == null) {
            // For null only the marker is written, so nothing after a -1 belongs to this wrapper.
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeVo(vo, parcel, flags);
        }
    }

    private void writeVo(BinderObjectVO binderObjectVO, Parcel parcel, int flags) {
        // The writes run item, object, inner, matching the reads in readVo.
        parcel.writeString(binderObjectVO.getItemId());
        parcel.writeString(binderObjectVO.getObjectId());
        parcel.writeString(binderObjectVO.getInnerObjectId());
    }

    @Override
    public BinderObjectVO getParcel() {
        return vo;
    }
}
