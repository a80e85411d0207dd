package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;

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
    public static void navigateToViewSignAtFile(Context context, BinderObject binder, SignatureFile file, boolean signNow) {
        Bundle args = fileArgs(binder, file, true);
        args.putBoolean("sign_now", signNow);
        UIDevice.showAdaptiveUI(context, MXSignActivity.class, PAGE_VIEW, args);
    }

    /** Opens a file sent for signing in the page viewer, signing the user's fields at once. */
    public static void navigateToSignAtFile(Activity activity, BinderObject binder, SignatureFile file, boolean signNow) {
        Bundle args = fileArgs(binder, file, true);
        args.putBoolean("sign_now", signNow);
        args.putBoolean("start_sign", true);
        UIDevice.showAdaptiveUI(activity, MXSignActivity.class, PAGE_VIEW, args);
    }

    /** The conversation of the binder, as the place of the flow's comments. */
    public static final String CONVERSATION = "com.belrazo.binder.ui.conversation.ConversationFragment";

    /** Opens the comments (the flow) of a page or file: the binder's conversation at that flow. */
    public static void navigateToFlow(Activity activity, BinderFlow flow, Bundle args) {
        BinderObject binder = new BinderObject();
        binder.setObjectId(flow.getBinderId());
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder.getUserBinder());
        Bundle flowArgs = new Bundle(args);
        flowArgs.putParcelable(UserBinderVO.KEY, Parcels.wrap(binderVO));
        flowArgs.putString("flow_id", flow.getId());
        UIDevice.showAdaptiveUI(activity, getActivity(0), CONVERSATION, flowArgs);
    }

    /** As navigateToFlow, over part of the screen ("half_flow"). */
    public static void navigateToHalfFlow(Activity activity, BinderFlow flow, Bundle args) {
        Bundle halfArgs = new Bundle(args);
        halfArgs.putBoolean("half_flow", true);
        navigateToFlow(activity, flow, halfArgs);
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
