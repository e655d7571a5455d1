/*
 * Draws a battery gauge. It places a background bitmap centred in a quarter of the display width,
 * paints a white frame over an inner rectangle at fixed fractions of that bitmap, and fills that
 * rectangle upward in the progress colour. The constructor reads colour, range, level and
 * background from XML attributes and computes the offset and rectangle once. setProgress and
 * setMax keep the level within 0..max and schedule a redraw, and onDraw turns progress / max into
 * the fill height.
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
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.velrivik.lib_ble.R;

/**
 * 电池电量显示控件
 */

public class Battery extends View {
    private float max;
    private float progress;
    private int BottomX;
    private int BottomY;
    private int TopX;
    private int TopY;
    private int ProgressColor;
    private Bitmap BackPic;
    private Paint paint = new Paint();
    /**
     * Left offset of the background in pixels, shared by the bitmap draw and the rectangle's X
     * coordinates.
     */
    private int x;

    public Battery(Context context) {
        this(context, null);
    }

    public Battery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Battery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.Battery);
        ProgressColor = mTypedArray.getColor(R.styleable.Battery_ProgressColor, Color.GREEN);
        max = mTypedArray.getInteger(R.styleable.Battery_Batterymax, 100);
        progress = mTypedArray.getInteger(R.styleable.Battery_Batteryprogress, 0);
        BackPic = BitmapFactory.decodeResource(this.getContext().getResources(), mTypedArray.getResourceId(R.styleable.Battery_Batterybackground, R.drawable.ic_launcher));
        if (TopX > BottomX) {
            BottomX = TopX;
        }
        if (TopY > BottomY) {
            BottomY = TopY;
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Centres the bitmap in a quarter of the display width: a 1080 px display and a 170 px
        // bitmap give a screenW of 270 and an x of 50.
        int screenW = wm.getDefaultDisplay().getWidth() / 4;
        x = (screenW - BackPic.getWidth()) / 2;
        // The corners are fixed fractions of the bitmap size, with x added to the horizontal ones
        // so they line up with the shifted bitmap.
        TopX = (int) (BackPic.getWidth() * 0.403508772) + x;
        TopY = (int) (BackPic.getHeight() * 0.2397661);
        BottomX = (int) (BackPic.getWidth() * 0.6432748538) + x;
        BottomY = (int) (BackPic.getHeight() * 0.801169591);
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(BackPic, x, 0, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(this.getResources().getColor(android.R.color.white));
        // A white rectangle 5 px larger on every side is painted first, so the unfilled part shows
        // white.
        canvas.drawRect(new RectF((TopX - 5), (TopY - 5), (BottomX + 5), (BottomY + 5)), paint);
        paint.setColor(ProgressColor);
        // The fill's top edge is TopY plus the unfilled share of the height: TopY 40, BottomY 140
        // and progress 25 of 100 give a fill from 115 to 140.
        canvas.drawRect(new RectF(TopX,
                        TopY + (BottomY - TopY) * (1 - progress / max),
                        BottomX,
                        BottomY),
                paint);
    }

    public synchronized float getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
        // Re-applies the clamp, so a progress above the new max is cut down to it and redrawn.
        setProgress(progress);
    }

    public synchronized float getProgress() {
        return progress;
    }

    /**
     * Clamps to 0..max inclusive; postInvalidate allows calls from any thread.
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

    public int getProgressColor() {
        return ProgressColor;
    }

    /**
     * Takes effect on the next redraw; nothing is invalidated here.
     */
    public void setProgressColor(int progressColor) {
        ProgressColor = progressColor;
    }

    public Bitmap getBackPic() {
        return BackPic;
    }

    /**
     * Only the drawn image changes; x and the inner rectangle keep the values computed from the
     * constructor's bitmap.
     */
    public void setBackPic(Bitmap backPic) {
        BackPic = backPic;
    }

}
