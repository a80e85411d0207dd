/*
 * Builds the conversation screen in code and serves as the BinderView of a BinderPresenterImpl,
 * which it drives through the fragment's lifecycle: initialize in onCreate, onViewCreate once the
 * views and the child FilesFragment exist, then onViewDestroy and cleanup as it goes away.
 * Add-panel clicks arrive in onFileEntryClick, which remembers the target folder and starts a
 * picker or the camera with the entry id as the request code. onActivityResult turns what comes
 * back into presenter calls with that folder. The folder and the photo path go into the saved
 * state, so a result that reaches a recreated instance still finds them.
 */
package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.importer.AddFileManager;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.FileUriParser;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.MXFileUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.R;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

import org.parceler.Parcels;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversation of one binder, the binder wrapped under "UserBinderVO": its title, member
 * count, call button, and two tabs: the chat (the last line of its activity) and the binder's
 * files (FilesFragment), with a status line for what the presenter reports. Meets and calls open
 * the meet screen on the stack. The files' add panel reports its entries here: each goes, through
 * the system picker or camera where one is needed, to the presenter with the panel's folder.
 */
public class ConversationFragment extends MXFragment implements BinderView,
        FileImportFragment.OnFileImportEntryListener {
    /**
     * One presenter per fragment instance. The view attaches in onViewCreated and detaches in
     * onDestroyView, so the presenter outlives a destroyed view until onDestroy.
     */
    final BinderPresenterImpl presenter = new BinderPresenterImpl();
    private TextView titleView;
    private TextView membersView;
    private TextView feedView;
    private TextView statusView;
    private Button callButton;
    private RadioGroup tabs;
    private FrameLayout filesView;
    /**
     * Built from the arguments in onCreate; updateViews reads its last feed for the chat line.
     */
    private UserBinder userBinder;
    /** The folder of the entry whose picker or camera is open, and the photo being taken. */
    private BinderFolder pickFolder;
    /**
     * The folder's parcelable form as it came in the entry's user data, kept so
     * onSaveInstanceState can store it unchanged and onCreate can rebuild pickFolder from it. It
     * is null when the entry carried no folder.
     */
    private Parcelable pickFolderData;
    /**
     * Set only by startCamera for a photo entry (320); the result handler reads its path when that
     * request returns.
     */
    private File photo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a UserBinderVO under UserBinderVO.KEY; the same arguments are
        // later copied to the child FilesFragment.
        UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable(UserBinderVO.KEY));
        userBinder = vo.toUserBinder();
        // The presenter is initialized before any view exists; it gets the view later, in
        // onViewCreated.
        presenter.initialize(userBinder);
        // Restores the pick state when the system recreated the fragment while a picker or camera
        // was open, so the coming result still knows its photo file and folder.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("photo");
            photo = path == null ? null : new File(path);
            pickFolderData = savedInstanceState.getParcelable("pickFolder");
            if (pickFolderData != null) {
                BinderFolderVO folder = Parcels.unwrap(pickFolderData);
                pickFolder = folder.toBinderFolder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes no key when no photo is pending, so the restore reads null and leaves photo null.
        if (photo != null) {
            outState.putString("photo", photo.getPath());
        }
        // Stored even when null, which restores as no folder.
        outState.putParcelable("pickFolder", pickFolderData);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Rows from top to bottom: title, member count, call button, tab row, chat line, files
        // container, status line. Each row gets its resource id, so lookups by id, such as the
        // child fragment container, resolve.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = add(root, new TextView(getActivity()), R.id.conv_title);
        membersView = add(root, new TextView(getActivity()), R.id.conv_members);
        callButton = add(root, new Button(getActivity()), R.id.conv_call);
        callButton.setText(R.string.Call);
        // Stays off until the presenter calls updateCallButton(true).
        callButton.setEnabled(false);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startAudioCall();
            }
        });
        tabs = add(root, new RadioGroup(getActivity()), R.id.conv_tabs);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        add(tabs, new RadioButton(getActivity()), R.id.conv_tab_chat).setText(R.string.Chat);
        add(tabs, new RadioButton(getActivity()), R.id.conv_tab_files).setText(R.string.Files);
        feedView = add(root, new TextView(getActivity()), R.id.conv_feed);
        filesView = add(root, new FrameLayout(getActivity()), R.id.conv_files);
        // Height 0 with weight 1 gives the files container all the vertical space the other rows
        // leave.
        filesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Shows exactly one of the chat line and the files container, depending on the checked
        // tab.
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean files = checkedId == R.id.conv_tab_files;
                feedView.setVisibility(files ? View.GONE : View.VISIBLE);
                filesView.setVisibility(files ? View.VISIBLE : View.GONE);
            }
        });
        // Checked after the listener is set, so the listener runs once and hides the files
        // container from the start.
        tabs.check(R.id.conv_tab_chat);
        statusView = add(root, new TextView(getActivity()), R.id.conv_status);
        mRootView = root;
        setContentView(root);
    }

    /**
     * Sets the id, appends the view as the parent's last child and returns it under its own type
     * so calls can chain; RadioGroup is a LinearLayout, so the tab row uses it too.
     */
    private static <V extends View> V add(LinearLayout root, V view, int id) {
        view.setId(id);
        root.addView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager restores FilesFragment after recreation, so one is added only
        // when the container holds none; otherwise a second copy would be added. It gets a copy of
        // this fragment's arguments.
        if (FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.conv_files) == null) {
            FragmentUtil.addFragmentById(getChildFragmentManager(), new FilesFragment(),
                    new Bundle(getArguments()), R.id.conv_files);
        }
        // Comes after the views exist, because view methods such as setTitle and
        // updateMembersCount use titleView and membersView without null checks.
        presenter.onViewCreate(this);
    }

    /**
     * Files (10), photos (300) and videos (310) are picked in the system picker, photos (320) and
     * videos (330) taken with the camera; the result comes back under the entry's id.
     */
    @Override
    public void onFileEntryClick(final int entryId, View view, Bundle userData) {
        // Without a folder in the user data, both fields become null and the later presenter calls
        // get a null folder.
        BinderFolderVO folder = userData.containsKey(BinderFolderVO.KEY)
                ? (BinderFolderVO) Parcels.unwrap(userData.getParcelable(BinderFolderVO.KEY)) : null;
        pickFolder = folder == null ? null : folder.toBinderFolder();
        pickFolderData = folder == null ? null : userData.getParcelable(BinderFolderVO.KEY);
        // Picker entries: 300 limits the choice to images, 310 to videos and FILES to anything;
        // all of them allow several items except videos, which allow one.
        if (entryId == AddFileManager.FILES || entryId == 300 || entryId == 310) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(entryId == 300 ? "image/*" : entryId == 310 ? "video/*" : "*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, entryId != 310);
            startActivityForResult(intent, entryId);
        } else if (entryId == 320 || entryId == 330) {
            // The camera starts only after the permissions are granted; the callback captures
            // entryId, which is why the parameter is final.
            mPermissionHelper.checkAndRequestPermissions(getActivity(), entryId == 320
                    ? PermissionHelper.REQUEST_CODE_TAKE_PHOTO : PermissionHelper.REQUEST_CODE_TAKE_VIDEO,
                    new PermissionHelper.ResultListener() {
                        @Override
                        public void onAllPermissionsGranted(int requestCode) {
                            startCamera(entryId);
                        }
                    });
        } else if (entryId == AddFileManager.WHITEBOARD) {
            // Passes a width and height of 0 and the localized Whiteboard string as the file name.
            presenter.createWhiteboardFile(pickFolder, 0, 0, getString(R.string.Whiteboard));
        } else if (entryId == AddFileManager.MORE) {
            presenter.handleMoreBtnClick(getActivity(), pickFolder);
        }
    }

    /**
     * A photo is written to a file of the cache folder, handed to the camera through the app's
     * file provider.
     */
    private void startCamera(int entryId) {
        Intent intent = new Intent(entryId == 320 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        if (entryId == 320) {
            // Named after the current time in milliseconds, so each shot gets a new file in the
            // cache directory. The field is set before the camera starts, so the result handler
            // can find the file.
            photo = new File(getActivity().getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // provider with that authority is declared for the app.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider", photo));
            // Lets the camera app write through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // A video capture (330) gets no output extra, so the camera returns the video's URI in the
        // result intent, which is read below together with picked items.
        startActivityForResult(intent, entryId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped; the remembered folder and photo stay until the
        // next entry click.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A taken photo comes back through the file given in EXTRA_OUTPUT, not through the intent,
        // so data is not read here.
        if (requestCode == 320) {
            presenter.createImageFile(image(photo.getPath()), pickFolder);
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData, and a single item may come only through
        // getData, so both are read, ClipData first. No data gives an empty list.
        if (data != null && data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        // Request codes are the entry ids from onFileEntryClick, so each branch handles one kind
        // of entry.
        if (requestCode == AddFileManager.FILES) {
            presenter.uploadFiles(uris, pickFolder);
        } else if (requestCode == 300) {
            List<ImageProcessor.BitmapInfo> images = new ArrayList<>();
            for (Uri uri : uris) {
                // Each picked image is copied to a cache file. URIs that yield no path are
                // skipped, so the list can be shorter than the selection, or empty.
                String path = FileUriParser.uriToCacheFilepath(getActivity(), uri);
                if (path != null) {
                    images.add(image(path));
                }
            }
            presenter.createImageFiles(images, pickFolder);
        } else if (requestCode == 310 || requestCode == 330) {
            // Picked and recorded videos alike become one createVideoFile call each; URIs that
            // cannot be parsed are skipped.
            for (Uri uri : uris) {
                FileInfo file = FileUriParser.parseFileInfo(getActivity(), uri);
                if (file != null) {
                    presenter.createVideoFile(new ImageProcessor.VideoInfo(uri, file.getPath(), file.getName(),
                            MXFileUtil.getSize(file)), pickFolder);
                }
            }
        }
    }

    /** The image at path with its measured size; -1 for an image that cannot be read. */
    private static ImageProcessor.BitmapInfo image(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded, so no bitmap is allocated just to measure the image.
        BitmapFactory.decodeFile(path, bounds);
        ImageProcessor.BitmapInfo info = new ImageProcessor.BitmapInfo();
        info.path = path;
        info.outWidth = bounds.outWidth;
        info.outHeight = bounds.outHeight;
        return info;
    }

    @Override
    public void onDestroyView() {
        // Detaches the view from the presenter before the base class tears the view down.
        presenter.onViewDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released only when the fragment itself ends, not when only its view
        // does.
        presenter.cleanup();
    }

    private void status(String text) {
        // Null until onCreateView runs and after the view is gone, so status updates sent then are
        // ignored instead of failing.
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /** The screen's status line tells of loading, instead of a wheel over the screen. */
    @Override
    public void showProgress() {
        status(getString(R.string.Loading));
    }

    @Override
    public void hideProgress() {
        status("");
    }

    @Override
    public void initView() {
    }

    @Override
    public void onBinderLoaded() {
        // A loaded binder only refreshes the chat line.
        updateViews();
    }

    @Override
    public void updateViews() {
        if (feedView != null) {
            // The chat line always shows the latest feed of the binder given in the arguments.
            feedView.setText(BinderFeedUtil.getLastFeedContent(userBinder));
        }
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setBinderCover(String objectId) {
    }

    @Override
    public void showBinderSetting(boolean show) {
    }

    @Override
    public void updateMembersCount(int count) {
        // The count is formatted into the localized n_members string.
        membersView.setText(getString(R.string.n_members, count));
    }

    @Override
    public void updateCallButton(boolean enabled) {
        callButton.setEnabled(enabled);
    }

    @Override
    public void notifyOwnerCapUpdated(boolean showTodo) {
    }

    @Override
    public void fetchFeedBySequece(String objectId, long sequence) {
        // The object id and sequence are ignored: the chat line shows only the latest feed, so
        // this just refreshes it.
        updateViews();
    }

    @Override
    public void scrollToFeed(BinderFeed feed) {
        // Shows the whole content of that one feed in place of the last feed's summary.
        feedView.setText(BinderFeedUtil.getFullFeedContent(feed));
    }

    @Override
    public void showDetailFlow(BinderFlow flow) {
    }

    @Override
    public void openFlowDetail(BinderFlow flow) {
    }

    @Override
    public void showTodoDetail(AbsTodo todo) {
    }

    @Override
    public void showBinderPage(BinderPage page) {
    }

    @Override
    public void switchToChatTab() {
        tabs.check(R.id.conv_tab_chat);
    }

    @Override
    public void switchToTodo(BinderTodo todo) {
    }

    @Override
    public void setViewPagerScrollEnable(boolean enabled) {
    }

    @Override
    public void onBinderClosed() {
        // Closing and deleting the binder both finish the hosting activity.
        getActivity().finish();
    }

    @Override
    public void onBinderDeleted() {
        getActivity().finish();
    }

    @Override
    public void onBinderFileCreatedSuccess(BinderFile file) {
        status(file.getName());
    }

    @Override
    public void showLargerFileUploadAlert() {
        status(getString(R.string.Uploading_a_large_file));
    }

    @Override
    public void dismissLargerFileAlertDialog() {
        status("");
    }

    /** Replace (0), Keep Both (1) or Cancel (2), handed back with the tag. */
    @Override
    public void showReplaceFileView(String fileName, final String tag) {
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a DialogInterface.BUTTON_* constant, not an index, so it is mapped to
                // the codes; any other value also gives 2.
                int id = which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2;
                presenter.setReplaceFileAction(tag, id);
            }
        };
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.x_already_exists, fileName))
                .setPositiveButton(R.string.Replace, choice)
                .setNeutralButton(R.string.Keep_Both, choice)
                .setNegativeButton(R.string.Cancel, choice)
                .show();
    }

    @Override
    public void showUploadFileErrorDialog(int errorCode, String message) {
        status(message);
    }

    @Override
    public void onInviteSentSuccess() {
        status(getString(R.string.Invitation_sent));
    }

    @Override
    public void onInviteSentFailed(int errorCode, String message) {
        status(message);
    }

    @Override
    public void showPendingInviteTip() {
        status(getString(R.string.Invitation_waits_for_approval));
    }

    @Override
    public void showAudioCallProgress() {
        // Calls and meets show their progress the same way, as the loading text on the status
        // line.
        showProgress();
    }

    @Override
    public void showStartMeetProgress() {
        showProgress();
    }

    @Override
    public void showCallFailedAlert() {
        status(getString(R.string.Call_failed));
    }

    @Override
    public void navigateToAudioCall(BinderMember peer) {
        // The peer is not used; calls and meets open the same meet screen.
        openMeetScreen();
    }

    @Override
    public void navigateToMeet(String meetId) {
        openMeetScreen();
    }

    /** A new meet named after the user, the invitees (binder members) invited. */
    @Override
    public void navigateToMeet(ArrayList<EntityVO> invitees) {
        // Each invitee contributes its item id as a user id.
        List<String> userIds = new ArrayList<>();
        for (EntityVO invitee : invitees) {
            userIds.add(invitee.getItemId());
        }
        InviteesVO vo = new InviteesVO();
        vo.setUserIds(userIds);
        showStartMeetProgress();
        // The meet title is the _Meet string formatted with the current user's name.
        LiveMeetManager.getInst().startMeet(ApplicationDelegate.getString(R.string._Meet,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getName()), vo,
                new LiveMeetManager.OnMeetStartCallback() {
                    @Override
                    public void onMeetStartFailed(int errorCode, String message) {
                        // On failure the status line is cleared and then shows the error message.
                        hideProgress();
                        status(message);
                    }

                    @Override
                    public void onMeetStarted(String meetId) {
                        hideProgress();
                        openMeetScreen();
                    }
                });
    }

    /** The meet in progress, on top of this screen. */
    private void openMeetScreen() {
        // Pushed only when the host activity is an MXActivity; any other host opens nothing.
        if (getActivity() instanceof MXActivity) {
            ((MXActivity) getActivity()).push(new MeetSessionControllerImpl(null).createMeetFragment(), "meet");
        }
    }
}
