/*
 * Shows a live MJPEG feed fetched over HTTP on a SurfaceView whose height follows its width
 * through a fixed ratio. setSource stores the address and starts an AsyncTask that opens the
 * connection, decodes frames one by one through MjpegStream and draws each one scaled to the whole
 * surface. The surface callbacks gate drawing through surfaceDone, stop playback when the surface
 * goes, and restart it when the surface returns after first repainting the last decoded frame.
 * mRun is the shared switch: startPlayback sets it, and stopPlayback, stream or drawing errors and
 * surface loss clear it, which ends the loop.
 */
package com.renvofen.jlcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvofen.jlcam.ex.LogCach;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MjpegPlayerView extends SurfaceView implements SurfaceHolder.Callback {

    private Context context;
    private MjpegViewThread thread;
    private MjpegStream mIn = null;
    /**
     * Written on the UI thread and read by the background loop, so it must stay volatile, as must
     * surfaceDone.
     */
    private volatile boolean mRun = false;
    private volatile boolean surfaceDone = false;
    /**
     * Last decoded frame; it is kept after playback stops so surfaceCreated can repaint it, and it
     * is cleared when a new task starts.
     */
    private Bitmap bitmap = null;
    private String url;
    private float viewRatio = 16f / 9f; // 宽高比例
    /**
     * Target rectangle for every frame, set to the full surface size in surfaceChanged, so frames
     * are stretched to fill the surface whatever their own size.
     */
    private Rect dstRect=new Rect();

    public MjpegPlayerView(Context context) {
        super(context);
        this.context=context;
        init(context);
    }

    public MjpegPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init(context);
    }

    public MjpegPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init(context);
    }

    public MjpegPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        init(context);
    }

    /**
     * Width divided by height; only the measured height changes, e.g. 4f / 3f on a 1200 px wide
     * view gives 900 px.
     */
    public void setViewRatio(float ratio){
        this.viewRatio=ratio;
        requestLayout(); // 重新布局
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored and height follows width alone, e.g. 1920 wide at 16:9 gives
        // 1080.
        int height = Math.round(width / viewRatio); // 根据宽高比计算高度
        setMeasuredDimension(width, height);
    }

    private void init(Context context) {

        getHolder().addCallback(this);
        setFocusable(true);

    }

    public void startPlayback() {
       try{
           // A running task is left as is, so a url set meanwhile only takes effect after a stop
           // and restart.
           if (mRun) { return; }

           stopPlayback(); // Make sure
           mRun = true;

           thread = new MjpegViewThread(this.getHolder(), context);
           thread.execute();
       }catch (Exception e){
           e.printStackTrace();
       }

    }

    public void stopPlayback() {
        // A task still opening its stream sees mRun cleared and ends once the stream is open.
        mRun = false;
        // Cancelling and closing happen only once the task has opened its stream; before that,
        // clearing mRun is what ends it.
        if(mIn != null && thread != null){
            try{
                // Cancelling with interruption leads to onCancelled, which disconnects the HTTP
                // connection.
                thread.cancel(true);
                mRun = false;
                this.mIn.close();
                this.thread=null;
            }catch (Exception e){
                e.printStackTrace();
            }

        }


    }

    public class MjpegViewThread extends AsyncTask<Void, Void, Void> {
        private SurfaceHolder mSurfaceHolder;
        private HttpURLConnection connection;
       public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
            mSurfaceHolder = surfaceHolder;
        }
        @Override
        protected void onPreExecute() {

        }

        /**
         * Opens the current url on the background thread; any failure is logged and yields null
         * instead of throwing.
         */
        private MjpegStream open() {
            MjpegStream res = null;
            try {
                if (connection!=null){
                    connection.disconnect();
                }
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                res = new MjpegStream(new BufferedInputStream(connection.getInputStream()));
            } catch (Exception e) {
                LogCach.INSTANCE.write(e.toString());
            }
            return res;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Canvas c = null;

            Paint p = new Paint();

           bitmap=null;

            mIn = open();
            // A failed open clears mRun via onError, so the loop below never runs and only the
            // disconnect step follows.
            if (mIn == null){
                onError();
            }

            // Busy-waits while the surface is not available
            while (mRun) {
                if(surfaceDone) {
                    try {
                        try {
                            bitmap = mIn.readMjpegFrame();
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogCach.INSTANCE.write(e.toString());
                            // the stream broke: playback ends
                            onError();
                            break;
                        }
                        // A frame that decodes to null is skipped without touching the canvas, and
                        // reading resumes.
                        if(bitmap==null){
                            continue;
                        }
                        c = mSurfaceHolder.lockCanvas();

                        if (bitmap != null) c.drawBitmap(bitmap, null, dstRect, p);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogCach.INSTANCE.write(e.toString());
                        onError();
                    } finally {
                      try {
                          if (c != null) {
                              // c is cleared before unlocking so that a later pass ending in
                              // continue, which also runs this finally, does not post the same
                              // canvas twice.
                              Canvas locked = c;
                              c = null;
                              mSurfaceHolder.unlockCanvasAndPost(locked);
                          }
                      }catch (Exception e){
                          e.printStackTrace();
                          LogCach.INSTANCE.write(e.toString());
                      }

                    }
                }
            }
            // Playback may have stopped while the stream was opening: its connection goes too.
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }

        /**
         * 取消异步任务
         */
        @Override
        protected void onCancelled() {
            if(connection!=null){
                connection.disconnect();
            }

        }

        /**
         * Runs on the background thread, so stopPlayback cancels this very task and closes the
         * stream it reads.
         */
        private void onError(){
            stopPlayback();
            mRun=false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        dstRect.set(0,0,width,height);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so the loop stops locking the canvas of a surface that is going away.
        surfaceDone = false;
        stopPlayback();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDone = true;
        saveLastFrame(holder);

        // Playback resumes by itself when the surface returns, provided a url was set earlier.
        if (!TextUtils.isEmpty(url)) {
            startPlayback();
        }
    }

    /**
     * Repaints the latest frame onto a fresh surface so it does not stay blank until the stream
     * delivers; any error, including a canvas that could not be locked, is only printed.
     */
    private void saveLastFrame(SurfaceHolder holder){
        Canvas c = null;
        try {
            c = holder.lockCanvas();
            synchronized (holder) {
               if(bitmap!=null){
                    c.drawBitmap(bitmap,null,dstRect,new Paint());
                }
            }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
            if (c != null) holder.unlockCanvasAndPost(c);
        }


    }
    public void setSource(String url) {
        // null is ignored; any other value, even an empty one, replaces the url and starts
        // playback, which returns early if a task is already running.
        if (url != null) {
           this.url = url;
            startPlayback();
        }
    }

    public void destroy(){
        stopPlayback();
        // Asks LogCach to save the error text the task wrote.
        LogCach.INSTANCE.save();
    }
}
