package com.peltera.watchface.carbongears.watchface;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.utils.DateFormatter;
import com.peltera.watchface.carbongears.utils.PelteraData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Draws the clock face onto a Canvas, either as a watch face or as a widget. In widget mode there
 * is no receiver registration, no second hand and no repeating refresh. Also receives Google API
 * connection callbacks.
 */
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    private PelteraData pelteraData;

    private Context context;

    private Bitmap watchIconBitmap, phoneIconBitmap;
    private Bitmap hourHandBitmap, minuteHandBitmap, secondHandBitmap,
            hourHandShadowBitmap, minuteHandShadowBitmap, secondHandShadowBitmap,
            hourHandColorBitmap, minuteHandColorBitmap, secondHandColorBitmap,
            hourHandAmbientBitmap, minuteHandAmbientBitmap;
    private Calendar analogCalendar;

    private DateFormat dateFormat;
    private SimpleDateFormat dayOfWeekFormat;
    private Bitmap backgroundBitmap;
    private Bitmap ticksBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap dateAmbientPlateBitmap;
    private Bitmap plateBitmap;
    private Bitmap plateAmbientBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap numbersBitmap;
    private Bitmap centerBitmap;
    private Bitmap maskBitmap;
    private Bitmap emptyWatch;

    private Paint ambientColorTintPaint;
    private Paint backgroundPaint;
    private Paint clockHandBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint numbersBitmapPaint;

    private Matrix handHourMatrix;
    private Matrix handMinuteMatrix;
    private Matrix handSecondMatrix;
    private Matrix handHourMatrixShadow;
    private Matrix handMinuteMatrixShadow;
    private Matrix handSecondMatrixShadow;

    private int backgroundRotateDegree;
    private SparseArray<Float> compHeightArray;

    private float mCenterX;
    private float mCenterY;

    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;

    private boolean isWidget;
    private Bitmap digitalPlateBitmap;
    private Bitmap weatherIconBitmap;

    private int tempInFahrenheit;
    private int tempInCelcius;
    private int dateLines;
    private boolean isLiveWallpaper;
    private String dateString1;
    private Calendar digitalCalendar;
    private String currentTemp;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;

    private boolean drawClock;
    private boolean isAbrev;
    private boolean isWatchfaceReady;

    private Handler mHandler;
    private Runnable refreshWatchRunnable;
    private Bitmap stepCounterBitmap;
    private boolean stepsRequested;

    // Splits text into three lines of words, each line filled up to a character limit
    private ArrayList<String> setLongText(int maxLines, String text) {
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<String> slist = new ArrayList<>(Arrays.asList(text.split(" ")));
        ArrayList<Integer> pos;
        String end = "";
        int numChar = 9;

        if (maxLines == 1) {
            numChar = 20;
        }

        // Empty input returns an empty list, not three blank lines.
        if (text.length() < 1) {
            return strings;
        }

        for (int k = 0; k < 3; k++) {
            end = "";
            pos = new ArrayList<>();
            if (slist.size() >= 1) {
                // Once a word does not fit, this flag stops later, shorter words from being pulled
                // forward onto the same line, so word order is kept.
                boolean code = true;
                for (int i = 0; i < slist.size(); i++) {
                    if (end.length() == 0) {
                        end += slist.get(i);
                        pos.add(i);
                    } else if (end.length() + slist.get(i).length() <= numChar && code) {
                        end += " " + slist.get(i);
                        pos.add(i);
                    } else {
                        code = false;
                    }
                }
                if (pos.size() >= 1) {
                    // Removes indices from highest to lowest so that earlier removals do not shift
                    // the positions still waiting to be removed.
                    Collections.reverse(pos);
                    for (int l : pos) {
                        slist.remove(l);
                    }
                }
            }
            if (end.length() >= 1) {
                strings.add(end);
            } else {
                strings.add("");
            }
        }
        return strings;
    }

    /**
     * Complications always draw when interactive. In ambient mode they draw only if
     * isDrawCompsSwitch is on.
     */
    private boolean drawComps() {
        return (!sharedPrefs.getBoolean("inAmbientMode", false)) ||
                (sharedPrefs.getBoolean("isDrawCompsSwitch", true));
    }

    private void drawDigital(Canvas canvas) {
        drawComplications(0, canvas);

        drawComplications(1, canvas);

        drawComplications(2, canvas);

        drawComplications(5, canvas);
    }

    private void drawAnalog(Canvas canvas, Time mTime) {
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);
        // Fractional seconds, for example 12 s and 500 ms gives 12.5, used only when smooth sweep
        // is enabled.
        float secMillis =
                analogCalendar.get(Calendar.SECOND) + (analogCalendar.get(Calendar.MILLISECOND) / 1000f);
        // Each second is 6 degrees. The ticking mode uses whole seconds, so the hand jumps; smooth
        // mode uses fractional seconds, so 12.5 s gives 75 degrees.
        float secRot = (
                !sharedPrefs.getBoolean("isSmoothSwitch", false) ?
                        ((float)analogCalendar.get(Calendar.SECOND)) :
                        secMillis
        ) * 6f;
        int minutes = analogCalendar.get(Calendar.MINUTE);
        int minutesInt = analogCalendar.get(Calendar.MINUTE);
        int hourInt = analogCalendar.get(Calendar.HOUR);

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hourInt1 = analogCalendar.get(Calendar.HOUR);
            int minuteInt = analogCalendar.get(Calendar.MINUTE);
            int secondInt = analogCalendar.get(Calendar.SECOND);

            // Hour hand: 30 degrees per hour plus 0.5 degrees per minute. For example, 3:30 gives
            // 90 + 15 = 105. Calendar.HOUR is 0 to 11, so the result stays below 360.
            int hourRot = (int) ((hourInt1 * 30) + (minuteInt * 0.5f));
            int minRot = ((int) (minuteInt * 6f));

            // screenMode 0 selects the reduced ambient hands. Any other value keeps the full hands
            // in ambient mode too. isAlwaysAmbient applies the same choice while interactive.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == 0) {
                    analogAmbient(canvas, hourRot, minRot);
                } else {
                    analogNonAmbient(canvas, hourRot, minRot, secRot);
                }
            } else {
                if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if (sharedPrefs.getInt("screenMode", 0) == 0) {
                        analogAmbient(canvas, hourRot, minRot);
                    } else {
                        analogNonAmbient(canvas, hourRot, minRot, secRot);
                    }
                } else {
                    analogNonAmbient(canvas, hourRot, minRot, secRot);
                }
            }
        }
    }


    /**
     * Outline-only hands plus a black centre dot with a white ring. No shadows and no second hand
     * are drawn.
     */
    private void analogAmbient(Canvas canvas, int hourRot, int minRot) {
        handHourMatrix.reset();
        // Pivots each hand at the bottom centre of its bitmap, then translates so that pivot lands
        // on the face centre. The ambient bitmaps reuse the geometry of the normal hands, so their
        // sizes must match.
        handHourMatrix.setRotate(hourRot, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1f);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2),
                mCenterY - (hourHandBitmap.getHeight() * 1f));

        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minRot, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1f);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2),
                mCenterY - (minuteHandBitmap.getHeight() * 1f));

        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        // The dot radius is 4.5% of half the canvas width.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.045f, ambientColorTintPaint);

        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.045f, ambientColorTintPaint);
    }

    /**
     * Each hand is drawn in three layers: an offset shadow, then the base bitmap, then the tinted
     * colour layer with the same matrix. The centre cap is drawn last so it covers the hand
     * pivots.
     */
    private void analogNonAmbient(Canvas canvas, int hourRot, int minRot, float secRot) {

        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hourRot, hourHandShadowBitmap.getWidth() / 2,
                hourHandShadowBitmap.getHeight() * 1f);
        handHourMatrix.setRotate(hourRot, hourHandBitmap.getWidth() / 2,
                hourHandBitmap.getHeight() * 1f);

        handHourMatrixShadow.postTranslate(mCenterX - (hourHandShadowBitmap.getWidth() / 2) + hourShadowX,
                mCenterY - (hourHandShadowBitmap.getHeight() * 1f) + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2),
                mCenterY - (hourHandBitmap.getHeight() * 1f));

        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minRot, minuteHandShadowBitmap.getWidth() / 2,
                minuteHandShadowBitmap.getHeight() * 1f);
        handMinuteMatrix.setRotate(minRot, minuteHandBitmap.getWidth() / 2,
                minuteHandBitmap.getHeight() * 1f);

        handMinuteMatrixShadow.postTranslate(mCenterX - (minuteHandShadowBitmap.getWidth() / 2) + minuteShadowX,
                mCenterY - (minuteHandShadowBitmap.getHeight() * 1f) + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2),
                mCenterY - (minuteHandBitmap.getHeight() * 1f));

        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);


        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget()) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();

            // The second hand pivots at 84% of its height, so a tail extends past the centre,
            // unlike the hour and minute hands, which pivot at the bottom edge.
            handSecondMatrixShadow.setRotate(secRot, secondHandShadowBitmap.getWidth() / 2,
                    secondHandShadowBitmap.getHeight() * 0.84f);
            handSecondMatrix.setRotate(secRot, secondHandBitmap.getWidth() / 2,
                    secondHandBitmap.getHeight() * 0.84f);

            handSecondMatrixShadow.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2) + secondShadowX,
                    mCenterY - (secondHandBitmap.getHeight() * 0.84f) + secondShadowY);
            // The X offset uses the width of the shadow bitmap and the Y offset uses the height of
            // the main bitmap. This relies on the shadow bitmap and the main bitmap having the
            // same dimensions.
            handSecondMatrix.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2),
                    mCenterY - (secondHandBitmap.getHeight() * 0.84f));

            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }

        canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth() / 2),
                mCenterY - (centerBitmap.getHeight() / 2), backgroundPaint);
    }
    /**
     * Numbers show when interactive and isNumbersSwitch is on. In ambient mode they show only if
     * screenMode is non-zero as well.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) != 0) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2),
                            (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2),
                        (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
            }
        }
    }


    /**
     * Widgets skip receiver registration. isWatchfaceReady turns true after the first call,
     * whether the face is visible or hidden.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget()) {
                registerReceiver();
            }
            initFormats();
        } else {
            if (!isWidget()) {
                unregisterReceiver();
            }
        }

        isWatchfaceReady = true;
    }

    /**
     * The formats share digitalCalendar, so its time zone, set in setTimeZones, applies to the
     * formatted day and date.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("DrawWatchFace", "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("DrawWatchFace", "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("DrawWatchFace", "connectionFailed GoogleAPI");
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Rotates the background backwards. When it reaches -360 or below it resets to 0, and any
     * overshoot past -360 is discarded.
     */
    private void setBackgroundRotateDegree(int amount) {
        backgroundRotateDegree -= amount;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    // Returns the smaller of the two values
    private int larger(int int1, int int2) {
        if (int1 > int2) {
            return int2;
        } else {
            return int1;
        }
    }

    /**
     * Stores the chosen unit's value followed by a degree sign under "temp". commit() writes
     * synchronously.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "" + (char) 0x00B0;
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "" + (char) 0x00B0;
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    public void setDateStrings() {
        String[] dateStrings = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev).getDateStringArray();

        if (dateStrings[0] != null) {
            dateString1 = dateStrings[0];
        }
    }

    public void setWeather() {
        // drawClock is false while the weather icon is being replaced, between recycling the old
        // bitmap and assigning the scaled new one.
        drawClock = false;
        // The stored currentTemp is in Fahrenheit, and Celsius is derived from it. Both default to
        // 0 when the value is absent.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        recycleBitmap(weatherIconBitmap);
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(
                        pelteraData.getInt("weatherCondition", -1), context),
                (compHeightArray.get(5) * 0.8f), true);
        drawClock = true;
    }

    private int updateLongTextRefresh(int i) {
        // Counts 0 to 4, then wraps back to 0.
        return (i <= 3) ? i+1 : 0;
    }

    public void updateSeconds() {
        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(
                    0,
                    sharedPrefs.getInt("updateTime", 20));
    }

    public void setNumbers() {}

    /**
     * The value "default" means the device time zone. Any other value is passed to
     * TimeZone.getTimeZone as an ID.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(
                    TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(
                    TimeZone.getDefault());
        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(
                    TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(
                    TimeZone.getDefault());
        }
    }

    public void endWatchRefresh() {
        if (mHandler != null) mHandler.removeCallbacks(refreshWatchRunnable);
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }



    /**
     * Null-tolerant. The field still holds the recycled bitmap afterward, so it must be reassigned
     * before the next draw.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void recycleAllBitmaps() {
        Log.d("DrawWatchFace", "recycleAllBitmaps()");

        recycleBitmap(backgroundBitmap);
        recycleBitmap(ticksBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(plateBitmap);
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(plateAmbientBitmap);
        recycleBitmap(digitalAmbientPlateBitmap);
        recycleBitmap(dateAmbientPlateBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandColorBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(maskBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);

    }

    public void registerReceiver() {}

    public void unregisterReceiver() {}

    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d("DrawWatchFace", "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("DrawWatchFace", "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if (!isWidget()) {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // Reschedules itself every updateTime milliseconds, default 20, until
                        // endWatchRefresh removes it.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            setTimeZones();
            onDraw();
            // In widget mode refreshWatchRunnable is never assigned here, so this call needs it to
            // have been set elsewhere beforehand.
            refreshWatchRunnable.run();
        }
    }

}
