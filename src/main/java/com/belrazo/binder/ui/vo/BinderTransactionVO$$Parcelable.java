/*
 * Makes a BinderTransactionVO parcelable. The format is an int presence marker, -1 for a null
 * transaction and 1 otherwise, then the item id and object id as strings. The Parcel constructor,
 * invoked by CREATOR, reads this format back into a new BinderTransactionVO that has only those
 * ids set.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderTransactionVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTransactionVO> {
    private BinderTransactionVO vo;

    /**
     * Used by Android to rebuild wrappers from a Parcel. newArray only allocates an empty array of
     * the requested size.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BinderTransactionVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTransactionVO$$Parcelable>() {
        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTransactionVO$$Parcelable(parcel);
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int size) {
            return new BinderTransactionVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BinderTransactionVO$$Parcelable(Parcel parcel) {
        // A -1 marker yields a null object, and every other value is followed by the two ids.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BinderTransactionVO readVo(Parcel parcel) {
        BinderTransactionVO binderTransactionVO = new BinderTransactionVO();

        binderTransactionVO.setItemId(parcel.readString());
        binderTransactionVO.setObjectId(parcel.readString());
        return binderTransactionVO;
    }

    @SuppressWarnings("unused")
    public BinderTransactionVO$$Parcelable(BinderTransactionVO binderTransactionVO) {
        vo = binderTransactionVO;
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
     * The item id is written before the object id, matching readVo; swapping one side alone would
     * exchange the two ids.
     */
    private void writeVo(BinderTransactionVO binderTransactionVO, Parcel parcel, int flags) {
        parcel.writeString(binderTransactionVO.getItemId());
        parcel.writeString(binderTransactionVO.getObjectId());
    }

    @Override
    public BinderTransactionVO getParcel() {
        return vo;
    }
}
