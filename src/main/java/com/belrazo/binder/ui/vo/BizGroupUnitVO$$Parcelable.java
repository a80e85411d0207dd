package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Puts a BizGroupUnitVO into a Parcel and restores it. The stream is an int marker, -1 for null
 * and 1 for present, then the item id and object id. The Parcel constructor, used by CREATOR,
 * reads them back in that order into a new BizGroupUnitVO.
 */
public class BizGroupUnitVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupUnitVO> {
    private BizGroupUnitVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BizGroupUnitVO$$Parcelable> CREATOR = new Parcelable.Creator<BizGroupUnitVO$$Parcelable>() {
        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupUnitVO$$Parcelable(parcel);
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int size) {
            return new BizGroupUnitVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public BizGroupUnitVO$$Parcelable(Parcel parcel) {
        // A -1 marker gives a null unit; otherwise readVo consumes exactly the two strings writeVo
        // wrote.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private BizGroupUnitVO readVo(Parcel parcel) {
        BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();

        bizGroupUnitVO.setItemId(parcel.readString());
        bizGroupUnitVO.setObjectId(parcel.readString());
        return bizGroupUnitVO;
    }

    @SuppressWarnings("unused")
    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO bizGroupUnitVO) {
        vo = bizGroupUnitVO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The null marker lets a null unit round-trip as null instead of failing in writeVo.
        if (vo == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeVo(vo, parcel, flags);
        }
    }

    /**
     * Item id then object id, the same order readVo expects.
     */
    private void writeVo(BizGroupUnitVO bizGroupUnitVO, Parcel parcel, int flags) {
        parcel.writeString(bizGroupUnitVO.getItemId());
        parcel.writeString(bizGroupUnitVO.getObjectId());
    }

    @Override
    public BizGroupUnitVO getParcel() {
        return vo;
    }
}
