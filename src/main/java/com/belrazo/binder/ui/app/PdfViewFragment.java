/*
 * Read-only PDF viewer fragment built on the Radaee reader. The file path, display name and
 * password come from the fragment arguments. onCreate initialises the library, and onViewCreated
 * opens the document and either shows it or reports an error and finishes the activity. onDestroy
 * releases the view, document and temporary files. The RadaeePluginCallback hooks are raised in
 * the order will-show, did-show on the first rendered page, will-close and did-close.
 */
package com.belrazo.binder.ui.app;

import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PdfViewFragment extends MXFragment implements View.OnClickListener, PDFLayoutView.PDFLayoutListener, SimpleBarConfigurationFactory {

    public static final String ARG_PDF_PATH = "PDFPath";

    public static final String ARG_PDF_NAME = "PDFName";

    public static final String ARG_PDF_PWD = "PDFPwd";

    private static final String TAG2 = PdfViewFragment.class.getSimpleName();

    /**
     * Guards didShowReader so it fires once, on the first rendered page, not on every render.
     */
    private boolean pageRendered;

    private PDFViewController pdfViewController;

    /**
     * Null until a path is opened, and null again after an error or destroy; onDestroy uses it to
     * decide whether the view and document need closing.
     */
    private Document document;

    private PDFLayoutView pdfLayoutView;

    private String getPdfPath() {
        return getArguments() == null ? null : getArguments().getString(ARG_PDF_PATH);
    }

    private String getPdfName() {
        return getArguments() == null ? null : getArguments().getString(ARG_PDF_NAME);
    }

    private String getPdfPassword() {
        return getArguments() == null ? null : getArguments().getString(ARG_PDF_PWD);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        // The title is set only for a non-empty name, leaving the bar's own title otherwise; the
        // right button always reads Close.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                if (!TextUtils.isEmpty(getPdfName())) {
                    actionBarView.setTitle(getPdfName());
                }
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The Close button on the bar ends the whole activity, not just this fragment.
        if (v.getId() == R.id.btn_right_text) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any Document is created in onViewCreated.
        Global.Init(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_pdf_view, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        RadaeePluginCallback.getInstance().willCloseReader();

        if (null != pdfViewController) {
            pdfViewController.onDestroy();
        }
        if (null != document) {
            // The view lets go of the document before the document itself is closed.
            pdfLayoutView.PDFClose();
            document.Close();
            document = null;
        }
        // Clears the library's temporary files once the document is closed.
        Global.RemoveTmp();

        RadaeePluginCallback.getInstance().didCloseReader();

        // call super.onDestroy() at the end of the method
        super.onDestroy();
    }

    @Override
    public void onPDFPageRendered(int pageno) {
        if (!pageRendered) {
            RadaeePluginCallback.getInstance().didShowReader();
            pageRendered = true;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pdfLayoutView = (PDFLayoutView) view.findViewById(com.radaee.viewlib.R.id.pdf_view);

        // Raised before the path check, so it fires even when no file gets opened.
        RadaeePluginCallback.getInstance().willShowReader();

        String path = getPdfPath();
        // With no path the document stays null and the fragment shows an empty view; onDestroy
        // then skips closing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        document = new Document();
        String pwd = getPdfPassword();
        // The password is null when the argument is absent.
        int ret = document.Open(path, pwd);
        Log.i(TAG2, "onViewCreated: ret={}", ret);
        handleOpenResult(ret);
    }

    /**
     * Maps the result of Document.Open. 0 shows the file, and -2, -3 and -10 each pick their own
     * message. Any other value except -1 gets the generic one, so -5 shows failed_unknown.
     */
    private void handleOpenResult(int ret) {
        switch (ret) {
        case 0:
            openPdf();
            break;
        case -1:
            // nothing is done for this result
            break;
        case -2:
            showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_encryption));
            break;
        case -3:
            showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_invalid_format));
            break;
        case -10:
            showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_invalid_path));
            break;
        default:
            showErrorAndClose(getString(com.radaee.viewlib.R.string.failed_unknown));
            break;
        }
    }

    private void showErrorAndClose(String value) {
        // Nulling the field keeps onDestroy from closing the document a second time.
        document.Close();
        document = null;
        Toast.makeText(getContext(), value, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    private void openPdf() {
        // Registers the fragment as the layout listener, which is how onPDFPageRendered gets
        // called.
        pdfLayoutView.PDFOpen(document, this);
        pdfLayoutView.setReadOnly(true);
        // The root view of fragment_pdf_view must be a RelativeLayout for this cast.
        pdfViewController = new PDFViewController((RelativeLayout) mRootView, pdfLayoutView);
    }

    /**
     * This and the listener callbacks below do nothing; only onPDFPageRendered acts on viewer
     * events.
     */
    @Override
    public void OnPDFAnnotTapped(VPage page, Page.Annotation annot) {

    }

    @Override
    public void OnPDFBlankTapped() {

    }

    @Override
    public void OnPDFPageChanged(int pageno) {

    }

    @Override
    public void OnPDFPageModified(int pageno) {

    }

    @Override
    public void onPDFCacheRendered(int pageno) {

    }

    @Override
    public void OnPDFSelectEnd(String str_text) {

    }

    @Override
    public void OnPDFOpenURI(String uri) {

    }

    @Override
    public void OnPDFOpenAttachment(String dstPath) {

    }

    @Override
    public void OnPDFOpen3D(String strPath) {

    }

    @Override
    public void OnPDFOpenMovie(String strPath) {

    }

    @Override
    public void OnPDFOpenSound(int[] params, String strPath) {

    }

    @Override
    public void OnPDFOpenJS(String strScript) {

    }

    @Override
    public void onPDFPageDisplayed(Canvas canvas, VPage vpage) {

    }

    @Override
    public void onPDFSearchFinished(boolean result) {

    }

    @Override
    public void OnPDFZoomEnd() {

    }

    @Override
    public void OnPDFZoomStart() {

    }

    @Override
    public boolean OnPDFDoubleTapped(PDFLayout pdfLayout, float x, float y) {
        return false;
    }

    @Override
    public void OnPDFLongPressed(PDFLayout pdfLayout, float x, float y) {

    }
}
