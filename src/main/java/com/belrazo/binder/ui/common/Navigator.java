package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import org.parceler.Parcels;

/**
 * Which activity hosts each kind of SDK screen: here every kind opens in MXStackActivity, which
 * hosts the screen's fragment.
 */
public final class Navigator {
    /** The host's handler of a tap on a meet, to show the meet its own way. */
    public interface OnViewMeetListener {
        void onViewMeet(String meetId);
    }

    private Navigator() {
    }

    public static Class<? extends Activity> getActivity(int type) {
        return MXStackActivity.class;
    }

    /** The page viewer, by its class name. */
    static final String PAGE_VIEW = "com.belrazo.binder.ui.pageview.PagerFragmentImpl";

    private static Bundle fileArgs(BinderObject binder, BinderFile file, boolean signFile) {
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        fileVO.setSignFile(signFile);
        Bundle args = new Bundle();
        args.putParcelable(BinderObjectVO.KEY, Parcels.wrap(binderVO));
        args.putParcelable(BinderFileVO.KEY, Parcels.wrap(fileVO));
        return args;
    }

    /** Opens the pages of a file sent for signing, in the signing activity; signNow starts signing. */
    public static void navigateToViewSignAtFile(Activity activity, BinderObject binder, SignatureFile file, boolean signNow) {
        Bundle args = fileArgs(binder, file, true);
        args.putBoolean("sign_now", signNow);
        UIDevice.showAdaptiveUI(activity, MXSignActivity.class, PAGE_VIEW, args);
    }

    /** Opens the pages of a file, the binder's files in the given order around it. */
    public static void navigateToPageView(Activity activity, BinderObject binder, BinderFile file,
                                          FilesAdapter.SortType sortType, FilesAdapter.SortOrdering ordering) {
        Bundle args = fileArgs(binder, file, false);
        args.putInt("sort_type", sortType.getIndex());
        args.putInt("sort_ordering", ordering.ordinal());
        UIDevice.showAdaptiveUI(activity, getActivity(0), PAGE_VIEW, args);
    }
}
