/*
 * Animates a dial on a SurfaceView. A background thread repaints about every 50 ms: it fills the
 * surface with a teal colour, draws the dial bitmap centred horizontally, then draws a pointer
 * bitmap rotated about its own centre by the stored angle. surfaceCreated loads the bitmaps,
 * computes their positions and starts the thread, and surfaceDestroyed clears the loop flag and
 * joins it. The canvas field is shared by myDraw and drawBigDial, so drawBigDial only works while
 * myDraw holds the locked canvas.
 */
package rallatra.topband.lib_ble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velrivik.lib_ble.R;

class DialView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private SurfaceHolder holder;
    private Canvas canvas;

    private Thread thread;
    /**
     * Volatile so the draw thread sees the false written by surfaceDestroyed and leaves its loop.
     */
    private volatile boolean flag;

    private Paint paint;
    private Rect bgRect;

    // 大表盘
    private Bitmap bigDialBmp;
    private Bitmap bigPointerBmp;
    private int bigDialX;
    private int bigDialY;
    private int bigPointerX;
    private int bigPointerY;
    private int bigDialDegrees;
    private TypedArray mTypedArray;


    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);


        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.DialView);


        holder = this.getHolder();
        holder.addCallback(this);

        paint = new Paint();
        paint.setColor(Color.argb(255, 0, 204, 204));
        paint.setTextSize(22);
    }

    public void myDraw() {
        try {
            // With bgRect null, the whole surface is locked; lockCanvas returns null when the
            // surface is not ready, and that frame is skipped.
            canvas = holder.lockCanvas(bgRect);
            if (canvas != null) {
                canvas.drawColor(Color.argb(255, 0, 204, 204));
                drawBigDial();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Unlocks only a canvas that was obtained, so the post stays paired with the lock even
            // when drawing throws.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }


    /************************* 以下绘制大表盘 ************************/

    public void drawBigDial() {

        canvas.drawBitmap(bigDialBmp, bigDialX, bigDialY, paint);

        canvas.save();
        // The angle is taken modulo 200 before rotating, so a value of 250 turns the pointer by 50
        // degrees.
        canvas.rotate((bigDialDegrees % 200), (bigPointerX + bigPointerBmp.getWidth() / 2),
                (bigPointerY + bigPointerBmp.getHeight() / 2));
        canvas.drawBitmap(bigPointerBmp, bigPointerX, bigPointerY, paint);

        // Pairs with save and removes the rotation before the canvas is posted.
        canvas.restore();
    }

    @Override
    public void run() {
        while (flag) {
            long start = System.currentTimeMillis();
            myDraw();
            long end = System.currentTimeMillis();
            try {
                // Pads each frame to 50 ms: a frame that took 12 ms sleeps 38 ms, and one that
                // took 50 ms or more goes straight to the next.
                if (end - start < 50) {
                    Thread.sleep(50 - (end - start));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The attribute array is read and recycled on the first surfaceCreated only; a recreated
        // surface keeps that dial bitmap.
        if (bigDialBmp == null) {
            bigDialBmp = BitmapFactory.decodeResource(getResources(), mTypedArray.getResourceId(R.styleable.DialView_DialViewbackground, R.drawable.ic_launcher));
            mTypedArray.recycle();
        }

        bigPointerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);


        // Positions use getWidth, which is known once the surface exists; the pointer is centred
        // over the dial's horizontal middle.
        bigDialX = (getWidth() - bigDialBmp.getWidth()) / 2;
        bigDialY = 0;

        bigPointerX = bigDialBmp.getWidth() / 2 - bigPointerBmp.getWidth() / 2 + bigDialX;
        bigPointerY = 0;

        flag = true;
        thread = new Thread(this);
        thread.start();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int arg0, int arg1, int arg2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends the draw loop after its current frame and waits for it, so nothing draws on the
        // destroyed surface.
        flag = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getBigDialDegrees() {
        return bigDialDegrees;
    }

    public void setBigDialDegrees(int bigDialDegrees) {
        // Negative angles are stored as 0; the draw thread picks up the value on its next frame.
        this.bigDialDegrees = (bigDialDegrees < 0 ? 0 : bigDialDegrees);
    }


}
