package com.peltera.watchface.carbongears.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * These ids are keys in the complication SparseArrays, not indices into them, so they need not
     * be contiguous. isCompActive and the position tables handle exactly these ids.
     */
    public static final int COMPLICATION_IDS[] = {0, 1, 2, 5};
    /*
     * Complication, Background, Plate & Digital Ambient Images
     */
    private Bitmap maskBitmap;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap plateAmbientBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap dateAmbientPlateBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap glassBitmap;
    private Bitmap palletBitmap;
    private Bitmap digitalPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap plateBitmap;
    private Bitmap outerRingBitmap;
    private Bitmap outerRingShadowBitmap;
    private Bitmap ticksBitmap;
    private Bitmap ticksBackgroundBitmap;
    private Bitmap largeGearBitmap;
    private Bitmap largeGearShadowBitmap;
    private Bitmap smallGearBitmap;
    private Bitmap smallGearShadowBitmap;
    private Bitmap numbersBitmap;
    /*
     * Widget Bitmaps
     */
    private Bitmap emptyWatch;
    private Bitmap widgetBitmap;
    /*
     * Complication Bitmaps
     */
    private Bitmap canvasMaskBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap stepCounterBitmap;
    /*
     * Watch Hand Bitmaps
     */
    private Bitmap centerBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap secondHandColorBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    /*
     * Paints
     */
    private Paint digitalHourPaint;
    private Paint digitalColonPaint;
    private Paint digitalMinutePaint;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;
    private Paint datePaint;
    private Paint watchBatteryTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint weatherTextPaint;
    private Paint stepTextPaint;
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherBitmapPaint;
    private Paint backgroundBitmapPaint;
    private Paint tickPaint;
    /*
     * Animations
     */
    private SparseArray<Float> tempAnimateArray;
    private SparseArray<Boolean> isAnimatingArray;
    private SparseArray<Boolean> isArrivingArray;
    private SparseArray<Boolean> isCompActiveArray;
    //Text Strings
    private String digital_mAmString;
    private String digital_mPmString;
    private String tempDate;
    private String tempStep;
    //Shadows
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    //Scale + Dimensions
    private float scale;
    private int screenWidth;
    private int screenHeight;
    //Sharedpref
    private SharedPreferences sharedPrefs;
    /*
     * Misc.
     */
    private boolean isRound;
    private boolean isWidget; // No Animations
    private Context context;
    //Center
    private float mCenterX;
    private float mCenterY;
    //Widget
    private int screenSize;
    private boolean drawClock;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;


    public void setPaintTextSizes() {
        context.getResources();
        isRound = true;

        resetTextPaint(digitalHourPaint, 110, 23);
        resetTextPaint(digitalMinutePaint, 60, 23);
        resetTextPaint(digitalAmPmPaint, 41, 10);
        resetTextPaint(digitalSecondsPaint, 45, 11);
        resetTextPaint(digitalColonPaint, 74, 27);
        resetTextPaint(watchBatteryTextPaint, 70, 17);
        resetTextPaint(phoneBatteryTextPaint, 70, 17);
        resetTextPaint(weatherTextPaint, 75, 17);
        resetTextPaint(stepTextPaint, 75, 18);
    }

    private synchronized void resetTextPaint(Paint paint, int textSize, int acuTextSize) {
        // Text size scales linearly from a 300-pixel-wide reference face: on a 450-wide screen the
        // factor is 1.5, so an acuTextSize of 23 becomes 34.5. The textSize argument is never
        // read; only acuTextSize sets the size.
        float scaleSize = screenWidth / 300.0f;
        float scaleSizeConstant = (float) acuTextSize;
        paint.setTextSize(scaleSize * scaleSizeConstant);
    }

    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        // SRC_ATOP tints only the non-transparent pixels of the icon bitmaps, so their shapes are
        // kept while the colour changes.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint.setColorFilter(colorFilter);
    }

    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    private String getAmPmString(int amPm) {
        // Any value other than 0 selects the PM string.
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    private boolean isCompActive(int complicationId) {
        switch (complicationId) {
            case 0:
                // Each slot counts as active when its built-in feature switch or its third-party
                // switch is on. Ids outside COMPLICATION_IDS are never active.
                return (sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital", false));
            case 1:
                return (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDate", false));
            case 2:
                return (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false));
            case 5:
                return (sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompStep", false));
            default:
                return false;
        }
    }

    public void scaleAllImages() {
        // drawClock stays false while the fields are being rebuilt and becomes true only at the
        // end, so callers that check it can skip drawing a face with half-built bitmaps or arrays.
        drawClock = false;
        screenHeight = screenSize;
        screenWidth = screenSize;

        mCenterX = screenWidth / 2f;
        mCenterY = screenHeight / 2f;

        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

        tempAnimateArray = new SparseArray<>(COMPLICATION_IDS.length);
        isAnimatingArray = new SparseArray<>(COMPLICATION_IDS.length);
        isArrivingArray = new SparseArray<>(COMPLICATION_IDS.length);
        isCompActiveArray = new SparseArray<>(COMPLICATION_IDS.length);

        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            isAnimatingArray.put(COMPLICATION_ID, false);
        }

        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            // Every complication starts in the arriving state with no animation running, paired
            // with the off-screen start positions set near the end of this method.
            isArrivingArray.put(COMPLICATION_ID, true);
        }

        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            // Active state is read once from the preferences here. A later preference change is
            // not seen until scaleAllImages runs again.
            isCompActiveArray.put(COMPLICATION_ID, isCompActive(COMPLICATION_ID));
        }

        // Complication centres and sizes are fractions of the screen, so on a 400-pixel screen
        // complication 2 centres at x of about 84.3 and y of 200.
        compXCenterArray.put(0, screenWidth * 0.5f); //0.5000f
        compXCenterArray.put(1, screenWidth * 0.5f); //0.5000f
        compXCenterArray.put(2, screenWidth * 0.2108027f); //0.2108027f
        compXCenterArray.put(5, screenWidth * 0.790697674f);

        compYCenterArray.put(0, screenHeight * 0.183045760f); //0.183045760f
        compYCenterArray.put(1, screenHeight * 0.822205542f); //0.822205542f
        compYCenterArray.put(2, screenHeight * 0.5f); //0.5f
        compYCenterArray.put(5, screenHeight * 0.5f); //0.5f

        compWidthArray.put(0, screenWidth * 0.242310580f); //0.242310580f
        compWidthArray.put(1, screenWidth * 0.456864200f); //0.456864200f
        compWidthArray.put(2, screenWidth * 0.1807952f); //0.1807952f
        compWidthArray.put(5, screenWidth * 0.1807952f); //0.1807952f

        compHeightArray.put(0, screenHeight * 0.049512380f); //0.049512380f
        compHeightArray.put(1, screenHeight * 0.048762190f); //0.048762190f
        compHeightArray.put(2, screenHeight * 0.075768940f); //0.075768940f
        compHeightArray.put(5, screenHeight * 0.075768940f); //0.075768940f


        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        setThemeOptionsColor();
        setAmbientScreenColors();
        setNumbers();

        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background), screenWidth, false);
        glassBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_glass), screenWidth, false);
        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);
        outerRingBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_outer_ring), screenWidth, false);
        outerRingShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_outer_ring_shadow), screenWidth, false);
        ticksBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks), screenWidth, false);
        ticksBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks_bg), screenWidth, false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        largeGearBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_gear_large), screenWidth, false);
        largeGearShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_gear_large_shadow), screenWidth, false);
        smallGearBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_gear_small), screenWidth, false);
        smallGearShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_gear_small_shadow), screenWidth, false);
        plateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_plate), screenWidth, false);
        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital), screenWidth, false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date), screenWidth, false);
        plateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_plate_ambient), screenWidth, false);
        digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital_ambient), screenWidth, false);
        dateAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date_ambient), screenWidth, false);

        centerBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center),
                screenWidth, false
        );

        hourHandBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour),
                screenWidth, false
        );

        minuteHandBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute),
                screenWidth, false
        );

        hourHandColorBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_color),
                screenWidth, false
        );

        minuteHandColorBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_color),
                screenWidth, false
        );

        secondHandBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second),
                screenWidth, false
        );

        secondHandColorBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_color),
                screenWidth, false
        );

        hourHandAmbientBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient),
                screenWidth, false
        );

        minuteHandAmbientBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient),
                screenWidth, false
        );

        hourHandShadowBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow),
                screenWidth, false
        );

        minuteHandShadowBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow),
                screenWidth, false
        );

        secondHandShadowBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow),
                screenWidth, false
        );

        if (isWidget) setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        // Icons are sized from the complication slot height rather than the screen width. For
        // example, a 400-pixel screen gives a slot 2 height of about 30.3, so the icon is about
        // 21.2 high.
        watchIconBitmap = scaleBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),
                compHeightArray.get(2) * 0.7f, true
        );

        phoneIconBitmap = scaleBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),
                compHeightArray.get(2) * 0.7f, true
        );

        stepCounterBitmap = scaleBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_step_counter),
                compHeightArray.get(5) * 0.80f, true
        );

        maskBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask),
                screenWidth, false
        );

        setWeather();

        canvasMaskBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask),
                screenWidth, false
        );

        // Shadow offsets are in mask-image pixels, multiplied by scale so they shrink or grow with
        // the face. The second hand's shadow is offset further than the hour and minute shadows.
        hourShadowX = 6 * scale;
        hourShadowY = 9 * scale;

        minuteShadowX = 6 * scale;
        minuteShadowY = 9 * scale;

        secondShadowX = 8 * scale;
        secondShadowY = 12 * scale;

        // When animation is on, each complication starts a quarter of its plate size off the
        // nearest screen edge: the digital plate above the top, the date plate below the bottom,
        // and the side plates past the left and right edges. This runs after the plates are scaled
        // because it needs their sizes. Widgets and always-ambient mode keep the resting positions
        // set above.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            compYCenterArray.put(0, (0 - (digitalPlateBitmap.getHeight()) * 0.250f));
            compYCenterArray.put(1, (screenHeight + datePlateBitmap.getHeight() * 0.250f));
            compXCenterArray.put(2, (0 - (plateBitmap.getWidth()) * 0.250f));
            compXCenterArray.put(5, (screenWidth + (plateBitmap.getWidth()) * 0.250f));
        }

        drawClock = true;
    }

    private void setImageScale(Resources resources, int id) {
        Log.d("DrawWatchFace", "setImageScale()");
        Bitmap tempScaleBitmap;
        backgroundBitmap = BitmapFactory.decodeResource(resources, id);

        tempScaleBitmap = backgroundBitmap;

        // The mask resource's decoded width sets the global scale factor that every later
        // scaleImage and shadow offset depends on, so this must run before any other image is
        // scaled. For example, a 400-wide screen and an 800-wide mask give a scale of 0.5.
        scale = ((float) screenWidth / (float) tempScaleBitmap.getWidth());

        Log.d("DrawWatchFace", "screenWidth:" + screenWidth);
        Log.d("DrawWatchFace", "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d("DrawWatchFace", "Image Scale:" + scale);

        // The decoded mask is only needed for its width. backgroundBitmap is reassigned with a
        // scaled image right after setImageScale returns, so recycling it here frees the temporary
        // decode.
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With checkSize set, an image is only rescaled when it is wider than screenSize + 1, and
     * otherwise returned as it is. Without checkSize it is always rescaled by scale. Both paths
     * scale by the global scale factor, not by the screenSize argument.
     */
    private Bitmap scaleImage(Bitmap bitmap, int screenSize, boolean checkSize) {
        if (checkSize) {
            return bitmap.getWidth() > (screenSize + 1) ?
                    Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                            (int) (bitmap.getHeight() * scale), true) : bitmap;
        } else {
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        }
    }

    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        // The cached date and step strings are cleared so the next draw does not reuse values from
        // before the reset.
        tempDate = "";
        tempStep = "";
    }

    public void setLiveWallpaper(Canvas canvas, float xC) {
        if (canvas != null) {
            try {
                // A wallpaperSize of 0 centres the watch on the caller's x; any other value
                // centres it on the canvas. Placement 2 sits near the top, placement 3 at about
                // two thirds of the height, and any other value near the bottom.
                float x = sharedPrefs.getInt("wallpaperSize", 1) == 0 ? xC : canvas.getWidth() / 2;
                float y;

                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    y = (0 + (canvas.getHeight() * 0.025f) + emptyWatch.getHeight() / 2);
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    y = (canvas.getHeight() * 0.660f) - emptyWatch.getHeight() / 2;
                } else {
                    y = (canvas.getHeight() - canvas.getHeight() * 0.140f) - emptyWatch.getHeight() / 2;
                }

                canvas.drawBitmap(palletBitmap, x - palletBitmap.getWidth() / 2, y - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, x - emptyWatch.getWidth() / 2, y - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getWidgetBitmap() {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        int bitmapWidth = widgetBitmap.getWidth();

        // The widget bitmap is returned unscaled when the display's longer side is larger than it.
        // Otherwise it is scaled to a square of that longer side. The method returns null if
        // scaling fails.
        if (larger(screenWidth, screenHeight) > bitmapWidth) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, larger(screenWidth,
                        screenHeight), larger(screenWidth, screenHeight), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setupWidgetImage(int widgetImage) {
        // Widget frame images are requested at 1.48 times screenSize. An unlisted widgetImage
        // value leaves emptyWatch unchanged.
        float resourceScaleFactor = 1.48f;
        switch (widgetImage) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * resourceScaleFactor);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * resourceScaleFactor);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * resourceScaleFactor);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * resourceScaleFactor);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * resourceScaleFactor);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * resourceScaleFactor);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * resourceScaleFactor);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * resourceScaleFactor);
                break;
        }
    }

    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void drawTicks(Canvas canvas) {
        // The ticks span from 50 pixels inside the edge on screens wider than 300 pixels, and from
        // 10 pixels inside on smaller ones, out to the radius mCenterX. min and max keep the inner
        // radius no larger than the outer one.
        float innerTickRadius = Math.min(screenSize > 300 ? mCenterX - 50f : mCenterX - 10f, mCenterX);
        float outerTickRadius = Math.max(screenSize > 300 ? mCenterX - 50f : mCenterX - 10f, mCenterX);

        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            // The 12 ticks are 30 degrees apart, starting at 12 o'clock. Using sin for x and -cos
            // for y turns the angle clockwise from the top in screen coordinates.
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

}
