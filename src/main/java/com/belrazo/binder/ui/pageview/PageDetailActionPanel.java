/*
 * Sits over the page pager as a FrameLayout and turns taps on its buttons into calls on an
 * OnActionPanelListener, and reads what the page allows from an ActionPanelCallback.
 * onFinishInflate looks up every child view and wires clicks, so it must run before any other
 * method. onClick picks the action from the tapped view's id and, for the sign bar's buttons, from
 * the sign stage held by AnnotationDataMgr. A main-thread Handler is shared by two self-contained
 * runnables: the idle task that hides the bars and the once-a-second recording clock. Annotation,
 * laser, recording and bar visibility are tracked in flags that the show, hide and tap methods
 * read.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.pager.CorePager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pageview.widget.OnRecordStatusListener;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.R;
import com.google.android.cameraview.CameraView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

/**
 * The bars over the page viewer's pager. The top bar: close, the file's title (file info), the
 * bookmark and the page menu; while signing, the sign bar in its place (cancel, the title and
 * signer, the right button that finishes the step, or the menu of a signed file). The bottom bar:
 * pagination with the page thumbnails, the annotation tray, the clip controls and the page's
 * tools (annotate, laser pointer, crop, web note, comments, clip, sign). Each tap goes to the
 * OnActionPanelListener; the ActionPanelCallback says what the page allows. While the idle
 * handler is on, the bars hide after some seconds without a tap.
 */
public class PageDetailActionPanel extends FrameLayout implements View.OnClickListener {
    /**
     * In milliseconds, passed to postDelayed for the idle task, so the bars hide 5 seconds after
     * the last scheduleIdle call.
     */
    private static final long IDLE_TIMEOUT = 5000;
    /** Bits of the annotation tools configuration; 0 shows every tool. */
    public static final int TOOL_PEN = 1, TOOL_HIGHLIGHT = 2, TOOL_ARROW = 4, TOOL_TEXT = 8, TOOL_IMAGE = 16,
            TOOL_ERASER = 32;

    /** The tool each tool button (and the laser pointer button) starts. */
    public final SparseArray<ShapeDrawStyle> mAnnotationBtnIdShapeDrawStyleMap = new SparseArray<>();

    /**
     * While null, onClick only restarts the idle timer and handles nothing, and the stroke seek
     * bar reports nothing.
     */
    private OnActionPanelListener listener;
    private ActionPanelCallback callback;
    private OnRecordStatusListener recordStatusListener;
    /**
     * Bound to the main looper so both runnables touch views on the UI thread; each
     * removeCallbacks names one runnable, so cancelling the idle task never stops the recording
     * clock and the reverse.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            hideActionPanel();
        }
    };
    /**
     * Both this and resumed must be true, and the sign bar hidden, before scheduleIdle posts the
     * idle task.
     */
    private boolean idleHandlerEnabled;
    private boolean resumed;

    private View topBar, bottomBar, pageActionBar, paginationBar, annotationTray, clipPanel,
            cameraContainer;
    private SignActionBarView signActionBar;
    private TextView pageTitle, paginationText, commentsCount, recTime, recAlert;
    private View bookmarkButton, annotationButton, laserButton, cropButton, webEditButton,
            commentsButton, recordButton, signButton, prevPageButton, nextPageButton, undoButton, redoButton,
            recStartButton, recPauseButton, recStopButton, clipFileButton, prevSignButton;
    private HListView thumbList;
    private CameraView cameraView;
    private SeekBar strokeSize;

    /**
     * Zero until the setDefault setters run; defaultColor and defaultSize hand them to the
     * listener when a tool button is tapped.
     */
    private int penSize, penColor, highlightSize, highlightColor, arrowSize, arrowColor;
    private boolean videoClipEnabled = true;
    private boolean annotationStarted;
    /**
     * Starts as the pen, so the first switchToAnnotationTray activates the pen; activateTool
     * overwrites it.
     */
    private int lastActiveToolId = R.id.btn_tool_pen;
    /**
     * Recording states: idle (both false), running (started, not paused), paused (both true);
     * updateRecButtons derives the buttons and the clock from them.
     */
    private boolean recStarted, recPaused;
    /**
     * Seconds shown in tv_rec_time; reset by onRecStarted, kept while paused, advanced by recTick.
     */
    private int recSeconds;
    private boolean floatingCameraEnabled = true;
    /**
     * Starts at the FRONT capture source's value and is changed by startFullscreenCamera and the
     * switch button; source() turns it back into a capture source.
     */
    private int cameraFacing = CameraCapture.VideoCaptureSource.FRONT.getValue();
    /**
     * Follows the calls to showActionPanel and hideActionPanel, not the views' real visibility.
     */
    private boolean actionPanelShown = true;

    public PageDetailActionPanel(Context context) {
        this(context, null);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Each findViewById result is used without a null check, so the layout must hold every id
        // looked up here.
        super.onFinishInflate();
        topBar = findViewById(R.id.panel_top_bar);
        bottomBar = findViewById(R.id.panel_bottom_bar);
        pageActionBar = findViewById(R.id.page_action_bar);
        signActionBar = findViewById(R.id.sign_action_bar);
        paginationBar = findViewById(R.id.pagination_bar);
        annotationTray = findViewById(R.id.annotation_tray);
        clipPanel = findViewById(R.id.clip_panel);
        cameraContainer = findViewById(R.id.camera_container);
        pageTitle = findViewById(R.id.tv_page_title);
        paginationText = findViewById(R.id.tv_pagination);
        commentsCount = findViewById(R.id.tv_comments_count);
        recTime = findViewById(R.id.tv_rec_time);
        recAlert = findViewById(R.id.tv_rec_alert);
        prevSignButton = findViewById(R.id.btn_prev_sign);
        bookmarkButton = findViewById(R.id.btn_page_bookmark);
        annotationButton = findViewById(R.id.btn_page_annotation);
        laserButton = findViewById(R.id.btn_page_laser);
        cropButton = findViewById(R.id.btn_page_crop);
        webEditButton = findViewById(R.id.btn_web_edit);
        commentsButton = findViewById(R.id.btn_page_comments);
        recordButton = findViewById(R.id.btn_page_record);
        signButton = findViewById(R.id.btn_page_sign);
        prevPageButton = findViewById(R.id.btn_prev_page);
        nextPageButton = findViewById(R.id.btn_next_page);
        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        recStartButton = findViewById(R.id.btn_rec_start);
        recPauseButton = findViewById(R.id.btn_rec_pause);
        recStopButton = findViewById(R.id.btn_rec_stop);
        clipFileButton = findViewById(R.id.btn_clip_file);
        thumbList = findViewById(R.id.page_thumb_list);
        cameraView = findViewById(R.id.panel_camera_view);
        strokeSize = findViewById(R.id.stroke_size);

        // Pen and highlight both map to Line; SparseArray keeps keys in ascending order, so
        // setShapeDrawTool(Line) marks whichever of the two has the lower resource id.
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_tool_pen, ShapeDrawStyle.Line);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_tool_highlight, ShapeDrawStyle.Line);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_tool_arrow, ShapeDrawStyle.Arrow);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_tool_text, ShapeDrawStyle.Text);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_tool_image, ShapeDrawStyle.Image);
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_tool_eraser, ShapeDrawStyle.Eraser);
        // The laser pointer is in the map for its style only: activateTool skips it and onClick
        // sends its taps to its own branch.
        mAnnotationBtnIdShapeDrawStyleMap.put(R.id.btn_page_laser, ShapeDrawStyle.LaserPointer);

        // Every id here must exist or setOnClickListener throws; the sign bar's own ids
        // (btn_left_text, btn_right_text, btn_right_image) are not listed, the panel is instead
        // set as the sign bar's click listener.
        int[] clickable = {R.id.btn_page_close, R.id.tv_page_title, R.id.btn_page_bookmark, R.id.btn_page_more,
                R.id.btn_prev_sign,
                R.id.btn_prev_page, R.id.btn_next_page, R.id.tv_pagination, R.id.btn_page_thumbs,
                R.id.btn_tool_pen, R.id.btn_tool_highlight, R.id.btn_tool_arrow, R.id.btn_tool_text,
                R.id.btn_tool_image, R.id.btn_tool_eraser, R.id.btn_more_tools, R.id.btn_undo, R.id.btn_redo,
                R.id.btn_annotation_done, R.id.btn_rec_start, R.id.btn_rec_pause, R.id.btn_rec_stop,
                R.id.btn_camera, R.id.btn_camera_full, R.id.btn_switch_camera, R.id.btn_camera_minimize,
                R.id.btn_clip_file, R.id.btn_page_annotation, R.id.btn_page_laser, R.id.btn_page_crop,
                R.id.btn_web_edit, R.id.btn_page_comments, R.id.btn_page_record, R.id.btn_page_sign};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        // The left button of the sign bar is labelled Cancel; onClick decides per sign stage what
        // it does.
        signActionBar.showLeftButtonAsNormal(R.string.Cancel);
        signActionBar.setOnClickListener(this);
        strokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are forwarded, with the bar's width in pixels beside the
                // progress; setProgress from code does not reach the listener.
                if (fromUser && listener != null) {
                    listener.onStrokeSizeChanged(seekBar.getWidth(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent on release whatever the progress, so the listener learns the size window
                // closed even when nothing changed.
                if (listener != null) {
                    listener.onStrokeSizeWindowClosed();
                }
            }
        });
    }

    /** The thumbnails follow the pager beside this panel. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pager is found through the root view, so it need not be a child of this panel; the
        // adapter is set only once, so reattaching does not register a second observer on the
        // pager's adapter.
        View pager = getRootView().findViewById(R.id.pager);
        if (pager instanceof CorePager && ((CorePager) pager).getAdapter() instanceof CorePagerAdapter
                && thumbList.getAdapter() == null) {
            thumbList.setAdapter(new PageThumbAdapter((CorePagerAdapter) ((CorePager) pager).getAdapter()));
        }
    }

    /** One thumbnail per entry of the pager: the page's image, or the file's name. */
    private static class PageThumbAdapter extends BaseAdapter {
        private final CorePagerAdapter pages;

        PageThumbAdapter(CorePagerAdapter pages) {
            this.pages = pages;
            // Pager changes are passed on so the thumbnail list redraws with the pager's new count
            // and entries.
            pages.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return pages.getCount();
        }

        @Override
        public EntityBase getItem(int position) {
            return pages.getPage(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id says nothing once the pager's entries change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and each call builds a new view, so a download finishing late
            // sets its bitmap on its own view only.
            EntityBase entry = getItem(position);
            if (entry instanceof BinderPage) {
                final ImageView image = new ImageView(parent.getContext());
                // Square cells: the width is the list's height, or 120 pixels while the list has
                // not been laid out yet and its height is 0.
                image.setLayoutParams(new ViewGroup.LayoutParams(parent.getHeight() > 0 ? parent.getHeight() : 120,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The placeholder stays until the thumbnail is downloaded; onComplete then decodes
                // the local file into the view, and onError leaves the placeholder.
                image.setImageDrawable(BinderPageUtil.createWhiteboardHolder((BinderPage) entry));
                ((BinderPage) entry).downloadThumbnailPath(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
                    }

                    @Override
                    public void onComplete(String requestId, String localPath) {
                        image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(localPath));
                    }

                    @Override
                    public void onError(String requestId, int errorCode, String message) {
                    }
                });
                return image;
            }
            // Entries that are not pages get a plain text row: the file's name for a BinderFile,
            // empty text for anything else.
            TextView text = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            text.setText(entry instanceof BinderFile ? ((BinderFile) entry).getName() : "");
            return text;
        }
    }

    public void setOnActionPanelEventListener(OnActionPanelListener listener) {
        this.listener = listener;
        // Taps on thumbnails reach the listener only when it also implements HListView's item
        // click interface; otherwise any earlier item listener is cleared.
        thumbList.setOnItemClickListener(listener instanceof AdapterView.OnItemClickListener
                ? (AdapterView.OnItemClickListener) listener : null);
    }

    public void setCallback(ActionPanelCallback callback) {
        this.callback = callback;
    }

    public void setOnRecordStatusListener(OnRecordStatusListener listener) {
        recordStatusListener = listener;
    }

    public void setDefaultPenSize(int size) {
        penSize = size;
    }

    public void setDefaultPenColor(int color) {
        penColor = color;
    }

    public void setDefaultHighlightSize(int size) {
        highlightSize = size;
    }

    public void setDefaultHighlightColor(int color) {
        highlightColor = color;
    }

    public void setDefaultArrowSize(int size) {
        arrowSize = size;
    }

    public void setDefaultArrowColor(int color) {
        arrowColor = color;
    }

    public void setVideoClipEnabled(boolean enabled) {
        videoClipEnabled = enabled;
        // Disabling the clip feature removes the record button from the bar rather than greying
        // it.
        recordButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** Shows the tools whose bits are set (0: all). */
    public void updateAnnotationTools(int config) {
        // Pairs of button id and bit. Example: config 5 (TOOL_PEN | TOOL_ARROW) shows pen and
        // arrow and hides the other four; config 0 shows all six.
        int[][] tools = {{R.id.btn_tool_pen, TOOL_PEN}, {R.id.btn_tool_highlight, TOOL_HIGHLIGHT},
                {R.id.btn_tool_arrow, TOOL_ARROW}, {R.id.btn_tool_text, TOOL_TEXT}, {R.id.btn_tool_image, TOOL_IMAGE},
                {R.id.btn_tool_eraser, TOOL_ERASER}};
        for (int[] tool : tools) {
            findViewById(tool[0]).setVisibility(config == 0 || (config & tool[1]) != 0 ? VISIBLE : GONE);
        }
    }

    public void showPageAnnotationButtonEnabled(boolean annotation, boolean laser) {
        annotationButton.setEnabled(annotation);
        laserButton.setEnabled(laser);
    }

    public void showPageCommentsButtonEnabled(boolean enabled) {
        commentsButton.setEnabled(enabled);
    }

    public void showPageRecButtonEnabled(boolean enabled) {
        recordButton.setEnabled(enabled);
    }

    public void showBookmarkButton(boolean show) {
        bookmarkButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void showSignBtnEnabled(boolean enabled) {
        signButton.setEnabled(enabled);
    }

    public void showCropButton(boolean show) {
        cropButton.setVisibility(show ? VISIBLE : GONE);
    }

    public boolean isRecStarted() {
        return recStarted;
    }

    /**
     * Resets the clock to 00:00; updateRecButtons then starts the one-second tick.
     */
    public void onRecStarted() {
        recStarted = true;
        recPaused = false;
        recSeconds = 0;
        recTime.setText("00:00");
        updateRecButtons();
    }

    public void onRecPaused() {
        recPaused = true;
        updateRecButtons();
    }

    public void onRecResumed() {
        recPaused = false;
        updateRecButtons();
    }

    /**
     * Ending a recording also hides the alert and closes the clip controls, which brings back the
     * page's tool bar.
     */
    public void onRecStopped() {
        recStarted = false;
        recPaused = false;
        recAlert.setVisibility(GONE);
        updateRecButtons();
        showClipPanel(false);
    }

    private final Runnable recTick = new Runnable() {
        @Override
        public void run() {
            // The time is mm:ss from the running count, e.g. 75 seconds gives 01:15; minutes are
            // not capped, 3600 gives 60:00.
            recSeconds++;
            recTime.setText(String.format("%02d:%02d", recSeconds / 60, recSeconds % 60));
            // The tick reposts itself, so it runs every second until updateRecButtons removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private void updateRecButtons() {
        // Removing first keeps a single tick chain even when this runs several times in a row;
        // while paused no tick is posted and recSeconds keeps its value.
        handler.removeCallbacks(recTick);
        if (recStarted && !recPaused) {
            handler.postDelayed(recTick, 1000);
        }
        // Start is enabled when idle or paused, where it acts as resume; pause only while running;
        // stop whenever a recording exists.
        recStartButton.setEnabled(!recStarted || recPaused);
        recPauseButton.setEnabled(recStarted && !recPaused);
        recStopButton.setEnabled(recStarted);
    }

    public void showRecordAlert(String message) {
        recAlert.setText(message);
        recAlert.setVisibility(VISIBLE);
    }

    public void stopAnnotation() {
        // Guarded so the listener hears onAnnotationStopped once per annotation session.
        if (!annotationStarted) {
            return;
        }
        annotationStarted = false;
        // Also clears the laser button, because a laser session sets annotationStarted too.
        laserButton.setActivated(false);
        annotationTray.setVisibility(GONE);
        if (listener != null) {
            listener.onAnnotationStopped();
        }
    }

    public boolean isAnnotationStarted() {
        return annotationStarted;
    }

    public boolean isAnnotationBarShown() {
        return annotationTray.getVisibility() == VISIBLE;
    }

    /** Marks the tool used last as the active one and tells the listener. */
    public void selectLastActiveTool() {
        activateTool(lastActiveToolId);
        if (listener != null) {
            listener.onAnnotationToolSelected(lastActiveToolId);
        }
    }

    /** Opens the annotation tray and starts annotating with the tool used last. */
    public void switchToAnnotationTray() {
        // The tray is shown on every call, but the session and the listener's onAnnotationStarted
        // only begin when none is running.
        annotationTray.setVisibility(VISIBLE);
        if (!annotationStarted) {
            annotationStarted = true;
            activateTool(lastActiveToolId);
            if (listener != null) {
                listener.onAnnotationStarted(lastActiveToolId);
            }
        }
    }

    private void activateTool(int id) {
        lastActiveToolId = id;
        for (int i = 0; i < mAnnotationBtnIdShapeDrawStyleMap.size(); i++) {
            int buttonId = mAnnotationBtnIdShapeDrawStyleMap.keyAt(i);
            // The laser button is left alone: its activated state is toggled on its own in onClick
            // and means the pointer is on, not the chosen tool.
            if (buttonId != R.id.btn_page_laser) {
                findViewById(buttonId).setActivated(buttonId == id);
            }
        }
    }

    public boolean isLastActiveImage() {
        return lastActiveToolId == R.id.btn_tool_image;
    }

    public boolean isClipActionPanelShown() {
        return clipPanel.getVisibility() == VISIBLE;
    }

    /** Opens the clip controls; a clip binder (fileSelector) also gets the file selector. */
    public void showClipActionPanel(boolean fileSelector) {
        clipFileButton.setVisibility(fileSelector ? VISIBLE : GONE);
        // Refreshes the start, pause and stop buttons and the clock from the current recording
        // state before the controls appear.
        updateRecButtons();
        showClipPanel(true);
    }

    private void showClipPanel(boolean show) {
        clipPanel.setVisibility(show ? VISIBLE : GONE);
        // The clip controls and the page's tool bar swap places; page_tool_bar is looked up on
        // each call.
        pageToolBar().setVisibility(show ? GONE : VISIBLE);
    }

    private View pageToolBar() {
        return findViewById(R.id.page_tool_bar);
    }

    /** A file was opened to record over: the selector is no longer needed. */
    public void onClipFileOpened() {
        clipFileButton.setVisibility(GONE);
    }

    /** Shows the bars again after the comment input (show), or hides them while it is open. */
    public void toggleActionPanelState(boolean show) {
        if (show) {
            showActionPanel();
        } else {
            hideActionPanel();
        }
    }

    public void hideActionPanel() {
        actionPanelShown = false;
        // A pending idle hide is cancelled; only the page bar and the bottom bar go, the rest of
        // the top bar, such as the sign bar, stays.
        handler.removeCallbacks(idleTask);
        pageActionBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
    }

    public void showActionPanel() {
        actionPanelShown = true;
        // While the sign bar is shown the page bar stays hidden, since the sign bar takes its
        // place.
        if (!hasSignPanel()) {
            pageActionBar.setVisibility(VISIBLE);
        }
        bottomBar.setVisibility(VISIBLE);
        scheduleIdle();
    }

    public boolean isActionPanelShown() {
        return actionPanelShown;
    }

    /** A tap on the page shows the bars, or hides them when shown. */
    public void onSingleTap() {
        // Bars hide on a tap only when shown and neither the clip controls nor an annotation or
        // laser session are active; otherwise the tap shows them and restarts the idle timer.
        if (actionPanelShown && !isClipActionPanelShown() && !annotationStarted) {
            hideActionPanel();
        } else {
            showActionPanel();
        }
    }

    public void enableIdleHandler(boolean enable) {
        idleHandlerEnabled = enable;
        if (enable) {
            scheduleIdle();
        } else {
            handler.removeCallbacks(idleTask);
        }
    }

    private void scheduleIdle() {
        handler.removeCallbacks(idleTask);
        // The hide is only scheduled while enabled, resumed and not signing; in every case the
        // earlier pending hide is dropped first, so the 5 seconds count from the latest call.
        if (idleHandlerEnabled && resumed && !hasSignPanel()) {
            handler.postDelayed(idleTask, IDLE_TIMEOUT);
        }
    }

    public void onResume() {
        resumed = true;
        scheduleIdle();
    }

    public void onPause() {
        resumed = false;
        // Paused screens never auto-hide; onResume schedules again.
        handler.removeCallbacks(idleTask);
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        floatingCameraEnabled = enabled;
        // The button stays enabled when there is no callback or no floating camera is open; it is
        // disabled only when floating cameras are turned off while one is open.
        findViewById(R.id.btn_camera).setEnabled(enabled || callback == null || !callback.isFloatingCameraOpened());
    }

    public void onFloatingCameraStarted() {
        findViewById(R.id.btn_camera).setActivated(true);
    }

    public void onFloatingCameraStopped() {
        findViewById(R.id.btn_camera).setActivated(false);
    }

    public void startFullscreenCamera(int cameraId) {
        cameraFacing = cameraId;
        // The given id is kept as the facing, so later switch and start taps begin from it.
        cameraView.setFacing(cameraId);
        cameraView.start();
        cameraContainer.setVisibility(VISIBLE);
    }

    /** record2mxcore: the camera stops for good, not only to move into the floating window. */
    public void stopCamera(boolean record2mxcore) {
        // Stops the full-screen preview and hides its container; the floating window is not
        // touched here.
        cameraView.stop();
        cameraContainer.setVisibility(GONE);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public HListView getPageThumbListView() {
        return thumbList;
    }

    public boolean hasSignPanel() {
        return signActionBar.getVisibility() == VISIBLE;
    }

    /** The sign bar takes the place of the page's bar. */
    public void showSignPanel(boolean show) {
        signActionBar.setVisibility(show ? VISIBLE : GONE);
        pageActionBar.setVisibility(show ? GONE : VISIBLE);
        int stage = AnnotationDataMgr.getInstance().getSignStage();
        // The previous-sign button appears only while the sign bar is shown at stage 2 or 4.
        prevSignButton.setVisibility(show && (stage == 2 || stage == 4) ? VISIBLE : GONE);
        if (show) {
            // The idle task is cancelled, and scheduleIdle refuses while the sign bar is visible,
            // so the bars stay up during signing.
            handler.removeCallbacks(idleTask);
        }
    }

    public void showPaginationView(boolean show) {
        // The bar needs both show and the callback's consent, or no callback; hiding it also
        // closes the thumbnail list, while showing leaves the list as it was.
        paginationBar.setVisibility(show && (callback == null || callback.isPaginationEnabled()) ? VISIBLE : GONE);
        if (!show) {
            thumbList.setVisibility(GONE);
        }
    }

    /** hasMultiplePages: the title opens the page group; margin lifts the bar (px). */
    public void updatePaginationBar(String title, boolean hasMultiplePages, int margin) {
        paginationText.setText(title);
        paginationText.setEnabled(hasMultiplePages);
        ((LinearLayout.LayoutParams) paginationBar.getLayoutParams()).bottomMargin = margin;
        paginationBar.requestLayout();
        // The web note button is refreshed with each pagination update, shown only when the
        // callback reports a web note.
        webEditButton.setVisibility(callback != null && callback.isWebNote() ? VISIBLE : GONE);
    }

    /** current is counted from 0. */
    public void updatePaginationButtons(int current, int total) {
        // Example: current 0 of 3 disables previous only, current 2 of 3 disables next only; total
        // 1 or 0 disables both.
        prevPageButton.setEnabled(current > 0);
        nextPageButton.setEnabled(current < total - 1);
    }

    /** The title of the sign bar (a file being signed, or what is being done). */
    public void setTitle(String title) {
        signActionBar.setTitle(title);
    }

    /** Who signs (or what is being done), in place of the sign bar's title. */
    public void setSignTitle(String title) {
        signActionBar.setSignTitle(title);
    }

    public void setPageTitle(String title) {
        pageTitle.setText(title);
    }

    public void showActionBarRightButton(boolean show) {
        showActionBarRightButton(show, true);
    }

    /** The right button says what it does at the sign stage: Done, Sign Document or Submit. */
    public void showActionBarRightButton(boolean visible, boolean enabled) {
        int stage = AnnotationDataMgr.getInstance().getSignStage();
        // The label follows the stage: 1 gives Done, 3 gives Sign Document, any other stage gives
        // Submit. It is set even when the button is then hidden.
        signActionBar.showRightButtonAsNormal(stage == 1 ? R.string.Done : stage == 3 ? R.string.Sign_Document : R.string.Submit);
        signActionBar.enableRightButton(enabled);
        // The button is relabelled and enabled first, then hidden when not visible.
        if (!visible) {
            signActionBar.hideRightButton();
        }
    }

    /** The menu of a signed (or declined) file in place of the right button. */
    public void showActionBarRightImageButton(boolean show) {
        signActionBar.showRightButtonAsImage(android.R.drawable.ic_menu_more);
        if (!show) {
            signActionBar.hideRightButton();
        }
    }

    public void setBookmarkActivated(boolean activated) {
        bookmarkButton.setActivated(activated);
    }

    public void setCommentsCount(int count) {
        // Zero or a negative count leaves the badge empty.
        commentsCount.setText(count > 0 ? String.valueOf(count) : "");
    }

    public void setUndoEnabled(boolean enabled) {
        undoButton.setEnabled(enabled);
    }

    public void setRedoEnabled(boolean enabled) {
        redoButton.setEnabled(enabled);
    }

    /** Marks the button of the tool in use. */
    public void setShapeDrawTool(ShapeDrawStyle style) {
        for (int i = 0; i < mAnnotationBtnIdShapeDrawStyleMap.size(); i++) {
            // Enum values compare by identity; the first match in ascending id order wins, and a
            // style with no button changes nothing.
            if (mAnnotationBtnIdShapeDrawStyleMap.valueAt(i) == style) {
                activateTool(mAnnotationBtnIdShapeDrawStyleMap.keyAt(i));
                return;
            }
        }
    }

    private int defaultColor(int toolId) {
        // Text, image, eraser and any other id fall back to the pen's color (and, below, the pen's
        // size).
        return toolId == R.id.btn_tool_highlight ? highlightColor : toolId == R.id.btn_tool_arrow ? arrowColor : penColor;
    }

    private int defaultSize(int toolId) {
        return toolId == R.id.btn_tool_highlight ? highlightSize : toolId == R.id.btn_tool_arrow ? arrowSize : penSize;
    }

    @Override
    public void onClick(View v) {
        // Every tap restarts the idle timer, even when no listener is set.
        scheduleIdle();
        if (listener == null) {
            return;
        }
        int id = v.getId();
        // The stage is read on each tap, so the sign bar's buttons follow the stage at that
        // moment.
        int stage = AnnotationDataMgr.getInstance().getSignStage();
        if (id == R.id.btn_page_close) {
            listener.onPageCloseClick(v);
        } else if (id == R.id.tv_page_title) {
            listener.onTitleBarClick(v);
        } else if (id == R.id.btn_page_bookmark) {
            // The bookmark toggles locally first and the listener gets the new state.
            v.setActivated(!v.isActivated());
            listener.onBookmark(v.isActivated());
        } else if (id == R.id.btn_page_more || id == R.id.btn_right_image) {
            listener.onPageMoreClick(v);
        } else if (id == R.id.btn_left_text) {
            // Left button by stage: 1 cancels field assignment, 2 and 4 cancel signing, 3 closes
            // before signing, any other stage closes the page.
            if (stage == 1) {
                listener.onAssignFieldCancel();
            } else if (stage == 2 || stage == 4) {
                listener.onSignCancel();
            } else if (stage == 3) {
                listener.onBeforeSignClose();
            } else {
                listener.onPageCloseClick(v);
            }
        } else if (id == R.id.btn_right_text) {
            // Right button by stage: 1 finishes field assignment, 3 confirms before signing, any
            // other stage confirms the signature.
            if (stage == 1) {
                listener.onAssignFieldDone();
            } else if (stage == 3) {
                listener.onBeforeSignConfirm();
            } else {
                listener.onSignConfirm();
            }
        } else if (id == R.id.btn_prev_sign) {
            listener.onPrevSign();
        } else if (id == R.id.btn_prev_page) {
            listener.onPrevPage();
        } else if (id == R.id.btn_next_page) {
            listener.onNextPage();
        } else if (id == R.id.tv_pagination) {
            listener.onPageGroupOpen();
        } else if (id == R.id.btn_page_thumbs) {
            // The thumbnail list opens and closes here without telling the listener.
            thumbList.setVisibility(thumbList.getVisibility() == VISIBLE ? GONE : VISIBLE);
        } else if (mAnnotationBtnIdShapeDrawStyleMap.get(id) != null && id != R.id.btn_page_laser) {
            activateTool(id);
            listener.onAnnotationToolSelected(id);
            listener.onColorPicked(defaultColor(id));
            listener.onStrokeSizeChanged(strokeSize.getWidth(), defaultSize(id));
        } else if (id == R.id.btn_more_tools) {
            listener.onMoreToolsClick(v);
        } else if (id == R.id.btn_undo) {
            listener.undo(v);
        } else if (id == R.id.btn_redo) {
            listener.redo(v);
        } else if (id == R.id.btn_annotation_done) {
            stopAnnotation();
        } else if (id == R.id.btn_page_annotation) {
            // With the laser on, it is switched off and annotationStarted reset first, so the test
            // below opens the tray and starts annotating instead of stopping.
            listener.onPageAnnotationClick();
            if (laserButton.isActivated()) {
                laserButton.setActivated(false);
                annotationStarted = false;
                listener.onLaserPointerClick(laserButton, false);
            }
            if (annotationStarted) {
                stopAnnotation();
            } else {
                switchToAnnotationTray();
            }
        } else if (id == R.id.btn_page_laser) {
            v.setActivated(!v.isActivated());
            // The laser sets annotationStarted without opening the tray, so taps on the page keep
            // the bars shown while the pointer is on.
            annotationStarted = v.isActivated();
            listener.onLaserPointerClick(v, v.isActivated());
        } else if (id == R.id.btn_page_crop) {
            listener.onPageSnapClick(v);
        } else if (id == R.id.btn_web_edit) {
            listener.onWebPageEditStarted();
        } else if (id == R.id.btn_page_comments) {
            listener.onPageCommentsClick(v);
        } else if (id == R.id.btn_page_record) {
            listener.onClipClick();
        } else if (id == R.id.btn_page_sign) {
            listener.onSignButtonPressed();
        } else if (id == R.id.btn_rec_start) {
            // Not started: a new recording is requested. Paused: it resumes only if onPreResumeRec
            // returns true. Running: nothing happens.
            if (!recStarted) {
                listener.onPageRecordClick(v);
            } else if (recPaused && recordStatusListener != null && recordStatusListener.onPreResumeRec()) {
                recordStatusListener.onResumeRec();
            }
        } else if (id == R.id.btn_rec_pause) {
            if (recordStatusListener != null) {
                recordStatusListener.onPauseRec();
            }
        } else if (id == R.id.btn_rec_stop) {
            if (recordStatusListener != null) {
                recordStatusListener.onStopRec(v);
            }
        } else if (id == R.id.btn_camera) {
            // Stops whichever camera is open, the full-screen view or the floating one; otherwise
            // starts one with the stored facing.
            if (cameraView.isCameraOpened() || (callback != null && callback.isFloatingCameraOpened())) {
                listener.onStopCamera();
            } else {
                listener.onStartCamera(source(cameraFacing));
            }
        } else if (id == R.id.btn_camera_full) {
            listener.onStartFullScreenCamera(source(cameraFacing));
        } else if (id == R.id.btn_switch_camera) {
            // The floating camera's facing is used unless the callback reports -1, then the stored
            // one; the result is flipped between front and back.
            int facing = callback != null && callback.getFloatingCameraFacing() != -1
                    ? callback.getFloatingCameraFacing() : cameraFacing;
            cameraFacing = facing == CameraView.FACING_FRONT ? CameraView.FACING_BACK : CameraView.FACING_FRONT;
            cameraView.setFacing(cameraFacing);
            listener.onSwitchCamera(source(cameraFacing));
        } else if (id == R.id.btn_camera_minimize) {
            // Minimizing to the floating window is ignored while floating cameras are turned off.
            if (floatingCameraEnabled) {
                listener.onCameraMinimized(v, cameraFacing);
            }
        } else if (id == R.id.btn_clip_file) {
            listener.onClipFileSelectorClick();
        }
    }

    private static CameraCapture.VideoCaptureSource source(int facing) {
        // Only the BACK source's value maps to BACK; any other facing value gives FRONT.
        return facing == CameraCapture.VideoCaptureSource.BACK.getValue()
                ? CameraCapture.VideoCaptureSource.BACK : CameraCapture.VideoCaptureSource.FRONT;
    }
}
