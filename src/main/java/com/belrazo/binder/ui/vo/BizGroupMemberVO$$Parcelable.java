package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Wraps a BizGroupMemberVO so it can be stored in a Parcel. writeToParcel emits -1 for a null
 * member, or 1 followed by the item id and object id. The Parcel constructor, reached through
 * CREATOR, reads the marker and then the two strings into a new BizGroupMemberVO.
 */
public class BizGroupMemberVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupMemberVO> {
    private BizGroupMemberVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<BizGroupMemberVO$$Parcelable>() {
        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupMemberVO$$Parcelable(parcel);
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int size) {
            return new BizGroupMemberVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BizGroupMemberVO$$Parcelable(Parcel parcel) {
        // Only the exact value -1 counts as null, and the member read back has nothing but the two
        // ids set.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BizGroupMemberVO readVo(Parcel parcel) {
        BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();

        bizGroupMemberVO.setItemId(parcel.readString());
        bizGroupMemberVO.setObjectId(parcel.readString());
        return bizGroupMemberVO;
    }

    @SuppressWarnings("unused")
    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO bizGroupMemberVO) {
        vo = bizGroupMemberVO;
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
     * This order is mirrored in readVo, and the two must change together.
     */
    private void writeVo(BizGroupMemberVO bizGroupMemberVO, Parcel parcel, int flags) {
        parcel.writeString(bizGroupMemberVO.getItemId());
        parcel.writeString(bizGroupMemberVO.getObjectId());
    }

    /**
     * Returns the wrapped member itself, null when absent.
     */
    @Override
    public BizGroupMemberVO getParcel() {
        return vo;
    }
}
