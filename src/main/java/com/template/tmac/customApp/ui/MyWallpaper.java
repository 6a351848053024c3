/*
 * Live wallpaper service whose engine paints a themed background image and then, depending on a
 * stored wallpaper type, either an analog clock or falling particles. SetBitmaps reads the theme
 * index and type from shared preferences, decodes drawables named by a prefix plus that index, and
 * scales them to the surface. Draw paints one frame from those bitmaps, then reschedules itself
 * through a Handler message, so the loop runs until a visibility, surface or destroy callback
 * removes the pending message. Drawing relies on the screen size and Paint set in
 * onSurfaceChanged. A failed frame stops the loop and broadcasts a reset request to the app.
 */
package com.template.tmac.customApp.ui;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.template.tmac.customApp.helpers.Const;
import com.template.tmac.customApp.helpers.Flake;
import com.template.tmac.launcher3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MyWallpaper extends WallpaperService {
    private static final String TAG = "MyWallpaper";

    @Override
    public Engine onCreateEngine() { return new MyWallpaperEngine(); }

    public class MyWallpaperEngine extends Engine implements InitListener {

        /**
         * Reused for every flake in every frame, so the particle loop allocates no matrices while
         * drawing.
         */
        Matrix m = new Matrix();
        private final ArrayList<Flake> flakes = new ArrayList<>();
        /**
         * Candidate bitmaps for restarted flakes; SetBitmaps replaces the list with one holding
         * only the current theme's particle.
         */
        private ArrayList<Bitmap> particles = new ArrayList<>();

        private static final int MSG_UPDATE_TIME = 0;

        /**
         * x and y are the clock face's top-left corner, and centerX and centerY are the pivot the
         * hands rotate around.
         */
        private int x,y,centerX, centerY, clockWidth;

        private Paint handsPaint;
        private Bitmap backgroundImage, backgroundClock, hourHand, minuteHand, secondsHand, particle;
        private int SCREEN_WIDTH, SCREEN_HEIGHT;

        /**
         * Particle settings cached from preferences, so onVisibilityChanged can tell whether they
         * changed while the wallpaper was hidden.
         */
        private int speed,size,density;
        private float screenDensity;
        private int lastSelectedBG;

        private int lastSelectedWallpaperType = Const.WALLPAPER_TYPE_STATIC;
        /**
         * Timestamp of the last particle frame, used to turn wall-clock time into a per-frame
         * step; it is reset whenever drawing restarts so time spent hidden is not applied as one
         * big jump.
         */
        private long prevTime = System.currentTimeMillis();

        /**
         * Runs SetBitmaps on a background thread, then calls the listener on the main thread once
         * decoding is done.
         */
        public class AsyncInitHelper extends AsyncTask<Void, Void, Void> {

            InitListener mInitListener;

            public AsyncInitHelper(InitListener listener) {
                this.mInitListener = listener;
                Log.e("WALLPAPER", "ASYNC START!");
            }

            @Override
            protected Void doInBackground(Void... strings) {
                //Do all time consuming tasks here
                SetBitmaps();
                return null;
            }

            @Override
            protected void onPostExecute(Void lv) {
                super.onPostExecute(lv);

                Log.e("WALLPAPER", "ON POST EXECUTE START!");
                mInitListener.onInitComplete();
            }
        }

        /**
         * Created without an explicit Looper, so messages run on the thread that built the engine;
         * each MSG_UPDATE_TIME draws one frame, and Draw posts the next message.
         */
        private Handler update = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if(msg.what == MSG_UPDATE_TIME) {
                    Draw();
                }
            }
        };

        /**
         * Settings are shared with the rest of the app through a file named after the package,
         * opened in private mode.
         */
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        MyWallpaperEngine() {}

        /**
         * Locks the surface, clears it, draws the background centred, adds the clock or the
         * particles, and posts the frame before scheduling the next call.
         */
        private void Draw() {

            SurfaceHolder surfaceHolder = getSurfaceHolder();
            Canvas canvas = null;

            try{
                canvas = surfaceHolder.lockCanvas();
                if(canvas != null){
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    final Matrix matrix = new Matrix();
                    // Subtraction binds tighter than the shift, so this is half the size
                    // difference: a 1200 px wide image on a 1080 px screen gives (1080 - 1200) >>
                    // 1 = -60, centring the overflow.
                    matrix.setTranslate(SCREEN_WIDTH - backgroundImage.getWidth() >> 1,
                            SCREEN_HEIGHT - backgroundImage.getHeight() >> 1);
                    canvas.drawBitmap(backgroundImage, matrix, handsPaint);

                   if(lastSelectedWallpaperType == Const.WALLPAPER_TYPE_CLOCK) {

                       clockWidth = backgroundClock.getWidth();

                       x = prefs.getInt(Const.POSITION_X_PREF, -1);
                       y = prefs.getInt(Const.POSITION_Y_PREF, -1);

                       // -1 marks "no stored position". The clock is then centred and the result
                       // saved: a 1080x1920 screen with a 400 px face gives x = 540 - 200 = 340
                       // and y = 960 - 200 = 760. The face width is used for both axes.
                       if (x == -1 || y == -1) {

                           x = SCREEN_WIDTH / 2 - clockWidth / 2;
                           y = SCREEN_HEIGHT / 2 - clockWidth / 2;

                           prefs.edit().putInt(Const.POSITION_X_PREF, x).apply();
                           prefs.edit().putInt(Const.POSITION_Y_PREF, y).apply();
                       }

                       centerX = x + (clockWidth / 2);
                       centerY = y + (clockWidth / 2);

                       DrawClockBackground(canvas);
                       DrawMainClockHands(canvas);

                   }else if(lastSelectedWallpaperType == Const.WALLPAPER_TYPE_PARTICLE){
                       long newtime = System.currentTimeMillis();
                       // Elapsed seconds since the last frame; 16 ms between frames gives dt =
                       // 0.016.
                       final float dt = (float) (newtime - prevTime) / 1000.0f;
                       prevTime = newtime;

                       for (int i = 0; i< flakes.size(); i++) {
                           TopToBottom(flakes.get(i), dt, i, canvas);
                       }
                   }
                }

                // Every successful lockCanvas must be paired with this post, or the surface stays
                // locked and nothing more can be drawn.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }

                // Clock and static modes redraw on the next whole second. With delay = 1000 and
                // the time at ...250 ms, diff = 1000 - 250 = 750, so the seconds hand moves on the
                // tick.
                if(lastSelectedWallpaperType == Const.WALLPAPER_TYPE_CLOCK || lastSelectedWallpaperType == Const.WALLPAPER_TYPE_STATIC) {
                    long delay = TimeUnit.SECONDS.toMillis(1);
                    long diff = delay - System.currentTimeMillis() % delay;
                    update.sendEmptyMessageDelayed(MSG_UPDATE_TIME, diff);
                }else{
                    // Particle mode queues the next frame at once, so the frame rate is set by how
                    // fast the handler and surface can go.
                    update.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 0);
                    Log.d("WALLPAPER","SEND MSG_UPDATE_TIME");
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                // Unlocks the canvas even after a failure, so the surface is not left locked.
                if (canvas != null){
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }catch (Exception ex2){ex2.printStackTrace();}
                }

                // Stop drawing and ask the app to reset the wallpaper
                update.removeMessages(MSG_UPDATE_TIME);
                prefs.edit().putBoolean(Const.WALLPAPER_SET_PREF, false).apply();
                Intent intent = new Intent(Const.RESET_WALLPAPER);
                LocalBroadcastManager.getInstance(MyWallpaper.this).sendBroadcast(intent);
            }
        }

        /**
         * Moves one flake for this frame and draws it. Vertical motion scales with dt (speed 200
         * and dt 0.016 move it 3.2 px), while horizontal drift adds angle per frame regardless of
         * dt.
         */
        private void TopToBottom(Flake f , float dt , int i, Canvas c) {

            // With the single bitmap SetBitmaps loads, this index is always 0.
            int randomIndex = (int)(Math.random() * particles.size());

            f.y += f.speed * dt;
            f.x += f.angle;

            // Wraps horizontally with a margin of one flake width. A 20 px flake at x = -21 on a
            // 1080 px screen jumps to 1100, just off the right edge.
            if (f.x < -f.width)
                f.x = SCREEN_WIDTH + f.width;
            else if (f.x > SCREEN_WIDTH + f.width)
                f.x=-f.width;

            // The flake is recycled once it is two of its own heights below the bottom edge, so it
            // leaves the screen fully before it is restarted.
            if (f.y > SCREEN_HEIGHT + f.height*2) {

                if(flakes.size() > density+10)
                    flakes.remove(i);

                f.Restart(SCREEN_WIDTH, SCREEN_HEIGHT, 1, speed, size,particles.get(randomIndex), screenDensity);
            }
            f.rotation += f.rotationSpeed*dt;

            m.setTranslate(f.x,f.y);
            c.drawBitmap(f.bitmap,m,null);

        }

        /**
         * Places the face at the stored corner, or centres it with the same half-difference shift
         * when both coordinates are -1.
         */
        private void DrawClockBackground(Canvas canvas) {
            final Matrix matrix = new Matrix();
            if(x == -1  && y == -1)
            matrix.setTranslate(SCREEN_WIDTH - backgroundClock.getWidth() >> 1,
                    SCREEN_HEIGHT - backgroundClock.getHeight() >> 1);
            else
            matrix.setTranslate(x,y);

            canvas.drawBitmap(backgroundClock, matrix, handsPaint);
        }

        /**
         * Angles are in degrees around each hand's own centre, then each hand is moved so that
         * centre sits on the clock centre. At 3:30 the hour hand is 3*30 + 30*0.5 = 105 and the
         * minute hand 30*6 = 180. Calendar.HOUR runs 0 to 11, so 12 o'clock is 0.
         */
        private void DrawMainClockHands(Canvas canvas) {
            final Calendar calendar = Calendar.getInstance();
            Matrix hourHandMat = new Matrix();
            float hour = calendar.get(Calendar.HOUR);
            float minute = calendar.get(Calendar.MINUTE);
            hourHandMat.postRotate((float) (hour * 30 + minute * 0.5) % 360, hourHand.getWidth() >> 1, hourHand.getHeight() >> 1);
            hourHandMat.postTranslate(centerX - (hourHand.getWidth()>>1), centerY - (hourHand.getHeight()>>1));
            canvas.drawBitmap(hourHand, hourHandMat, handsPaint);

            Matrix minuteMat = new Matrix();
            minuteMat.postRotate((calendar.get(Calendar.MINUTE) * 6) % 360, minuteHand.getWidth() >> 1, minuteHand.getHeight() >> 1);
            minuteMat.postTranslate(centerX - (minuteHand.getWidth()>>1), centerY - (minuteHand.getHeight()>>1));
            canvas.drawBitmap(minuteHand, minuteMat, handsPaint);

            Matrix secondsMat = new Matrix();
            secondsMat.postRotate((calendar.get(Calendar.SECOND) * 6) % 360, secondsHand.getWidth() >> 1, secondsHand.getHeight() >> 1);
            secondsMat.postTranslate(centerX - (secondsHand.getWidth()>>1), centerY - (secondsHand.getHeight()>>1));
            canvas.drawBitmap(secondsHand, secondsMat, handsPaint);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Bitmaps are reloaded only when a stored theme, type or particle setting differs from
            // the cached value. The stored particle settings are strings parsed as integers.
            if(visible) {
                Log.e(TAG, "onVisibilityChanged: Visible");

                if (lastSelectedBG != prefs.getInt(Const.SELECTED_THEME_PREF, 0) ||
                        lastSelectedWallpaperType != prefs.getInt(Const.WALLPAPER_TYPE_SELECTED_PREF, Const.WALLPAPER_TYPE_STATIC) ||
                        speed != Integer.parseInt(prefs.getString(Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_slow))) ||
                        size != Integer.parseInt(prefs.getString(Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_small))) ||
                        density != Integer.parseInt(prefs.getString(Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_low)))) {
                    SetBitmaps();
                }

                prevTime = System.currentTimeMillis();
                update.removeMessages(MSG_UPDATE_TIME);
                // Pending frames are cleared first so that only one update loop is ever queued;
                // the first frame comes after 500 ms.
                update.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 500);

            } else{
                Log.e(TAG, "onVisibilityChanged: Invisible");
                update.removeMessages(MSG_UPDATE_TIME);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if(isPreview())
                Log.e(TAG, "onSurfaceChanged: Preview!");
            else
                Log.e(TAG, "onSurfaceChanged: NOT Preview!");

            SCREEN_WIDTH = width;
            SCREEN_HEIGHT = height;

            // Filtering and antialiasing smooth the scaled and rotated bitmaps drawn with this
            // paint.
            handsPaint = new Paint();
            handsPaint.setFilterBitmap(true);
            handsPaint.setAntiAlias(true);

            SetBitmaps();
            prevTime = System.currentTimeMillis();
            update.removeMessages(MSG_UPDATE_TIME);
            update.sendEmptyMessageDelayed(MSG_UPDATE_TIME,500);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

            if(isPreview())
                Log.e(TAG, "onSurfaceCreated: Preview!");
            else
                Log.e(TAG, "onSurfaceCreated: NOT Preview!");
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

            update.removeMessages(MSG_UPDATE_TIME);
            DestroyBitmaps();

            if(isPreview())
                Log.e(TAG, "onSurfaceDestroyed: Preview!");
            else {
                Log.e(TAG, "onSurfaceDestroyed: NOT Preview!");
                prefs.edit().putBoolean(Const.WALLPAPER_SET_PREF, false).apply();
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            update.removeMessages(MSG_UPDATE_TIME);
            DestroyBitmaps();

            if(isPreview())
                Log.e(TAG, "onDestroy: Preview!");
            else{
                Log.e(TAG, "onDestroy: NOT Preview!");
                prefs.edit().putBoolean(Const.WALLPAPER_SET_PREF, false).apply();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
           super.onCreate(surfaceHolder);

            if(isPreview())
                Log.e(TAG, "onCreate: Preview!");
            else {
                Log.e(TAG, "onCreate: NOT Preview!");
                prefs.edit().putBoolean(Const.WALLPAPER_SET_PREF, true).apply();
            }

        }

        /**
         * Any exception while loading is logged and swallowed, which leaves fields from the
         * previous load or null.
         */
        void SetBitmaps() {
            try {
                Log.e(TAG, "SetBitmaps: Bitmaps Created!");
                // The static fallback matches the field's initial value.
                lastSelectedWallpaperType = prefs.getInt(Const.WALLPAPER_TYPE_SELECTED_PREF, Const.WALLPAPER_TYPE_STATIC);

                screenDensity = getResources().getDisplayMetrics().density;
                final int wallpaperIndex = prefs.getInt(Const.SELECTED_THEME_PREF, 0);

                lastSelectedBG  = wallpaperIndex;
                // The drawable is chosen by name from the theme index: index 3 loads
                // "wallpaper_3", and the clock and particle resources below follow the same
                // pattern.
                backgroundImage = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("wallpaper_" + wallpaperIndex, "drawable", getPackageName()));

                 float scaleFactor = CheckDimensions(backgroundImage.getWidth(),backgroundImage.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT);
                 if (scaleFactor != -1)
                     backgroundImage = Bitmap.createScaledBitmap(backgroundImage, (int) (backgroundImage.getWidth() * scaleFactor), (int) (backgroundImage.getHeight() * scaleFactor), true);

                 Log.e("SET","BITMAPS");
                 // The clock parts get the background's scale factor so that the face and hands
                 // keep their size relative to the image.
                 if(lastSelectedWallpaperType == Const.WALLPAPER_TYPE_CLOCK) {

                     backgroundClock = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ticks_" + wallpaperIndex, "drawable", getPackageName()));
                     hourHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("hour_" + wallpaperIndex, "drawable", getPackageName()));
                     minuteHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("min_" + wallpaperIndex, "drawable", getPackageName()));
                     secondsHand = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("sec_" + wallpaperIndex, "drawable", getPackageName()));

                     if (scaleFactor != 1) {
                         backgroundClock = Bitmap.createScaledBitmap(backgroundClock, (int) (backgroundClock.getWidth() * scaleFactor), (int) (backgroundClock.getHeight() * scaleFactor), true);
                         hourHand = Bitmap.createScaledBitmap(hourHand, (int) (hourHand.getWidth() * scaleFactor), (int) (hourHand.getHeight() * scaleFactor), true);
                         minuteHand = Bitmap.createScaledBitmap(minuteHand, (int) (minuteHand.getWidth() * scaleFactor), (int) (minuteHand.getHeight() * scaleFactor), true);
                         secondsHand = Bitmap.createScaledBitmap(secondsHand, (int) (secondsHand.getWidth() * scaleFactor), (int) (secondsHand.getHeight() * scaleFactor), true);
                     }
                 }else if(lastSelectedWallpaperType == Const.WALLPAPER_TYPE_PARTICLE){
                     speed = Integer.parseInt(prefs.getString(Const.PARTICLE_SPEED_PREF, getString(R.string.value_speed_slow)));
                     size = Integer.parseInt(prefs.getString(Const.PARTICLE_SIZE_PREF, getString(R.string.value_size_small)));
                     density = Integer.parseInt(prefs.getString(Const.PARTICLE_DENSITY_PREF, getString(R.string.value_density_low)));

                     particles = new ArrayList<>();

                     particle = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("particle_" + wallpaperIndex, "drawable", getPackageName()));
                     particles.add(particle);

                     // Old flakes are dropped and exactly density new ones are created from the
                     // one particle bitmap.
                     flakes.clear();

                     if(particles.size() > 0) {
                         addFlakes(density);
                     }
                 }
                prevTime = System.currentTimeMillis();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Returns the factor that makes the bitmap cover the screen. When the bitmap is larger or
         * smaller on both axes, the larger ratio wins (2160x3840 on 1080x1920 gives max(0.5, 0.5)
         * = 0.5). Otherwise the ratio of the axis that is too small is used: 2000x1000 on
         * 1080x1920 gives 1920/1000 = 1.92.
         */
        private float CheckDimensions(int BitmapWidth, int BitmapHeight, int screenWidth, int screenHeight){
            if(BitmapWidth >= screenWidth && BitmapHeight >= screenHeight) return Math.max((float)screenWidth/(float)BitmapWidth,(float)screenHeight/(float)BitmapHeight);
            else if(BitmapWidth <= screenWidth && BitmapHeight <= screenHeight) return Math.max((float)screenWidth/(float)BitmapWidth,(float)screenHeight/(float)BitmapHeight);
            else if(BitmapWidth > screenWidth) return (float)screenHeight/(float)BitmapHeight ;
            else return (float)screenWidth/(float)BitmapWidth;
        }

        /**
         * Each new flake is built from the first particle bitmap plus the cached speed, size,
         * density and screen density.
         */
        void addFlakes(int Qty){
            for (int i=0; i<Qty; i++) flakes.add(Flake.createFlake(SCREEN_WIDTH, SCREEN_HEIGHT, particles.get(0),1, speed, size,density, screenDensity));
        }

        /**
         * Recycles each owned bitmap and nulls the fields, so later loads start fresh. The shared
         * Flake.bitmapMap cache is cleared and dropped only when it holds entries.
         */
        private void DestroyBitmaps()
        {
            update.removeMessages(MSG_UPDATE_TIME);

               if(backgroundClock != null) {
                   backgroundClock.recycle();
                   backgroundClock = null;
               }

               if(hourHand != null) {
                   hourHand.recycle();
                   hourHand = null;
               }

               if(minuteHand != null) {
                   minuteHand.recycle();
                   minuteHand = null;
               }

               if(secondsHand != null) {
                   secondsHand.recycle();
                   secondsHand = null;
               }

               if(backgroundImage != null) {
                   backgroundImage.recycle();
                   backgroundImage = null;
               }

               for(Bitmap bmp: particles){
                   if(bmp != null)
                   bmp.recycle();
               }

               for(Flake flake: flakes){
                  if(flake.bitmap != null) {
                      flake.bitmap.recycle();
                      flake.bitmap = null;
                  }
               }

                if(particle != null) {
                    particle.recycle();
                    particle = null;
                }

                if(Flake.bitmapMap != null && Flake.bitmapMap.size() > 0) {
                    Flake.bitmapMap.clear();
                    Flake.bitmapMap = null;
                }
                Log.e("TAG","DESTROY");
        }

        /**
         * Decodes the theme's background, scales it with CheckDimensions and installs it as the
         * system wallpaper. Errors, including OutOfMemoryError, are only logged.
         */
        private void SetWallpaper(int wallpaperIndex){

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            Bitmap wallpaper;

            try {

                wallpaper = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("wallpaper_" + wallpaperIndex, "drawable", getPackageName()));

                float scaleFactor = CheckDimensions(wallpaper.getWidth(), wallpaper.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT);
                if (scaleFactor != -1)
                 wallpaper = Bitmap.createScaledBitmap(wallpaper, (int) (wallpaper.getWidth() * scaleFactor), (int) (wallpaper.getHeight() * scaleFactor), true);

                wallpaperManager.setBitmap(wallpaper);

                // One offset step on each axis and a desired size equal to the screen keep the
                // launcher from scrolling a wider image.
                wallpaperManager.setWallpaperOffsetSteps(1, 1);
                wallpaperManager.suggestDesiredDimensions(SCREEN_WIDTH, SCREEN_HEIGHT);
                Log.e(TAG, "SetWallpaper: TRUE");
            }
            catch (Exception|OutOfMemoryError ex) {
                ex.printStackTrace();
                Log.e(TAG, "SetWallpaper: FALSE");
            }
        }

        @Override
        public void onInitComplete() {
            prevTime = System.currentTimeMillis();
            Draw();
        }
    }

    public interface InitListener {
        void onInitComplete();
    }
}
