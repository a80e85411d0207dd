/*
 * Builds one pager entry from a kind and two ids kept in its arguments, and chooses one of three
 * containers: an image page with an element layer on top that accepts drops, a web or media page,
 * or a file. Taps, long presses and page requests go to the parent pager fragment through host(),
 * which may be null, so every call checks it first. A drawer's new or changed element goes through
 * onDrawFinished into the layer, which calls back into the model methods here; those pass it to
 * PageProfileInteractor, whose answer swaps in the core's id and records the signer. The sign
 * stage in the AnnotationDataMgr singleton decides which drawer, if any, gets touches and drops.
 * The layer and the interactor exist only after onCreateView has built an image page, and the
 * model, selection and scale methods rely on them.
 */
package com.belrazo.binder.ui.page;

import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerBase;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TextDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TouchResult;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.pageview.AbsPagerFragment;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.sdk.R;

import java.util.List;
import java.util.UUID;

import drawing.annotation.model.AnnotationElement;
import svg.model.element.SvgElement;
import svg.model.element.SvgImage;
import svg.model.element.SvgText;

/**
 * One entry of the page viewer: a page (its image with the position comments and the layer of its
 * elements, a note or web link, a media page with its play button) or a file not opened into pages
 * yet. It keeps the annotation state the viewer sets (tool, colour, stroke, the selected element)
 * and the signing mode, and tells the viewer of taps, new position comments and the page's own
 * requests. On an image page sign fields dropped from the viewer's field buttons are placed while
 * fields are assigned (stage 1), and a signer's tap fills her field (stage 2); the elements reach
 * the core through the page's model (PageProfileInteractor).
 */
public class PageFragment extends Fragment implements ModelCallback, SelectCallback, DrawCallback,
        MovableCallback {
    private static final String ARG_OBJECT_ID = "page_object_id";
    private static final String ARG_ITEM_ID = "page_item_id";
    private static final String ARG_KIND = "page_kind";
    /**
     * onCreate rebuilds the entity's subclass from these kind codes, and newInstance tests
     * SignatureFile before BinderFile to pick the code.
     */
    private static final int KIND_PAGE = 0;
    private static final int KIND_FILE = 1;
    private static final int KIND_SIGN_FILE = 2;

    /** Modes: 0 view, 1 assigning fields, 2 signing, 3 signing now, 4 preview before signing. */
    private int mode;
    /**
     * A new entity that holds only the object id and item id from the arguments; its type,
     * elements and comments are read through its own getters.
     */
    private EntityBase page;
    /**
     * The root's first child: an ImagePageContainer, a layout holding a web view, or a text view.
     */
    private View pageContainer;
    /**
     * Set by startEdit, startAssignFields and startSign, and cleared by doneEdit, doneAssignFields
     * and doneSign; it is true together with the Text tool when the text drawer is active.
     */
    private boolean editing;
    private ShapeDrawStyle annotationTool = ShapeDrawStyle.Select;
    private int color;
    private int strokeWidth;
    /**
     * Set by selection and by selectElementById, and cleared by the done methods and
     * deleteElementAt; isElementSelected only tests it for null.
     */
    private String selectedElementId;
    private boolean positionCommentEnabled;
    /**
     * Never set back to false here; once it is true, notifyFileUpdated reloads the original
     * instead of the thumbnail.
     */
    private boolean showingOriginal;
    /**
     * Null unless the page is an image page; several methods below use it without a null check and
     * so assume an image page.
     */
    private SvgLayer svgLayer;
    /**
     * The two drawers are created lazily on first use and then kept for the life of the fragment.
     */
    private SignDrawer signDrawer;
    private TextDrawer textDrawer;
    /**
     * Created together with the element layer, so the model callbacks work only on image pages.
     */
    private PageProfileInteractor pageInteractor;

    /**
     * Only the ids and a kind code go into the bundle, so the system can recreate the fragment;
     * for example a SignatureFile is stored as kind 2.
     */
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
        // Throws if the fragment was created without arguments, which is why construction goes
        // through newInstance.
        Bundle args = requireArguments();
        int kind = args.getInt(ARG_KIND);
        // When the arguments carry no kind, getInt returns 0 and a BinderPage is built.
        page = kind == KIND_SIGN_FILE ? new SignatureFile() : kind == KIND_FILE ? new BinderFile() : new BinderPage();
        page.setObjectId(args.getString(ARG_OBJECT_ID));
        page.setId(args.getString(ARG_ITEM_ID));
    }

    private AbsPagerFragment host() {
        // Null when the parent is not a pager fragment or there is no parent, so every caller
        // checks the result.
        return getParentFragment() instanceof AbsPagerFragment ? (AbsPagerFragment) getParentFragment() : null;
    }

    /** Image pages: whiteboards, documents without pagination, photos and locations. */
    static boolean isImagePage(BinderPage page) {
        int type = page.getType();
        // Every other page type goes to createPageContainer.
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
            // Anything that is not a BinderPage is handled as a BinderFile.
            pageContainer = createFileContainer(inflater, (BinderFile) page);
        }
        root.addView(pageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only image pages get the element layer and the drop target; the layer is added second so
        // it sits above the image and gets touches first.
        if (pageContainer instanceof ImagePageContainer) {
            root.addView(createSvgLayer(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    return onSignFieldDrag(event);
                }
            });
        }
        // The root's touch listener sees a touch only when no child consumed it, so taps that the
        // element layer declines end up here.
        final GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event keeps the rest of the gesture coming to the
                // detector; without it, taps and long presses would never be reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes without a second tap.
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
        // Applies the flag stored by setPositionCommentEnable, which may have been called before
        // this view existed.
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
        // The comments are read once here; only notifyFileUpdated reads them again.
        container.setPositionComments(((BinderPage) page).getPositionComments());
        // Starts with the thumbnail; showOriginalImage switches to the original later.
        loadImage(container, false);
        return container;
    }

    /** The page's elements over its image, shown at the page's own scale. */
    private SvgLayer createSvgLayer() {
        svgLayer = new SvgLayer(requireContext());
        // The layer's page control is the host, which may be null.
        svgLayer.setPageControl(host());
        svgLayer.setSelectCallback(this);
        svgLayer.setModelCallback(this);
        // An identity matrix: no zoom or pan is applied to the elements.
        svgLayer.onDisplayMatrixChanged(new Matrix());
        pageInteractor = new PageProfileInteractorImpl();
        // Binds the interactor to this page, with null as the second argument.
        pageInteractor.init((BinderPage) page, null);
        for (BinderPageElement element : ((BinderPage) page).getElements()) {
            // Existing elements are drawn under the ids the core gave them.
            svgLayer.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
        // Without a drawer (or outside the sign stages for the sign drawer, which answers null)
        // the page's own taps work; the text tool takes every touch while it is in use.
        svgLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DrawerBase<?> drawer = drawer();
                TouchResult result = drawer == null ? null : drawer.onTouchEvent(event);
                // Precedence groups this as (drawer is the text drawer) or (result is handled). So
                // with the text tool every touch is consumed, while a sign drawer that answers
                // null leaves the touch to the root's gesture detector. Returning true keeps the
                // touch from reaching the root.
                return drawer != null && drawer == textDrawer || result != null && result.mIsHandled;
            }
        });
        return svgLayer;
    }

    /** The sign drawer while signing or placing fields; else the text drawer while that tool is in use. */
    private DrawerBase<?> drawer() {
        // A non-zero sign stage takes priority over the tool and over the editing flag.
        if (AnnotationDataMgr.getInstance().getSignStage() != 0) {
            return signDrawer();
        }
        if (!editing || annotationTool != ShapeDrawStyle.Text) {
            return null;
        }
        if (textDrawer == null) {
            textDrawer = new TextDrawer();
            // The text drawer gets this fragment in the last place, where the sign drawer gets
            // null.
            textDrawer.setCallbacks(host(), this, this, this);
        }
        return textDrawer;
    }

    private SignDrawer signDrawer() {
        if (signDrawer == null) {
            signDrawer = new SignDrawer();
            signDrawer.setCallbacks(host(), this, this, null);
        }
        return signDrawer;
    }

    /** Field types by the payload of the viewer's field buttons. */
    private static int signFieldType(String payload) {
        // An unknown payload gives 0, which the drop then reports just as a failed drop does.
        switch (payload) {
            case "signature":
                return 60;
            case "ab":
                return 70;
            case "date":
                return 80;
            case "text":
                return 90;
            case "checkbox":
                return 100;
            default:
                return 0;
        }
    }

    /**
     * While fields are assigned (or placed on one's own file to sign it now, stage 4, where they
     * are filled at once), a field button dropped on the page places a field of its type and of
     * its size there (centred, as the drag shadow is) for the selected signer; the button is then
     * free again. A drag dropped elsewhere frees all buttons.
     */
    private boolean onSignFieldDrag(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false here means this view gets no further events for the drag, so
                // drops outside stages 1 and 4 are ignored.
                return AnnotationDataMgr.getInstance().getSignStage() == 1
                        || AnnotationDataMgr.getInstance().getSignStage() == 4;
            case DragEvent.ACTION_DROP:
                ClipData data = event.getClipData();
                // String.valueOf turns missing text into "null", so the switch never gets a null
                // key and falls to 0.
                int type = signFieldType(String.valueOf(data.getItemAt(0).getText()));
                // The local state is the dragged button view. For example, a 200x80 button dropped
                // at (500, 300) gives a field at (400, 260) that is 200x80.
                View button = (View) event.getLocalState();
                SignDrawer drawer = signDrawer();
                drawer.setSignFieldType(type);
                drawer.addSignField((int) event.getX() - button.getWidth() / 2,
                        (int) event.getY() - button.getHeight() / 2, button.getWidth(), button.getHeight());
                // Sends the new field on to the layer and resets the drawer.
                onDrawFinished();
                if (host() != null) {
                    host().notifyFieldStateChange(type);
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // getResult is false when no view accepted the drop.
                if (!event.getResult() && host() != null) {
                    host().notifyFieldStateChange(0);
                }
                return true;
            default:
                return true;
        }
    }

    // The page's model: elements go to the core.

    /** The local file of the image the element names, or null. */
    private String resourcePath(String id) {
        // Looks the id up on the layer, so the element must already be there.
        AnnotationElement element = svgLayer.getElementById(id);
        return element instanceof SvgImage ? ((SvgImage) element).getImagePath() : null;
    }

    /** A sign field placed while fields are assigned is for the selected signer. */
    @Override
    public void createElement(String id, final String svgTag, final int type, List<String> keys, List<String> values,
                              final Interactor.Callback<Void> callback) {
        // The assignee is read once, when the call is made; the callback uses this value even if
        // the selected signer changes meanwhile.
        final UserObject assignee = SignUtils.isSignElement(type) ? AnnotationDataMgr.getInstance().getAssignee() : null;
        // The local id given here is used only to find an image path; the core answers with its
        // own id.
        pageInteractor.createElement(svgTag, type, assignee == null ? null : assignee.getId(), resourcePath(id),
                new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String elementId) {
                        // the layer takes the core's id for the element with this tag
                        svgLayer.addSvg(elementId, type, svgTag);
                        if (assignee != null) {
                            // The signer is recorded under the core's id, and the host then checks
                            // whether that signer now has a field.
                            AnnotationDataMgr.getInstance().putSignee(elementId, assignee);
                            BinderPageElement element = new BinderPageElement();
                            element.setObjectId(page.getObjectId());
                            element.setId(elementId);
                            if (host() != null) {
                                host().checkSigneeHasElement(element);
                            }
                        }
                        // The callback is optional, and so is the one in onError.
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
    }

    @Override
    public void updateElement(String id, String svgTag, int type, List<String> keys, List<String> values,
                              Interactor.Callback<Void> callback) {
        // keys and values are not passed on to the interactor.
        pageInteractor.updateElement(id, svgTag, type, resourcePath(id), callback);
    }

    @Override
    public void deleteElement(String id, int type, Interactor.Callback<Void> callback) {
        pageInteractor.deleteElement(id, callback);
    }

    @Override
    public void loadResource(String id, String resourceName, Interactor.Callback<String> callback) {
        pageInteractor.downloadElementResource(id, resourceName, callback);
    }

    // Selection on the page: the sign field hit becomes the drawer's element.

    @Override
    public void doubleTapSelect(AnnotationElement element) {
    }

    @Override
    public boolean isAllElementSigned() {
        // Needs the element layer, so it works only on image pages.
        return svgLayer.isAllElementSigned();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean selectElementByXY(float x, float y) {
        // Without a drawer nothing can be selected; the text drawer picks text elements, and any
        // other drawer picks sign fields.
        DrawerBase<?> drawer = drawer();
        AnnotationElement element = drawer == null ? null
                : svgLayer.selectElementByXY(x, y, drawer == textDrawer ? ShapeDrawStyle.Text : ShapeDrawStyle.Sign);
        // Also false when nothing was hit, since null is not an SvgElement.
        if (!(element instanceof SvgElement)) {
            return false;
        }
        ((DrawerBase<SvgElement>) drawer).setSvgElement((SvgElement) element);
        selectedElementId = element.getId();
        if (host() != null) {
            host().getSelectElement(element);
        }
        return true;
    }

    // The drawer's side: a new or changed element goes back to the layer, which sends it to the
    // model.

    @Override
    public void onDrawFinished() {
        // When no drawer applies now (stage 0 and no text tool), the sign drawer, if it exists,
        // still gives up its pending element.
        DrawerBase<?> drawer = svgLayer == null ? null : drawer();
        if (drawer == null) {
            drawer = signDrawer;
        }
        // Nothing is pending when the drawer has no element, and then nothing is sent.
        SvgElement element = drawer == null ? null : drawer.getSvgElement();
        if (element == null) {
            return;
        }
        if (element.getId() == null) {
            // a new element is known under this id until the core gives it its own
            element.setId(UUID.randomUUID().toString());
        }
        AnnotationElement shown = svgLayer.getElementById(element.getId());
        // Comparing the serialized SVG means an unchanged element is not added again, so nothing
        // is sent for it.
        if (shown == null || !shown.toSvg().equals(element.toSvg())) {
            svgLayer.unapplyMatrix(element);
            svgLayer.addSvg(element);
        }
        // The drawer is reset whether or not the element was sent.
        drawer.reset();
    }

    @Override
    public float getScale() {
        return svgLayer.getScale();
    }

    @Override
    public void invalidateDrawLayer() {
        svgLayer.invalidate();
    }

    @Override
    public boolean isMovableLayerVisible() {
        // Always false.
        return false;
    }

    /** A text field is written in a small editor; its text is sent when it is confirmed. */
    @Override
    public void editSelectedElement() {
        // Only the sign drawer's element is considered; the text tool reaches startEditText
        // through its drawer.
        SvgElement element = signDrawer == null ? null : (SvgElement) signDrawer.getSvgElement();
        // Only text fields open the editor; any other field does nothing.
        if (element instanceof SvgText) {
            startEditText((SvgText) element);
        }
    }

    /** New text of the text tool, or a text field, in a small editor; confirming sends it. */
    @Override
    @SuppressWarnings("unchecked")
    public void startEditText(final SvgText element) {
        // The drawer is captured when the dialog opens and receives the element on confirm.
        final DrawerBase<SvgElement> drawer = (DrawerBase<SvgElement>) drawer();
        final EditText input = new EditText(requireContext());
        input.setId(android.R.id.edit);
        input.setText(element.getText());
        new AlertDialog.Builder(requireContext()).setView(input)
                .setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order matters: the text is set, its layout is updated and it is marked
                        // modified before the drawer takes it, so onDrawFinished finds a changed
                        // element and sends it.
                        element.setText(input.getText().toString());
                        element.updateLayout();
                        element.setModified(true);
                        drawer.setSvgElement(element);
                        onDrawFinished();
                        if (host() != null) {
                            // The right button is shown according to whether every field is now
                            // signed.
                            host().showActionBarRightButton(isAllElementSigned());
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null).show();
    }

    @Override
    public void refreshEditText() {
    }

    private void loadImage(final ImagePageContainer container, boolean original) {
        EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onComplete(String requestId, String localPath) {
                // The download can finish after the fragment has been removed; the path is applied
                // only while it is still added.
                if (isAdded()) {
                    container.setImagePath(localPath);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String message) {
            }
        };
        // The original or the thumbnail, depending on the flag.
        if (original) {
            ((BinderPage) page).downloadOriginalPath(listener);
        } else {
            ((BinderPage) page).downloadThumbnailPath(listener);
        }
    }

    /** Notes and web links in a web view; media pages with a button that plays them. */
    private View createPageContainer(LayoutInflater inflater, final BinderPage binderPage) {
        int type = binderPage.getType();
        // Types 20 and 60 get a web view; type 20 also gets an edit button above it.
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
                        // The file name is guessed from the URL, the Content-Disposition header
                        // and the MIME type.
                        host().onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimetype),
                                mimetype, contentLength, contentDisposition, userAgent);
                    }
                }
            });
            String url = binderPage.getUrl();
            // With a null or empty URL the web view stays blank.
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            }
            // A height of 0 with weight 1 makes the web view fill the space below the button.
            layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return layout;
        }
        // Every other type shows the page name; only types 30, 40 and 70 can be clicked.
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
                    // The type is read again at click time: 40 plays audio, and 30 and 70 play
                    // video with the page name as title.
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
        // Only a password-protected file is clickable.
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

    /**
     * The id is stored even when the layer has no such element; a found element always goes to the
     * sign drawer, whatever tool is set.
     */
    public void selectElementById(String id) {
        selectedElementId = id;
        AnnotationElement element = svgLayer == null ? null : svgLayer.getElementById(id);
        if (element instanceof SvgElement) {
            signDrawer().setSvgElement((SvgElement) element);
        }
        invalidateSvgLayer();
    }

    /** The sign field at the point leaves the page (and the core). */
    public void deleteElementAt(float x, float y) {
        // Only sign fields are hit here; with no layer or no field at that point, nothing changes.
        AnnotationElement element = svgLayer == null ? null : svgLayer.selectElementByXY(x, y, ShapeDrawStyle.Sign);
        if (element != null) {
            svgLayer.removeSvg(element.getId());
            selectedElementId = null;
        }
    }

    /** The selected element's changes are sent first. */
    public void doneSelectedElement() {
        onDrawFinished();
        selectedElementId = null;
    }

    /** Finishes the selected element; the callback hears when that is done. */
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        // The callback runs right after the element is passed to the layer, not when the core
        // answers.
        doneSelectedElement();
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void invalidateSvgLayer() {
        if (pageContainer != null) {
            pageContainer.invalidate();
        }
        if (svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    /** Back to the page's own scale and position. */
    public void resetSuppMatrix() {
        // Resets the container's scale and translation only; the element layer is not touched.
        if (pageContainer != null) {
            pageContainer.setScaleX(1f);
            pageContainer.setScaleY(1f);
            pageContainer.setTranslationX(0f);
            pageContainer.setTranslationY(0f);
        }
    }

    public void showOriginalImage() {
        // Loads the original at most once; later calls do nothing.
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
        // Also stored in the field, so a container built later gets the same setting.
        if (pageContainer instanceof ImagePageContainer) {
            ((ImagePageContainer) pageContainer).setPositionCommentEnable(enable);
        }
    }

    /** The page's file changed: its image and comments are read again. */
    public void notifyFileUpdated(BinderFile file) {
        // Ignored unless this entry is a page and the file equals the page's file.
        if (!(page instanceof BinderPage) || file == null || !file.equals(((BinderPage) page).getFile())) {
            return;
        }
        if (pageContainer instanceof ImagePageContainer) {
            ImagePageContainer container = (ImagePageContainer) pageContainer;
            container.setPositionComments(((BinderPage) page).getPositionComments());
            // Reloads at the resolution currently shown.
            loadImage(container, showingOriginal);
        }
    }

    public int getMode() {
        return mode;
    }

    public void startAssignFields() {
        // Mode codes are listed at the field; mode 1 also turns editing on.
        mode = 1;
        editing = true;
    }

    /** signNow: the user signs a file of their own at once (mode 3), else their turn (mode 2). */
    public void startSign(boolean signNow) {
        mode = signNow ? 3 : 2;
        editing = true;
    }

    public void doneAssignFields() {
        // The pending element is sent before the mode is left, and the same happens in doneSign.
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
        // Leaves the editing flag as it is.
        mode = 0;
    }
}
