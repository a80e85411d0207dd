/*
 * Carries an EntityVO across a Parcel: writeToParcel writes 1 then two strings, or just -1 for
 * null. The Parcel constructor, used by CREATOR, reads the marker back and builds a fresh EntityVO
 * through readVo when it is not -1.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Wraps an EntityVO for Parceler. The layout is a marker int followed by itemId and objectId.
 * readVo and writeVo must keep this same field order or the ids swap.
 */
public class EntityVO$$Parcelable implements Parcelable, ParcelWrapper<EntityVO> {
    private EntityVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<EntityVO$$Parcelable> CREATOR = new Parcelable.Creator<EntityVO$$Parcelable>() {
        @Override
        public EntityVO$$Parcelable createFromParcel(Parcel parcel) {
            return new EntityVO$$Parcelable(parcel);
        }

        @Override
        public EntityVO$$Parcelable[] newArray(int size) {
            return new EntityVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public EntityVO$$Parcelable(Parcel parcel) {
        // Only -1 means absent; any other marker makes readVo consume two strings.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private EntityVO readVo(Parcel parcel) {
        // A new EntityVO each time, so the result is always the base type, even if a subclass was
        // written.
        EntityVO entityVO = new EntityVO();

        entityVO.setItemId(parcel.readString());
        entityVO.setObjectId(parcel.readString());
        return entityVO;
    }

    @SuppressWarnings("unused")
    public EntityVO$$Parcelable(EntityVO entityVO) {
        vo = entityVO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (vo == null) {
            // Nothing follows the -1, matching the reader, which stops after it.
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeVo(vo, parcel, flags);
        }
    }

    private void writeVo(EntityVO entityVO, Parcel parcel, int flags) {
        // An entity with item "x" and object "y" goes out as 1, "x", "y".
        parcel.writeString(entityVO.getItemId());
        parcel.writeString(entityVO.getObjectId());
    }

    @Override
    public EntityVO getParcel() {
        return vo;
    }
}
