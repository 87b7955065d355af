package com.peltera.watchface.carbongears.watchface;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.format.Time;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.utils.PelteraData;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Calendar;
import java.util.Date;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Paint backgroundPaint;

    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalColonPaint;

    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;

    private Paint watchBatteryTextPaint;

    private Paint stepTextPaint;
    private Paint phoneBatteryTextPaint;

    private Paint weatherTextPaint;

    private Paint datePaint;

    private float digital_mLineHeight;
    private String digital_mAmString;
    private String digital_mPmString;


    private Bitmap palletBitmap;
    private Canvas canvas;

    private Paint backgroundBitmapPaint;
    private Paint backgroundColorTintPaint;

    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;

    private Paint weatherBitmapPaint;


    private Paint tickPaint;

    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;

    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;

    private Paint numbersBitmapPaint;


    private Paint canvasMaskPaint;
    private Paint maskPaint;


    private Paint shortcutPaint;
    private Paint shortcutBWPaint;


    private Paint mHandCenterPaintBitmap;


    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;


    private Typeface DIGITAL_NORMAL_TYPEFACE;


    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;


    private Context context;

    protected Time time;

    private Calendar analogCalendar;

    private Date date;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;

    private int backgroundColor;
    private int highlight1Color;
    private int highlight2Color;
    private int numbersColor;
    private int secondsColor;
    private int minutesColor;
    private int hoursColor;
    private int textColor;
    private int ambientColor;

    private int weatherCondition;
    private String currentTemp;

    private boolean isDigitalSwitchTemp;
    private boolean isDateSwitchTemp;
    private boolean isWatchSwitchTemp;
    private boolean isPhoneSwitchTemp;
    private boolean isWeatherSwitchTemp;
    private boolean isStepSwitchTemp;

    private boolean isDigitalCompSwitch;
    private boolean isDateCompSwitch;
    private boolean isWatchCompSwitch;
    private boolean isStepCompSwitch;

    private Calendar digitalCalendar;

    private int screenSize;
    private boolean isWidget;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;


    private void setupEverything() {

        Resources resources = context.getResources();

        sharedPrefs = context.getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_PASSWORD");

        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time();

        // Loaded before any text paint is built, because createTextPaint(int) reads this field;
        // moving it below the text paints would give them a null typeface.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");

        //draw canvas
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        //setup the backing bitmap
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        //setup ambient elements
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(4);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        //analog shared elements
        //the tick mark paint
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        analogCalendar = Calendar.getInstance();

        //setup the digital shared elements
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = new Paint();
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);


        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.LEFT);

        digitalSecondsPaint = new Paint();
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.LEFT);

        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.white));


        //setup the watch battery elements
        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);


        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // One white SRC_ATOP filter is shared by the watch, phone and weather icon paints;
        // SRC_ATOP keeps each icon's alpha and replaces its colour. Element 11 in setupOptions
        // later gives each paint its own filter.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(
                resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);


        //setup the phone battery elements
        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);


        //setup the weather elements
        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);

        //setup the hands - hour, minute and small hands
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);

        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);

        // Initializes numbers Paint
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);

        //setup the mask paint
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the existing pixels only where this paint draws, scaled by its alpha, so
        // drawing a mask bitmap with it cuts the face to the mask's shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        //setup the shortcut jewel elements
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into grey, so shortcutBWPaint draws the same shortcut
        // images without colour.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter_grey = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter_grey);


        //setup the center hand paint
        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);


        //setup the complication elements
        //setup the styles for our complications
        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // The widget draws the ranged-value arcs with a wider stroke (15) than the watch face (4).
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15);
        } else {
            compRangedValue1Paint.setStrokeWidth(4);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15);
        } else {
            compRangedValue2Paint.setStrokeWidth(4);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);


        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setFilterBitmap(true);

        //setup the theme colors
        setThemeColors();

        //setup the digital calendar
        digitalCalendar = Calendar.getInstance();

        //setup the date
        date = new Date();

        //set the current weather condition
        weatherCondition = pelteraData.getInt("weatherCondition", -1);

        //set the current temp
        currentTemp = "13\u00b0";

        // These defaults apply until the user changes a switch: the digital time and date start
        // on, the rest start off.
        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitch", true);
        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitch", true);
        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitch", false);
        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitch", false);
        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitch", false);
        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitch", false);

        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
    }


    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Reads the saved theme colours, falling back to the colour resources when a picker key has
     * never been saved. This only loads the fields; setThemeOptionsColor applies them to the
     * paints.
     */
    private void setThemeColors() {
        backgroundColor =
                sharedPrefs.getInt("backgroundColorPicker", getResources().getColor(R.color.background));
        highlight1Color =
                sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
        highlight2Color =
                sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
        numbersColor =
                sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.numbers));
        secondsColor =
                sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor =
                sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor =
                sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        textColor =
                sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
        ambientColor =
                sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }


    /**
     * Applies one colour to the paints of one palette element. Codes not listed below change
     * nothing. Most bitmap paints get a MULTIPLY filter: each pixel is multiplied by the colour,
     * so white art takes the colour exactly and black stays black. For example, a 50% grey pixel
     * under pure red becomes dark red.
     */
    public void setupOptions(int paletteElements, int color) {
        /*
         * Palette elements data types
         * 0 - background
         * 4 - dial highlight 1
         * 5 - dial highlight 2
         * 9 - ambient
         * 10 - numbers
         * 11 - text colours
         * 14 - clock hands
         * 15 - second hand
         * 16 - minute hand
         * 17 - hour hand
         */

        if (paletteElements == 0) {
            backgroundColorTintPaint.setColor(color);
            // The background tint is kept mostly see-through: alpha 75 of 255 is about 29%
            // opacity, so the chosen colour only shades the background.
            backgroundColorTintPaint.setAlpha(75);
        } else if (paletteElements == 10) {
            PorterDuffColorFilter filter_numbers = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter_numbers);
        } else if (paletteElements == 14) {
            PorterDuffColorFilter filter_hands = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter_hands);
        } else if (paletteElements == 15) {
            PorterDuffColorFilter filter_seconds = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter_seconds);
            // The seconds colour also drives the second ranged-value arc and the digital seconds
            // text, so those stay matched to the second hand.
            compRangedValue2Paint.setColor(color);

            digitalSecondsPaint.setColor(color);
        } else if (paletteElements == 16) {
            PorterDuffColorFilter filter_minutes = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter_minutes);
        } else if (paletteElements == 17) {
            PorterDuffColorFilter filter_hours = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter_hours);
        } else if (paletteElements == 4) {
            PorterDuffColorFilter filter_highlight1 = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter_highlight1);
        } else if (paletteElements == 5) {
            PorterDuffColorFilter filter_highlight2 = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter_highlight2);
        } else if (paletteElements == 11) {
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);

            digitalAmPmPaint.setColor(color);

            digitalColonPaint.setColor(color);

            watchBatteryTextPaint.setColor(color);

            phoneBatteryTextPaint.setColor(color);

            weatherTextPaint.setColor(color);

            datePaint.setColor(color);

            stepTextPaint.setColor(color);

            complicationTextPaint.setColor(color);

            complicationLongTextPaint.setColor(color);



            // The icon paints use SRC_ATOP instead of MULTIPLY, so each icon shows the text colour
            // itself whatever its own colour is.
            PorterDuffColorFilter filter_battery_watch = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter_battery_watch);

            PorterDuffColorFilter filter_battery_phone = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.SRC_ATOP);
            phoneBitmapPaint.setColorFilter(filter_battery_phone);

            PorterDuffColorFilter filter_weather = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(filter_weather);

            PorterDuffColorFilter filter_steps = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.SRC_ATOP);
            // stepTextPaint gets both the plain colour above and this filter; the filter fills its
            // glyphs with the same colour.
            stepTextPaint.setColorFilter(filter_steps);
        } else if (paletteElements == 9) {
            PorterDuffColorFilter filter_ambi = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            // Element 9 (ambient) is only applied from setAmbientScreenColors when screenMode is
            // 0. It tints the untinted hand paint, which the other modes reset to white.
            ambientColorTintPaint.setColorFilter(filter_ambi);

            tickPaint.setColor(color);

            PorterDuffColorFilter filter_ambientHands = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(filter_ambientHands);
        }

    }


    /**
     * Drops any ambient tint left on the plain hand paint by element 9, so colour and grey modes
     * draw the hands with their own colours.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Reloads the saved colours and pushes each one to its paints. Element 11 is applied last, and
     * elements 9 and 14 are not applied here.
     */
    public void setThemeOptionsColor() {
        setThemeColors();
        setupOptions(0, backgroundColor);

        setupOptions(4, highlight1Color);
        setupOptions(5, highlight2Color);
        setupOptions(10, numbersColor);

        setupOptions(15, secondsColor);
        setupOptions(16, minutesColor);
        setupOptions(17, hoursColor);
        setupOptions(11, textColor);
    }

    /**
     * Grey mode tints the dial art white so it keeps its original shades. Highlight 2 gets black,
     * which MULTIPLY turns fully black.
     */
    private void setThemeOptionsGrey() {
        setupOptions(0, Color.WHITE);
        setupOptions(4, Color.WHITE);
        setupOptions(5, Color.BLACK);

        setupOptions(10, Color.WHITE);
        setupOptions(15, Color.WHITE);
        setupOptions(16, Color.WHITE);
        setupOptions(17, Color.WHITE);
        setupOptions(11, Color.WHITE);
    }

    /**
     * Picks the paint colours for the current screen state. The same branches apply whether the
     * watch is in ambient mode or set to always be ambient. screenMode 0 uses the single ambient
     * colour everywhere, 2 uses the grey theme, and any other value uses the full colour theme.
     * When neither ambient flag is set, the full colour theme is always used.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                // The ambient colour falls back to white when no ambient colour has been saved.
                // This differs from setThemeColors, which falls back to R.color.ambient.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(15, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(11, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(9, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == 2) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(15, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(11, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(9, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == 2) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else {
            resetHandsFilter();
            setThemeOptionsColor();
        }
    }

    /**
     * Uses the shared digital typeface. Callers must run after it is loaded in setupEverything.
     */
    private Paint createTextPaint(int defaultInteractiveColor) {
        return createTextPaint(defaultInteractiveColor, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

}
