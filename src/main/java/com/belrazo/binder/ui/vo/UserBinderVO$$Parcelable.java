/*
 * Passes a UserBinderVO through a Parcel. writeToParcel writes a marker, -1 for null and 1
 * otherwise, and then the two ids through writeVo. CREATOR calls the Parcel constructor, which
 * turns -1 back into null and otherwise rebuilds the entry with readVo, ready for toUserBinder.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Wraps a UserBinderVO for Parceler. The layout is a marker int followed by itemId and objectId.
 * readVo and writeVo must keep this same field order or the ids swap.
 */
public class UserBinderVO$$Parcelable implements Parcelable, ParcelWrapper<UserBinderVO> {
    private UserBinderVO vo;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserBinderVO$$Parcelable> CREATOR = new Parcelable.Creator<UserBinderVO$$Parcelable>() {
        @Override
        public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserBinderVO$$Parcelable(parcel);
        }

        @Override
        public UserBinderVO$$Parcelable[] newArray(int size) {
            return new UserBinderVO$$Parcelable[size];
        }
    };

    @SuppressWarnings("unused")
    public UserBinderVO$$Parcelable(Parcel parcel) {
        // A marker of -1 yields a null vo; any other value is followed by two strings.
        vo = parcel.readInt() == -1 ? null : readVo(parcel);
    }

    private UserBinderVO readVo(Parcel parcel) {
        UserBinderVO userBinderVO = new UserBinderVO();

        // The item id is the binder's and the object id the user's, so an entry for binder "b1" of
        // user "u1" reads back as "b1" then "u1".
        userBinderVO.setItemId(parcel.readString());
        userBinderVO.setObjectId(parcel.readString());
        return userBinderVO;
    }

    @SuppressWarnings("unused")
    public UserBinderVO$$Parcelable(UserBinderVO userBinderVO) {
        vo = userBinderVO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (vo == null) {
            // A null vo writes only this marker, so no ids follow it.
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeVo(vo, parcel, flags);
        }
    }

    private void writeVo(UserBinderVO userBinderVO, Parcel parcel, int flags) {
        // Item before object, the order readVo expects.
        parcel.writeString(userBinderVO.getItemId());
        parcel.writeString(userBinderVO.getObjectId());
    }

    @Override
    public UserBinderVO getParcel() {
        return vo;
    }
}
