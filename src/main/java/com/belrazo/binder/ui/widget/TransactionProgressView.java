/*
 * Draws a ring-shaped progress indicator: a background arc spanning the full sweep, a gradient arc
 * on top covering the share progressNum/maxNum of that sweep, and either a "progress/max" label or
 * a done/cancel icon in the middle. Colors, angles, stroke width and the label flag are read from
 * XML attributes in the constructor; the setters and the two setStatus overloads then change the
 * fields that onDraw reads. onMeasure has to run before drawing, because it fixes viewSize and the
 * arc's bounding square. onDraw rebuilds all paints from the current fields on every pass, so
 * color changes appear on the next redraw, and the inner CircleBarAnim writes progressSweep from
 * the animation clock to grow the arc.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.R;

import org.json.JSONObject;

public class TransactionProgressView extends View {
    private int progressStartColor;
    private int progressEndColor;
    private int bgColor;
    private float startAngle; // 圆弧起始角度
    private float sweepAngle; // 圆弧绘制角度
    private float progressNum;
    private float maxNum;
    /**
     * Arc length actually drawn, in degrees; set directly by setProgressNum(float) or frame by
     * frame by CircleBarAnim, and read by onDraw.
     */
    private float progressSweep;
    private float barWidth; // 画笔宽度
    private RectF arcRect; // 圆弧的外接矩形区域
    private Paint progressPaint, bgPaint, textPaint;
    private CircleBarAnim anim;
    /**
     * Side length in pixels (60dp) used for any dimension the parent does not give as EXACTLY.
     */
    private int defaultSize;
    /**
     * Side of the square view in pixels, set in onMeasure and used for the arc bounds, the
     * gradient height, icon centering and icon scaling.
     */
    private int viewSize;
    private Rect textBounds; // 字体的边框
    private boolean showCenterView;
    private String progressText;
    /**
     * Chooses icon versus text in onDraw: DONE and CANCEL draw an icon, while null, PROGRESS and
     * DISABLE show the label.
     */
    private Status status;

    public enum Status {
        PROGRESS, DONE, CANCEL, DISABLE
    }

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 读取xml自定义属性
        loadAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制圆弧
        initPaints();
        // The background arc is drawn first so the progress arc paints over it; both start at
        // startAngle inside the same rect.
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, bgPaint); // 绘制背景
        canvas.drawArc(arcRect, startAngle, progressSweep, false, progressPaint); // 绘制进度
        if (showCenterView) {
            if (status == Status.DONE || status == Status.CANCEL) {
                // 绘制状态图标
                Bitmap bitmap = null;
                if (status == Status.DONE) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_done);
                } else if (status == Status.CANCEL) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel);
                }
                if (bitmap != null) {
                    canvas.save();
                    // One factor is used for both axes so the icon keeps its aspect ratio, and
                    // scaling around the view center keeps the bitmap, drawn centered at its own
                    // size, centered after scaling.
                    float sx = computeScale(bitmap);
                    float sy = computeScale(bitmap);
                    canvas.scale(sx, sy, viewSize / 2f, viewSize / 2f);
                    canvas.drawBitmap(
                            bitmap,
                            viewSize / 2 - bitmap.getWidth() / 2,
                            viewSize / 2 - bitmap.getHeight() / 2,
                            new Paint());
                    canvas.restore();
                }
            } else {
                // 绘制字体
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float top = fontMetrics.top; // 基线到字体上边框的距离
                float bottom = fontMetrics.bottom; // 基线到字体下边框的距离
                // top is negative and bottom positive, so subtracting their average moves the
                // baseline down until the glyph box is centered: with top -30, bottom 8 and a
                // center of 60, the baseline is 60 + 15 - 4 = 71.
                int baseLineY = (int) (arcRect.centerY() - top / 2 - bottom / 2); // 基线中间点的y轴计算公式
                canvas.drawText(progressText, arcRect.centerX(), baseLineY, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 确保外接矩形是一个正方形
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // EXACTLY sizes are used as given; AT_MOST and UNSPECIFIED both fall back to defaultSize.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = defaultSize;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = defaultSize;
        }

        // 选择短的边
        viewSize = Math.min(width, height);

        setMeasuredDimension(viewSize, viewSize); // 设置宽高一致

        // The stroke is centered on the arc path, so the rect is inset by half the stroke width to
        // keep the ring inside the view: viewSize 120 and barWidth 16 give a rect from 8 to 112.
        // When the view is smaller than twice the stroke width, the rect keeps its previous
        // bounds, which are all zero before any set.
        if (viewSize >= barWidth * 2) {
            // 设置笔画的外接矩形边长(这样画出的圆才能显示完整)
            arcRect.set(
                    barWidth / 2, barWidth / 2, viewSize - barWidth / 2, viewSize - barWidth / 2);
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
    }

    public void setProgressEndColor(int progressEndColor) {
        this.progressEndColor = progressEndColor;
    }

    public void setProgressNum(float progressNum) {
        this.progressNum = progressNum;
        // Zero or a negative value still draws a 1-degree arc rather than none; otherwise the
        // sweep is proportional, e.g. 25 of 100 on a 360-degree sweep gives 90.
        if (progressNum <= 0) {
            progressSweep = 1;
        } else {
            progressSweep = sweepAngle * progressNum / maxNum;
        }
        // postInvalidate schedules the redraw, so this setter can also be called off the UI
        // thread.
        postInvalidate();
    }

    public void setProgressStartColor(int progressStartColor) {
        this.progressStartColor = progressStartColor;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * Only the colors and the icon choice change here, and nothing is invalidated, so the change
     * appears on the next draw; the locals start at the progress colors, which a null status
     * keeps.
     */
    public void setStatus(Status status) {
        this.status = status;
        int progressStartColor = getResources().getColor(R.color.color_progress_start);
        int progressEndColor = getResources().getColor(R.color.color_progress_end);
        int bgColor = getResources().getColor(R.color.color_progress_bg);
        if (status == Status.PROGRESS) {
            progressStartColor = getResources().getColor(R.color.color_progress_start);
            progressEndColor = getResources().getColor(R.color.color_progress_end);
            bgColor = getResources().getColor(R.color.color_progress_bg);
        } else if (status == Status.DONE) {
            progressStartColor = getResources().getColor(R.color.color_done_start);
            progressEndColor = getResources().getColor(R.color.color_done_end);
            bgColor = getResources().getColor(R.color.color_done_bg);
        } else if (status == Status.CANCEL) {
            progressStartColor = getResources().getColor(R.color.color_cancel_start);
            progressEndColor = getResources().getColor(R.color.color_cancel_end);
            bgColor = getResources().getColor(R.color.color_cancel_bg);
        } else if (status == Status.DISABLE) {
            progressStartColor = getResources().getColor(R.color.color_disable_start);
            progressEndColor = getResources().getColor(R.color.color_disable_end);
            bgColor = getResources().getColor(R.color.color_disable_bg);
        }

        this.progressStartColor = progressStartColor;
        this.progressEndColor = progressEndColor;
        this.bgColor = bgColor;
    }

    /** 自定义进度条动画 */
    public class CircleBarAnim extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // interpolatedTime runs from 0 to 1 over the duration, so the arc grows from nothing
            // to the target sweep, e.g. halfway to 50 of 100 on a 360 sweep draws 90 degrees;
            // progressNum and maxNum are read from the outer view on every frame.
            progressSweep = interpolatedTime * sweepAngle * progressNum / maxNum;
            postInvalidate();
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.TransactionProgressView);
        // Each attribute falls back to a default when absent: a green gradient, a gray background,
        // a start at -90 degrees (the top, since canvas angles count clockwise from three
        // o'clock), a full 360-degree ring, an 8dp stroke and a visible label.
        progressStartColor =
                typedArray.getColor(
                        R.styleable.TransactionProgressView_progress_start_color, Color.GREEN);
        progressEndColor =
                typedArray.getColor(
                        R.styleable.TransactionProgressView_progress_end_color, Color.GREEN);
        bgColor = typedArray.getColor(R.styleable.TransactionProgressView_bg_color, Color.GRAY);
        startAngle = typedArray.getFloat(R.styleable.TransactionProgressView_start_angle, -90);
        sweepAngle = typedArray.getFloat(R.styleable.TransactionProgressView_sweep_angle, 360);
        barWidth =
                typedArray.getDimension(
                        R.styleable.TransactionProgressView_bar_width, UIDevice.dip2px(context, 8));
        showCenterView =
                typedArray.getBoolean(
                        R.styleable.TransactionProgressView_show_center_view, true);
        typedArray.recycle(); // 回收

        // Progress starts at 0 of 100; the rects and the animation are created here because
        // onMeasure and setProgressNum(float, int) use them before any draw.
        progressNum = 0;
        maxNum = 100;

        defaultSize = UIDevice.dip2px(context, 60);
        arcRect = new RectF();
        anim = new CircleBarAnim();
        textBounds = new Rect();
    }

    /**
     * Unlike the one-argument setter, this leaves progressSweep to the animation, which replays
     * from zero over time milliseconds, while the label shows the new number on the next draw.
     */
    public void setProgressNum(float progressNum, int time) {
        this.progressNum = progressNum;
        anim.setDuration(time);
        startAnimation(anim);
    }

    /**
     * Runs at the start of every onDraw, so each frame uses the latest colors, stroke width,
     * progress and viewSize.
     */
    private void initPaints() {
        if (showCenterView) {
            // Both numbers are truncated to int for the label, so 33.9 of 100 shows as 33/100.
            progressText = (int) progressNum + "/" + (int) maxNum;
            textPaint = new Paint();
            textPaint.setTextSize(UIDevice.dip2px(getContext(), 14));
            textPaint.setColor(getResources().getColor(R.color.mxGrey60));
            textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds); // 获取文本区域边框
            textPaint.setStyle(Paint.Style.FILL); // 设置只有文字区域内被绘制
            textPaint.setTextAlign(Paint.Align.CENTER); // 设置文本居中
        }

        // 进度条圆弧绘制
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE); // 设置画笔填充类型
        progressPaint.setAntiAlias(true); // 设置抗锯齿
        progressPaint.setStrokeWidth(barWidth); // 设置画笔宽度
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // 设置渲染
        LinearGradient linearGradient =
                new LinearGradient(
                        0,
                        0,
                        0,
                        viewSize,
                        new int[] {progressStartColor, progressEndColor},
                        null,
                        Shader.TileMode.CLAMP);
        // The gradient runs top to bottom over the view height, start color at the top and end
        // color at the bottom, clamped beyond; it depends on the viewSize set in onMeasure.
        progressPaint.setShader(linearGradient);

        // 背景圆弧绘制
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(bgColor); // 设置背景圆环颜色
        bgPaint.setAntiAlias(true); // 设置抗锯齿
        bgPaint.setStrokeWidth(barWidth); // 设置画笔宽度
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStatus(JSONObject statusObj) {
        // This overload always sets PROGRESS, so the center shows the label and never an icon;
        // only the colors follow the JSON style.
        status = Status.PROGRESS;
        int progressStartColor = getResources().getColor(R.color.color_progress_start);
        int progressEndColor = getResources().getColor(R.color.color_progress_end);
        int bgColor = getResources().getColor(R.color.color_progress_bg);

        // A null object hides the view without keeping its space; otherwise the view is shown and
        // style defaults to info, compared case-insensitively, and a style matching no branch
        // keeps the progress colors.
        if (statusObj != null) {
            super.setVisibility(View.VISIBLE);
            String style = statusObj.optString("style", "info");
            if ("success".equalsIgnoreCase(style)) {
                progressStartColor = getResources().getColor(R.color.color_done_start);
                progressEndColor = getResources().getColor(R.color.color_done_end);
                bgColor = getResources().getColor(R.color.color_done_bg);
            } else if ("danger".equalsIgnoreCase(style)) {
                progressStartColor = getResources().getColor(R.color.color_cancel_start);
                progressEndColor = getResources().getColor(R.color.color_cancel_end);
                bgColor = getResources().getColor(R.color.color_cancel_bg);
            } else if ("info".equalsIgnoreCase(style)) {
                progressStartColor = getResources().getColor(R.color.color_progress_start);
                progressEndColor = getResources().getColor(R.color.color_progress_end);
                bgColor = getResources().getColor(R.color.color_progress_bg);
            } else if ("warning".equalsIgnoreCase(style)) {
                progressStartColor = getResources().getColor(R.color.transaction_pending_border);
                progressEndColor = getResources().getColor(R.color.transaction_pending_border);
                bgColor = getResources().getColor(R.color.color_pending_bg);
            } else if ("expired".equalsIgnoreCase(style)) {
                progressStartColor = getResources().getColor(R.color.color_disable_start);
                progressEndColor = getResources().getColor(R.color.color_disable_end);
                bgColor = getResources().getColor(R.color.color_disable_bg);
            }
        } else {
            super.setVisibility(View.GONE);
        }
        this.progressStartColor = progressStartColor;
        this.progressEndColor = progressEndColor;
        this.bgColor = bgColor;
    }

    // 图标缩放到 viewSize*0.6 与 viewSize-32dp 中较小的边框内
    private float computeScale(Bitmap bitmap) {
        float scale = 1;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int padding32 = UIDevice.dip2px(getContext(), 32);
        // The icon is scaled so its longer side fills the smaller of two boxes, viewSize minus
        // 32dp and 60% of viewSize; with viewSize 200 and 32dp as 64px the boxes are 136 and 120,
        // so a 48x48 icon gets 120 / 48 = 2.5, which means small icons are enlarged as well as
        // large ones shrunk.
        float maxBox = viewSize - padding32;
        float minBox = viewSize * 0.6f;
        if (minBox > maxBox) {
            float scaleW = maxBox / width;
            float scaleH = maxBox / height;
            scale = Math.min(scaleW, scaleH);
        } else {
            float scaleW = minBox / width;
            float scaleH = minBox / height;
            scale = Math.min(scaleW, scaleH);
        }
        return scale;
    }
}
