/*
 * Lets a BinderFileVO travel in a Parcel. writeToParcel writes a presence marker and then the
 * fields, and the Parcel constructor, reached through CREATOR, reads them back in the same order
 * into a new object. Only the sign flag, item id and object id are carried.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class BinderFileVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFileVO> {
	private BinderFileVO vo;

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<BinderFileVO$$Parcelable> CREATOR = new Parcelable.Creator<BinderFileVO$$Parcelable>() {
		@Override
		public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
			return new BinderFileVO$$Parcelable(parcel);
		}

		@Override
		public BinderFileVO$$Parcelable[] newArray(int size) {
			return new BinderFileVO$$Parcelable[size];
		}
	};

	@SuppressWarnings("unused")
	public BinderFileVO$$Parcelable(Parcel parcel) {
		// A leading -1 means the wrapped object was null, and any other marker value leads to
		// reading the fields.
		vo = parcel.readInt() == -1 ? null : readVo(parcel);
	}

	private BinderFileVO readVo(Parcel parcel) {
		BinderFileVO binderFileVO = new BinderFileVO();

		// The sign flag travels as an int, 1 or 0, and any value other than 1 reads back as false.
		// These reads must stay in the order writeVo writes.
		binderFileVO.setSignFile(parcel.readInt() == 1);
		binderFileVO.setItemId(parcel.readString());
		binderFileVO.setObjectId(parcel.readString());
		return binderFileVO;
	}

	@SuppressWarnings("unused")
	public BinderFileVO$$Parcelable(BinderFileVO binderFileVO) {
		vo = binderFileVO;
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

	private void writeVo(BinderFileVO binderFileVO, Parcel parcel, int flags) {
		parcel.writeInt(binderFileVO.isSignFile() ? 1 : 0);
		parcel.writeString(binderFileVO.getItemId());
		parcel.writeString(binderFileVO.getObjectId());
	}

	@Override
	public BinderFileVO getParcel() {
		return vo;
	}
}
