/*
 * Lets the user draw a signature with a finger and returns it to the calling activity as the path
 * of a PNG. SignaturePad collects touches into one Path and tracks whether anything was drawn. The
 * fragment lays the pad out above a clear button and a done button. done() checks the pad's empty
 * flag, renders the path to a bitmap, writes it to the temp folder and finishes the activity with
 * the file's path as its result.
 */
package com.belrazo.binder.ui.pageview.annotation.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a signature with the finger. Done saves it as a PNG in the temp folder and returns its
 * path under "KEY_SIGN_FILE_PATH"; an empty pad returns nothing. The argument "isAnonymous" marks
 * a signer without an account (the image is theirs for this file only).
 */
public class SignatureFragment extends MXFragment {
    public static final String KEY_SIGN_FILE_PATH = "KEY_SIGN_FILE_PATH";

    /** The drawing pad: strokes in black on white. */
    public static class SignaturePad extends View {
        /**
         * Holds every stroke; each ACTION_DOWN starts a new subpath, so all strokes share this
         * Path until clear() resets it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Stays true until an event after a down is seen; done() uses it to decide between
         * cancelling and saving.
         */
        private boolean empty = true;

        public SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width is 4 dp in pixels, e.g. 8 px at density 2.0.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every action other than down, including up and cancel, extends the path to the event
            // point, so even a tap without movement marks the pad as drawn.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        public boolean isEmpty() {
            return empty;
        }

        public void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        public Bitmap toBitmap() {
            // Width and height are clamped to at least 1 px because Bitmap.createBitmap rejects a
            // zero size, as before layout; only the path is drawn, with the on-screen paint.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }

    private SignaturePad pad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        pad = new SignaturePad(inflater.getContext());
        pad.setId(R.id.signature_pad);
        root.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button clear = new Button(inflater.getContext());
        clear.setText(R.string.Cancel);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.clear();
            }
        });
        root.addView(clear);
        Button done = new Button(inflater.getContext());
        done.setId(R.id.btn_signature_done);
        done.setText(R.string.Done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        root.addView(done);
        mRootView = root;
        return root;
    }

    public SignaturePad getPad() {
        return pad;
    }

    private void done() {
        // With nothing drawn the activity finishes with RESULT_CANCELED, and no file is written.
        if (pad.isEmpty()) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return;
        }
        // The millisecond timestamp gives each saved signature its own file name.
        File file = new File(ApplicationDelegate.getTempFolder(), "signature" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            pad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On a write failure the error is shown and the activity stays open, so Done can be
            // tried again.
            showError(e.getMessage());
            return;
        }
        Intent data = new Intent();
        data.putExtra(KEY_SIGN_FILE_PATH, file.getAbsolutePath());
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
