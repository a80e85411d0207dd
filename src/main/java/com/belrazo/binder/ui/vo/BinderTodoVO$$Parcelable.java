/*
 * Carries a BinderTodoVO across a Parcel. writeToParcel puts a marker (-1 null, 1 present) and
 * then the item id and object id. CREATOR rebuilds the wrapper, whose constructor reads the same
 * sequence back into a new BinderTodoVO.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderTodoVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTodoVO> {
    private BinderTodoVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BinderTodoVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderTodoVO$$Parcelable>() {
        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTodoVO$$Parcelable(parcel);
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int size) {
            return new BinderTodoVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BinderTodoVO$$Parcelable(Parcel parcel) {
        // The marker decides between null and reading the two ids; a parcel written by
        // writeToParcel always has one of the two values.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BinderTodoVO readVo(Parcel parcel) {
        BinderTodoVO binderTodoVO = new BinderTodoVO();

        // Reads in the same order as writeVo writes, so the item id comes first.
        binderTodoVO.setItemId(parcel.readString());
        binderTodoVO.setObjectId(parcel.readString());
        return binderTodoVO;
    }

    @SuppressWarnings("unused")
    public BinderTodoVO$$Parcelable(BinderTodoVO binderTodoVO) {
        vo = binderTodoVO;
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

    private void writeVo(BinderTodoVO binderTodoVO, Parcel parcel, int flags) {
        parcel.writeString(binderTodoVO.getItemId());
        parcel.writeString(binderTodoVO.getObjectId());
    }

    /**
     * Hands back the same BinderTodoVO reference that was wrapped or read.
     */
    @Override
    public BinderTodoVO getParcel() {
        return vo;
    }
}
