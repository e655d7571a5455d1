/*
 * Draws a circular gauge for a value between 0 and max. The constructor reads colours, sizes,
 * style and max from XML attributes. setProgress stores a clamped value and asks for a redraw.
 * onDraw paints the ring, then the progress arc, then the percentage text, all with one reused
 * Paint. STROKE shows progress as an open arc along the ring, FILL as a filled wedge.
 */
package rallatra.topband.lib_ble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrivik.lib_ble.R;

/**
 * Round gauge: a ring in roundColor, an arc in roundProgressColor that grows clockwise from the
 * top with progress / max, and the percentage in the middle.
 */
public class RoundProgressBar extends View {
    public static final int STROKE = 0;
    public static final int FILL = 1;

    private final Paint paint = new Paint();
    private int roundColor;
    private int roundProgressColor;
    private float roundWidth;
    private int textColor;
    private float textSize;
    private boolean textIsDisplayable;
    private int style;
    private int max;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
        // Dimension defaults are raw pixels: a 5 px ring and 15 px text when the attribute is
        // absent.
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, STROKE);
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
        // Recycling returns the TypedArray to the system pool, so every attribute read must come
        // before it.
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All geometry comes from the width alone: the ring is centred at (width/2, width/2) and
        // fits only when the view is at least as tall as it is wide.
        float centre = getWidth() / 2f;
        // Pulling the radius in by half the stroke keeps the stroke inside the view. Width 100 and
        // roundWidth 5 give centre 50 and radius 47.5, so the stroke spans 45 to 50 from the
        // centre.
        float radius = centre - roundWidth / 2;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(roundWidth);
        // The Paint is shared across frames, and the text step leaves it in FILL with zero stroke
        // width, so style, width and colour are set again on every draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(roundColor);
        canvas.drawCircle(centre, centre, radius, paint);

        paint.setColor(roundProgressColor);
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        if (style == FILL) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        // The arc starts at -90 degrees (the top) and sweeps clockwise by 360 * progress / max,
        // computed in float: progress 75 of 100 sweeps 270 degrees. With FILL the arc joins the
        // centre and becomes a wedge.
        canvas.drawArc(oval, -90, 360f * progress / max, style == FILL, paint);

        if (textIsDisplayable) {
            // Stroke width 0 with FILL draws solid glyphs rather than outlined ones.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // Integer division truncates, so progress 2 of max 3 shows 66%; max must be above
            // zero, or this throws ArithmeticException. Adding half the text size to the baseline
            // roughly centres the digits vertically.
            canvas.drawText(100 * progress / max + "%", centre, centre + textSize / 2, paint);
        }
    }

    /**
     * Synchronized with setProgress so a read sees the latest value set from another thread.
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Clamps the value to the range 0 to max and redraws; callable from any thread.
     */
    public synchronized void setProgress(int progress) {
        // With max 100, 150 becomes 100 and -5 becomes 0. postInvalidate queues onDraw on the UI
        // thread.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }
}
