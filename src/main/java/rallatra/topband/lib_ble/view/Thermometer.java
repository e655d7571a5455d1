/*
 * Draws a horizontal level bar. A background bitmap sits at the view's origin, and a fill in the
 * progress colour grows rightward across a band placed at fixed fractions of that bitmap. An
 * optional label, Content followed by text, is drawn at the fill's right end. The constructor
 * reads colours, text size, range, level, strings and background from XML attributes and computes
 * the band once. setProgress clamps to 0..max and schedules a redraw, while the other setters only
 * change fields used by the next onDraw.
 */
package rallatra.topband.lib_ble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velrivik.lib_ble.R;

/**
 * 温度显示控件
 */

public class Thermometer extends View {
    private float max;
    /**
     * This initial value is replaced in the constructor, where the XML default is 0.
     */
    private float progress = 50;
    private int BottomX;
    private int BottomY;
    private int TopX;
    private int TopY;
    private int ProgressColor;
    private int textColor;
    private float textSize;
    private boolean textIsDisplayable;
    private Bitmap BackPic;
    private String text;
    private String Content;
    private Paint paint = new Paint();

    public Thermometer(Context context) {
        this(context, null);
    }

    public Thermometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Thermometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.Thermometer);
        ProgressColor = mTypedArray.getColor(R.styleable.Thermometer_LineProgressColor, Color.GREEN);
        textColor = mTypedArray.getColor(R.styleable.Thermometer_LinetextColor, Color.GREEN);
        // getDimension converts an XML dimension to pixels, but the fallback 15 is used as pixels
        // unchanged.
        textSize = mTypedArray.getDimension(R.styleable.Thermometer_LinetextSize, 15);
        max = mTypedArray.getInteger(R.styleable.Thermometer_Linemax, 100);
        progress = mTypedArray.getInteger(R.styleable.Thermometer_progress, 0);
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.Thermometer_LinetextIsDisplayable, true);
        BackPic = BitmapFactory.decodeResource(this.getContext().getResources(), mTypedArray.getResourceId(R.styleable.Thermometer_Linebackground, R.drawable.ic_launcher));
        text = mTypedArray.getString(R.styleable.Thermometer_Text);
        Content = mTypedArray.getString(R.styleable.Thermometer_Content);
        if (TopX > BottomX) {
            BottomX = TopX;
        }
        if (TopY > BottomY) {
            BottomY = TopY;
        }
        // The band's corners are fixed fractions of the bitmap size, in view coordinates since the
        // bitmap is drawn at 0,0.
        TopX = (int) (BackPic.getWidth() * 0.15);
        TopY = (int) (BackPic.getHeight() * 0.247);
        BottomX = (int) (BackPic.getWidth() * 0.8791666666666667);
        BottomY = (int) (BackPic.getHeight() * 0.41455);
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(BackPic, 0, 0, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(ProgressColor);
        // The right edge is TopX plus the band width scaled by progress / max: a 200 px-wide
        // bitmap gives a TopX of 30 and a BottomX of 175, so a progress of 40 of 100 ends the fill
        // at 88.
        canvas.drawRect(new RectF(TopX,
                        TopY,
                        (BottomX - TopX) * progress / max + TopX,
                        BottomY),
                paint);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);
        // The label starts at the fill's end with its baseline on the band's bottom edge, so it
        // moves as the level changes.
        if (textIsDisplayable) {
            canvas.drawText(Content + text,
                    (BottomX - TopX) * progress / max + TopX,
                    BottomY,
                    paint);
        }
    }

    public synchronized float getMax() {
        return max;
    }

    /**
     * Unlike Battery.setMax, this neither clamps the current progress nor triggers a redraw.
     */
    public synchronized void setMax(float max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized float getProgress() {
        return progress;
    }

    /**
     * Clamps into 0..max inclusive and calls postInvalidate, which can be used off the UI thread.
     */
    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public String getContent() {
        return Content;
    }

    /**
     * Shown before text in the label on the next redraw; nothing is invalidated here.
     */
    public void setContent(String content) {
        Content = content;
    }

    public int getProgressColor() {
        return ProgressColor;
    }

    public void setProgressColor(int progressColor) {
        ProgressColor = progressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public boolean gettextIsDisplayable() {
        return textIsDisplayable;
    }

    public void settextIsDisplayable(boolean textIsDisplayable) {
        this.textIsDisplayable = textIsDisplayable;
    }

    public Bitmap getBackPic() {
        return BackPic;
    }

    /**
     * Only the drawn image changes; the band keeps the corners computed from the constructor's
     * bitmap.
     */
    public void setBackPic(Bitmap backPic) {
        BackPic = backPic;
    }

}
