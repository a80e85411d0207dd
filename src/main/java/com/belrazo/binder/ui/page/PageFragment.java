package com.belrazo.binder.ui.page;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.AbsPagerFragment;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.sdk.R;

/**
 * One entry of the page viewer: a page (its image with the position comments, a note or web
 * link, a media page with its play button) or a file not opened into pages yet. It keeps the
 * annotation state the viewer sets (tool, colour, stroke, the selected element) and the signing
 * mode, and tells the viewer of taps, new position comments and the page's own requests.
 */
public class PageFragment extends Fragment {
    private static final String ARG_OBJECT_ID = "page_object_id";
    private static final String ARG_ITEM_ID = "page_item_id";
    private static final String ARG_KIND = "page_kind";
    private static final int KIND_PAGE = 0;
    private static final int KIND_FILE = 1;
    private static final int KIND_SIGN_FILE = 2;

    /** Modes: 0 view, 1 assigning fields, 2 signing, 3 signing now, 4 preview before signing. */
    private int mode;
    private EntityBase page;
    private View pageContainer;
    private boolean editing;
    private ShapeDrawStyle annotationTool = ShapeDrawStyle.Select;
    private int color;
    private int strokeWidth;
    private String selectedElementId;
    private boolean positionCommentEnabled;
    private boolean showingOriginal;

    public static PageFragment newInstance(EntityBase page) {
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_ID, page.getObjectId());
        args.putString(ARG_ITEM_ID, page.getId());
        args.putInt(ARG_KIND, page instanceof SignatureFile ? KIND_SIGN_FILE
                : page instanceof BinderFile ? KIND_FILE : KIND_PAGE);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        int kind = args.getInt(ARG_KIND);
        page = kind == KIND_SIGN_FILE ? new SignatureFile() : kind == KIND_FILE ? new BinderFile() : new BinderPage();
        page.setObjectId(args.getString(ARG_OBJECT_ID));
        page.setId(args.getString(ARG_ITEM_ID));
    }

    private AbsPagerFragment host() {
        return getParentFragment() instanceof AbsPagerFragment ? (AbsPagerFragment) getParentFragment() : null;
    }

    /** Image pages: whiteboards, documents without pagination, photos and locations. */
    static boolean isImagePage(BinderPage page) {
        int type = page.getType();
        return type == 0 || type == 1 || type == 10 || type == 90;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        if (page instanceof BinderPage && isImagePage((BinderPage) page)) {
            pageContainer = createImageContainer();
        } else if (page instanceof BinderPage) {
            pageContainer = createPageContainer(inflater, (BinderPage) page);
        } else {
            pageContainer = createFileContainer(inflater, (BinderFile) page);
        }
        root.addView(pageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (host() != null) {
                    host().onSingleTapConfirmed(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (host() != null) {
                    host().onLongTapConfirmed(e);
                }
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return root;
    }

    private View createImageContainer() {
        final ImagePageContainer container = new ImagePageContainer(requireContext());
        container.setPositionCommentEnable(positionCommentEnabled);
        container.getPositionCommentLayer().setOnPositionCommentListener(new PositionCommentLayer.OnPositionCommentListener() {
            @Override
            public void onAddPositionComment(float x, float y) {
                if (host() != null) {
                    host().addPositionComment(x, y);
                }
            }

            @Override
            public void onPositionCommentClick(BinderPositionComment comment) {
                if (host() != null) {
                    host().showPositionComment(comment);
                }
            }
        });
        container.setPositionComments(((BinderPage) page).getPositionComments());
        loadImage(container, false);
        return container;
    }

    private void loadImage(final ImagePageContainer container, boolean original) {
        EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onComplete(String requestId, String localPath) {
                if (isAdded()) {
                    container.setImagePath(localPath);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String message) {
            }
        };
        if (original) {
            ((BinderPage) page).downloadOriginalPath(listener);
        } else {
            ((BinderPage) page).downloadThumbnailPath(listener);
        }
    }

    /** Notes and web links in a web view; media pages with a button that plays them. */
    private View createPageContainer(LayoutInflater inflater, final BinderPage binderPage) {
        int type = binderPage.getType();
        if (type == 20 || type == 60) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            if (type == 20) {
                Button edit = new Button(inflater.getContext());
                edit.setId(R.id.btn_page_edit_note);
                edit.setText(R.string.Edit);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (host() != null) {
                            host().onWebPageEditStarted(binderPage);
                        }
                    }
                });
                layout.addView(edit);
            }
            WebView webView = new WebView(inflater.getContext());
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (host() != null) {
                        host().onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimetype),
                                mimetype, contentLength, contentDisposition, userAgent);
                    }
                }
            });
            String url = binderPage.getUrl();
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            }
            layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return layout;
        }
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        view.setText(BinderPageUtil.getPageName(binderPage));
        if (type == 30 || type == 40 || type == 70) {
            view.setId(R.id.btn_page_play);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbsPagerFragment host = host();
                    if (host == null) {
                        return;
                    }
                    if (binderPage.getType() == 40) {
                        host.onPlayAudio(binderPage.getUrl());
                    } else {
                        host.onPlayVideo(binderPage.getUrl(), BinderPageUtil.getPageName(binderPage));
                    }
                }
            });
        }
        return view;
    }

    /** A file not opened into pages: its name, and for a locked PDF the way to its password. */
    private View createFileContainer(LayoutInflater inflater, final BinderFile file) {
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        view.setText(file.getName());
        if (file.isPasswordProtected()) {
            view.setId(R.id.btn_page_enter_password);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host() != null) {
                        host().onEnterPassword(file);
                    }
                }
            });
        }
        return view;
    }

    public EntityBase getPage() {
        return page;
    }

    public View getPageContainer() {
        return pageContainer;
    }

    public void startEdit() {
        editing = true;
    }

    /** Ends annotating; save tells whether the changes are kept (they are sent as they are made). */
    public void doneEdit(boolean save) {
        editing = false;
        selectedElementId = null;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setAnnotationTool(ShapeDrawStyle tool) {
        annotationTool = tool;
    }

    public ShapeDrawStyle getCurrentAnnotationTool() {
        return annotationTool;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isElementSelected() {
        return selectedElementId != null;
    }

    public String getCurrentElementId() {
        return selectedElementId;
    }

    public void selectElementById(String id) {
        selectedElementId = id;
        invalidateSvgLayer();
    }

    public void doneSelectedElement() {
        selectedElementId = null;
    }

    /** Finishes the selected element; the callback hears when that is done. */
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        doneSelectedElement();
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void invalidateSvgLayer() {
        if (pageContainer != null) {
            pageContainer.invalidate();
        }
    }

    /** Back to the page's own scale and position. */
    public void resetSuppMatrix() {
        if (pageContainer != null) {
            pageContainer.setScaleX(1f);
            pageContainer.setScaleY(1f);
            pageContainer.setTranslationX(0f);
            pageContainer.setTranslationY(0f);
        }
    }

    public void showOriginalImage() {
        if (pageContainer instanceof ImagePageContainer && !showingOriginal) {
            showingOriginal = true;
            loadImage((ImagePageContainer) pageContainer, true);
        }
    }

    public boolean isShowingOriginal() {
        return showingOriginal;
    }

    public void setPositionCommentEnable(boolean enable) {
        positionCommentEnabled = enable;
        if (pageContainer instanceof ImagePageContainer) {
            ((ImagePageContainer) pageContainer).setPositionCommentEnable(enable);
        }
    }

    /** The page's file changed: its image and comments are read again. */
    public void notifyFileUpdated(BinderFile file) {
        if (!(page instanceof BinderPage) || file == null || !file.equals(((BinderPage) page).getFile())) {
            return;
        }
        if (pageContainer instanceof ImagePageContainer) {
            ImagePageContainer container = (ImagePageContainer) pageContainer;
            container.setPositionComments(((BinderPage) page).getPositionComments());
            loadImage(container, showingOriginal);
        }
    }

    public int getMode() {
        return mode;
    }

    public void startAssignFields() {
        mode = 1;
        editing = true;
    }

    /** signNow: the user signs a file of their own at once (mode 3), else their turn (mode 2). */
    public void startSign(boolean signNow) {
        mode = signNow ? 3 : 2;
        editing = true;
    }

    public void doneAssignFields() {
        doneSelectedElement();
        mode = 0;
        editing = false;
    }

    public void doneSign() {
        doneSelectedElement();
        mode = 0;
        editing = false;
    }

    public void donePreviewBeforeSign() {
        mode = 0;
    }
}
