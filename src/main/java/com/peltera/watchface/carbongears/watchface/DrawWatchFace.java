/*
 * Renders a gear-themed analog watch face with four complication plates into a square off-screen
 * bitmap. That bitmap is then shown in an ImageView, wrapped in a watch-frame picture as a widget
 * bitmap, or painted onto a live-wallpaper canvas. Setup runs setupEverything, scaleAllImages and
 * setPaintTextSizes in that order, either on a pool thread through SetupTask or on the caller's
 * thread through createWatchWidget. onDraw then layers background, gears, complications, hands and
 * masks onto palletBitmap, and most drawing choices are read from the shared preferences file
 * during each frame. A preference listener turns switch changes into slide-in and slide-out plate
 * animations whose per-slot state lives in SparseArrays keyed by complication id, and outside
 * widget mode a Handler loop repeats onDraw at the "updateTime" interval.
 */
package com.peltera.watchface.carbongears.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.utils.DateFormatter;
import com.peltera.watchface.carbongears.utils.PelteraData;
import com.peltera.watchface.carbongears.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Of the Google API client callbacks, onConnected clears stepsRequested and the other two only
 * log.
 */
public class DrawWatchFace implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Log tag used by the preference listener; the other log calls in this class pass the same
	 * text as a literal.
	 */
	private final String TAG = "DrawWatchFace";

	/**
	 * Two calendars let the digital readout and the analog hands follow different time zones;
	 * setTimeZones and digitalTimeReceiver set each one independently of the other.
	 */
	private Calendar digitalCalendar;
	private Calendar analogCalendar;
	/**
	 * When true and not in widget mode, onDraw leaves the ImageView alone and the host draws
	 * palletBitmap itself through setLiveWallpaper(Canvas, float).
	 */
	private boolean isLiveWallpaper = false;

	/**
	 * Values of the "screenMode" preference: OUTLINE_MODE selects the ambient outline artwork and
	 * a single ambient color, GRAYSCALE_MODE the grey palette, and any other value, such as
	 * FULL_COLOR_MODE, the theme colors.
	 */
	private final int OUTLINE_MODE = 0;
	private final int FULL_COLOR_MODE = 1;
	private final int GRAYSCALE_MODE = 2;

	// Background Colors
	public static final int BACKGROUND_COLOR = 0;
	/**
	 * These palette ids select a branch in setupOptions, which handles BACKGROUND_COLOR,
	 * HIGHLIGHT1_COLOR, HIGHLIGHT2_COLOR, AMBIENT_COLOR, NUMBER_COLOR, TEXT_COLOR, HANDS_COLOR,
	 * SECONDS_COLOR, MINUTES_COLOR and HOURS_COLOR; an id outside that set matches no branch and
	 * changes nothing.
	 */
	public static final int BACKGROUND1_COLOR = 1;
	public static final int BACKGROUND2_COLOR = 2;

	// Highlight Colors
	public static final int HIGHLIGHT_COLOR = 3;
	public static final int HIGHLIGHT1_COLOR = 4;
	public static final int HIGHLIGHT2_COLOR = 5;

	// Glow Colors
	public static final int GLOW_COLOR = 6;
	public static final int GLOW1_COLOR = 7;
	public static final int GLOW2_COLOR = 8;

	// Ambient Colors
	public static final int AMBIENT_COLOR = 9;
	public static final int NUMBER_COLOR = 10;

	// Text Colors
	public static final int TEXT_COLOR = 11;
	public static final int TEXT1_COLOR = 12;
	public static final int TEXT2_COLOR = 13;

	public static final int HANDS_COLOR = 14;
	public static final int SECONDS_COLOR = 15;
	public static final int MINUTES_COLOR = 16;
	public static final int HOURS_COLOR = 17;

	/**
	 * Complication ids key the per-slot SparseArrays and pick the icon file in getIcon. PHONE and
	 * WEATHER have no slot of their own: the phone battery is drawn in the WATCH slot and the
	 * weather in the STEP slot.
	 */
	public static final int COMPLICATION_DIGITAL = 0;
	public static final int COMPLICATION_DATE = 1;
	public static final int COMPLICATION_WATCH = 2;
	public static final int COMPLICATION_PHONE = 3;
	public static final int COMPLICATION_WEATHER = 4;
	public static final int COMPLICATION_STEP = 5;

	/**
	 * The four slots that own a plate; onDraw, scaleAllImages and isAnimatingPlate iterate over
	 * this array. Ids 3 and 4 are not in it, so the SparseArrays hold no entries for them and a
	 * get for either returns null.
	 */
	public static final int[] COMPLICATION_IDS = {
			COMPLICATION_DIGITAL,
			COMPLICATION_DATE,
			COMPLICATION_WATCH,
			COMPLICATION_STEP
	};

	/**
	 * Message code that updateSeconds sends to mHandler after the "updateTime" delay.
	 */
	private static final int MSG_UPDATE_TIME = 0;

	static final String DIGITAL_COLON_STRING = ":";
	static final int DIGITAL_MUTE_ALPHA = 255;
	static final int DIGITAL_NORMAL_ALPHA = 255;
	/**
	 * Default for digital_mInteractiveUpdateRateMs, one second.
	 */
	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000L;

	/**
	 * Loaded from the assets in setupEverything before any createTextPaint call, because every
	 * text paint is created with this typeface.
	 */
	private Typeface DIGITAL_NORMAL_TYPEFACE;

	// Handler to update the time periodically in interactive mode.
	private Handler mHandler;
	/**
	 * Built in SetupTask.onPostExecute outside widget mode; it draws one frame and reposts itself,
	 * and start and endWatchRefresh post or remove it.
	 */
	private Runnable refreshWatchRunnable;
	/**
	 * Supplies resources, assets, preferences, the window service and receiver registration.
	 */
	private Context context;

	/**
	 * Receives palletBitmap at the end of each onDraw when neither widget nor live-wallpaper mode
	 * is set; a null view is skipped.
	 */
	private ImageView imageView;

	/**
	 * Widget mode turns off plate animation, the gear spin, the second hand and the digital
	 * seconds, thickens the ranged-value stroke to 15 pixels, and makes onDraw build widgetBitmap.
	 */
	private boolean isWidget;

	/**
	 * Set to now on each onDraw and switched to the new zone by digitalTimeReceiver.
	 */
	protected Time time;

	private SimpleDateFormat dayOfWeekFormat;
	private DateFormat dateFormat;

	/**
	 * Filled by setDateStrings from the first DateFormatter line; the date plate draws it, and
	 * tempDate caches the last value it was fitted for.
	 */
	private String dateString1;
	private String dateString2;

	/**
	 * Source of the weather values "weatherCondition" and "currentTemp" read in setupEverything
	 * and setWeather.
	 */
	private PelteraData pelteraData;
	private PutDataRequest requestToSend;

	// The width of the screen
	private int screenWidth;
	// The height of the screen
	private int screenHeight;
	// The center of the x axis
	private float mCenterX;
	// The center of the y axis
	private float mCenterY;
	// The display mode we want to have
	private int screenMode;
	// The scale factor we multiple all drawn objects by
	private float scale;

	// The paint for drawing the background
	private Paint backgroundPaint;
	// The paint for drawing the background bitmap
	private Paint backgroundBitmapPaint;
	// The paint for drawing the background tint
	private Paint backgroundColorTintPaint;
	// The paint for drawing the ambient circle
	private Paint ambientCircleCenterPaint;
	/**
	 * Drawn with a DST_IN transfer mode that onDraw sets again on each frame before the mask pass.
	 */
	private Paint maskPaint;

	/**
	 * Stroke paint for the twelve outline-mode tick lines; the AMBIENT_COLOR branch of
	 * setupOptions replaces its color.
	 */
	private Paint tickPaint;
	// The paint for drawing the hand bitmap
	private Paint clockHandBitmapPaint;
	/**
	 * Receives the HANDS_COLOR multiply filter in setupOptions.
	 */
	private Paint clockHandTintBitmapPaint;
	private Paint mHandCenterPaintBitmap;

	// Paint for clock canvas mask
	private Paint canvasMaskPaint;

	// Paint for shortcut canvas tint
	private Paint shortcutPaint;
	// Paint for shortcut circle canvas tint
	private Paint shortcutBWPaint;

	/**
	 * Tints the ambient background and ambient plates through an AMBIENT_COLOR multiply filter;
	 * analogAmbient also switches its style and color while drawing the center cap, so after an
	 * ambient frame its style is STROKE.
	 */
	private Paint ambientColorTintPaint;
	/**
	 * Multiply tints for the hour, minute and second hand color layers and for the two tick
	 * layers; each tinted layer is drawn over an untinted base image.
	 */
	private Paint colorHoursTintBitmapPaint;
	private Paint colorMinutesTintBitmapPaint;
	private Paint colorSecondsTintBitmapPaint;
	private Paint colorHighlight1TintBitmapPaint;
	private Paint colorHighlight2TintBitmapPaint;

	// The paint for drawing the phone bitmap
	private Paint phoneBitmapPaint;
	/**
	 * The SRC_ATOP filters on these paints recolor an icon's pixels to the text color while
	 * keeping the icon's own alpha shape.
	 */
	private Paint watchBitmapPaint;
	private Paint weatherBitmapPaint;
	private Paint numbersBitmapPaint;

	/**
	 * Digital readout paints; setPaintTextSizes sizes them from screenWidth, and setupOptions or
	 * setColor recolor them.
	 */
	private Paint digitalSecondsPaint;
	private Paint digitalAmPmPaint;
	private Paint digitalHourPaint;
	private Paint digitalColonPaint;
	private Paint digitalMinutePaint;

	private Paint stepTextPaint;

	private Paint watchBatteryTextPaint;
	private Paint phoneBatteryTextPaint;
	private Paint weatherTextPaint;

	private Paint datePaint;

	/**
	 * complicationTextPaint and complicationLongTextPaint are reset to a base size and shrunk to
	 * fit before each use in drawComplications.
	 */
	private Paint complicationTextPaint;
	private Paint complicationLongTextPaint;
	/**
	 * The ranged-value ring: compRangedValue1Paint draws the full 340-degree track and
	 * compRangedValue2Paint the value arc, which the SECONDS_COLOR branch colors.
	 */
	private Paint compRangedValue1Paint;
	private Paint compRangedValue2Paint;

	/**
	 * Rebuilt on each widget-mode onDraw as a square 1.4 times screenSize, holding the face with
	 * the frame picture over it; getWidgetBitmap hands it out.
	 */
	private Bitmap widgetBitmap;
	/**
	 * Frame picture chosen by setupWidgetImage; its height also places the face vertically in
	 * setLiveWallpaper.
	 */
	private Bitmap emptyWatch;

	/**
	 * Briefly holds the decoded mask in setImageScale before scaleAllImages replaces it with the
	 * scaled background artwork.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap backgroundAmbientBitmap;

	/**
	 * The screenSize-square ARGB_8888 bitmap that canvas draws into; it is the finished frame
	 * handed to the view, the widget and the wallpaper.
	 */
	private Bitmap palletBitmap;
	private Bitmap ticksBackgroundBitmap;
	private Bitmap ticksBitmap;
	private Bitmap numbersBitmap;

	private Bitmap hourHandBitmap;
	private Bitmap hourHandColorBitmap;
	private Bitmap hourHandAmbientBitmap;
	private Bitmap hourHandShadowBitmap;

	private Bitmap minuteHandBitmap;
	private Bitmap minuteHandColorBitmap;
	private Bitmap minuteHandAmbientBitmap;
	private Bitmap minuteHandShadowBitmap;

	private Bitmap secondHandBitmap;
	private Bitmap secondHandColorBitmap;
	private Bitmap secondHandShadowBitmap;

	private Bitmap phoneIconBitmap;
	private Bitmap watchIconBitmap;
	private Bitmap weatherIconBitmap;
	private Bitmap stepCounterBitmap;

	private Bitmap plateBitmap;
	private Bitmap plateAmbientBitmap;
	private Bitmap datePlateBitmap;
	private Bitmap dateAmbientPlateBitmap;
	private Bitmap digitalPlateBitmap;
	private Bitmap digitalAmbientPlateBitmap;

	private Bitmap outerRingBitmap;
	private Bitmap outerRingShadowBitmap;

	/**
	 * canvasMaskBitmap and maskBitmap are both scaled from the same mask resource, and each is
	 * drawn with DST_IN, which keeps canvas pixels only where the mask is opaque.
	 */
	private Bitmap canvasMaskBitmap;

	private Bitmap largeGearBitmap;
	private Bitmap largeGearShadowBitmap;
	private Bitmap smallGearBitmap;
	private Bitmap smallGearShadowBitmap;
	private Bitmap glassBitmap;
	private Bitmap maskBitmap;
	private Bitmap centerBitmap;

	// The length of the shadow of the minute hand in x axis
	private float minuteShadowX;
	// The length of the shadow of the minute hand in y axis
	private float minuteShadowY;
	// The length of the shadow of the hour hand in x axis
	private float hourShadowX;
	// The length of the shadow of the hour hand in y axis
	private float hourShadowY;
	// The length of the shadow of the second hand in x axis
	private float secondShadowX;
	// The length of the shadow of the second hand in y axis
	private float secondShadowY;

	// The matrix for the hour hand
	private Matrix handHourMatrix = new Matrix();
	// The matrix for the minute hand
	private Matrix handMinuteMatrix = new Matrix();
	// The matrix for the second hand
	private Matrix handSecondMatrix = new Matrix();
	// The matrix for the animated second hand
	private Matrix handSecondAnimationMatrix = new Matrix();

	// The matrix for the hour hand shadow
	private Matrix handHourMatrixShadow = new Matrix();
	// The matrix for the minute hand shadow
	private Matrix handMinuteMatrixShadow = new Matrix();
	// The matrix for the second hand shadow
	private Matrix handSecondMatrixShadow = new Matrix();

	// Colors
	private int ambientColor;
	/**
	 * Theme colors loaded by setThemeColors from the color-picker preferences and applied through
	 * setupOptions.
	 */
	private int highlight1Color;
	private int highlight2Color;
	private int backgroundColor;

	private int hoursColor;
	private int minutesColor;
	private int secondsColor;
	private int handsColor;
	private int numbersColor;
	private int textColor;
	private int textColor2;

	// Booleans for drawing the clock
	private boolean drawAmbient;
	/**
	 * Held false while scaleAllImages or setWeather replace bitmaps; onDraw then paints a plain
	 * black circle instead of the face.
	 */
	private boolean drawClock;
	// True if on a round screen
	private boolean isRound;

	/**
	 * Same name as the literal that setupEverything uses to open the preferences.
	 */
	private final String SHARED_PREF_NAME = "CarbonGears_Prefs";
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;

	/**
	 * Both temperatures come from the stored Fahrenheit value; setTemp turns the chosen unit into
	 * currentTemp, the text drawn in the STEP slot.
	 */
	private int tempInFahrenheit;
	private int tempInCelcius;
	private String currentTemp = "-°";
	private int weatherCondition;

	private float mXOffset_weatherIcon;
	private float mYOffset_weatherIcon;
	private float mXOffset_weatherText;
	private float mYOffset_weatherText;

	/**
	 * stepsTotal is read again from the "stepsTotal" preference each time the STEP slot is drawn.
	 */
	private String steps;
	private int stepsTotal = 0;
	private boolean stepsRequested;

	private float batteryIcon_xOffset;
	private float batteryText_xOffset;
	private float watchBatteryIcon_yOffset;
	private float phoneBatteryIcon_yOffset;
	private float watchBatteryText_yOffset;
	private float phoneBatteryText_yOffset;

	private boolean isAbrev = false;

	/**
	 * Line count and abbreviation flag passed to DateFormatter in setDateStrings.
	 */
	private int dateLines = 1;
	private float date_xOffset;
	private float date_yOffset;
	private Date date;

	private float digital_time_xOffset;
	private float digital_time_yOffset;
	private float digital_amPm_xOffset;
	private float digital_amPm_yOffset;
	private float digital_mLineHeight;
	private String digital_mAmString;
	private String digital_mPmString;
	private boolean digital_mLowBitAmbient;
	private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

	private int messageIncrement = 0;
	/**
	 * True until the first onDraw, which starts the arrival animation of each active slot and then
	 * clears it.
	 */
	private boolean startingWatchFace = true;

	/**
	 * Gear angles in degrees; per frame the large gear turns by largeGearAnimationSpeed and the
	 * small gears by smallGearAnimationSpeed, see setGearRotateDegree.
	 */
	private int largeGearRotateDegree;
	private int smallGearRotateDegree;
	private int largeGearAnimationSpeed = 1;
	private int smallGearAnimationSpeed = 5;
	/**
	 * Decreased by setBackgroundRotateDegree.
	 */
	private int backgroundRotateDegree;

	/**
	 * Side length in pixels of the square face; scaleAllImages copies it into screenWidth and
	 * screenHeight, and animateComp moves plates 6 pixels per frame when it is 600 and 3
	 * otherwise.
	 */
	private int screenSize;

	/**
	 * True while a slot's plate is moving; onDraw calls animateComp only for slots flagged here.
	 */
	private SparseArray<Boolean> isAnimatingArray;
	/**
	 * Direction of a slot's next animation, passed to animateComp as showComp. It starts true, and
	 * endAnimation stores the opposite of the direction just finished, so an arrival is followed
	 * by a departure.
	 */
	private SparseArray<Boolean> isArrivingArray;
	/**
	 * Resting coordinate that an arriving plate moves toward: x for WATCH and STEP, y for DIGITAL
	 * and DATE.
	 */
	private SparseArray<Float> tempAnimateArray;
	/**
	 * Per-slot size and current center in pixels; scaleAllImages fills them as fractions of the
	 * screen, and the animation methods move the centers.
	 */
	private SparseArray<Float> compWidthArray;
	private SparseArray<Float> compHeightArray;
	private SparseArray<Float> compXCenterArray;
	private SparseArray<Float> compYCenterArray;
	/**
	 * Cached result of isCompActive per slot, refreshed when an animation ends; animationCheck
	 * compares it with the pending switches.
	 */
	private SparseArray<Boolean> isCompActiveArray;

	/**
	 * Set by startAnimation; the gear speed reads isAnimatingPlate instead.
	 */
	private boolean isAnimatingPlates;

	/**
	 * Set by onVisibilityChanged; until then onDraw skips the face.
	 */
	private boolean isWatchfaceReady = false;

	/**
	 * Wraps palletBitmap; all frame drawing goes through it.
	 */
	private Canvas canvas;

	/**
	 * Pending built-in switch states taken from the settings; endAnimation commits them to the
	 * "isDigitalSwitch"-style keys that the drawing code reads.
	 */
	private boolean isDigitalSwitchTemp;
	private boolean isDateSwitchTemp;
	private boolean isWatchSwitchTemp;
	private boolean isPhoneSwitchTemp;
	private boolean isWeatherSwitchTemp;
	private boolean isStepSwitchTemp;

	/**
	 * Third-party complication flags per slot; the preference listener clears a slot's flag when a
	 * built-in switch for that slot is turned on.
	 */
	private boolean isDigitalCompSwitch;
	private boolean isDateCompSwitch;
	private boolean isWatchCompSwitch;
	private boolean isStepCompSwitch;

	private boolean digitalMute;

	/**
	 * Counters for long-text tickers; updateLongTextRefresh cycles such a value from 0 to 4.
	 */
	private int digitalStartValue = 0;
	private int digitalLongTextRefresh = 0;
	private int dateStartValue = 0;
	private int dateLongTextRefresh = 0;
	private int watchStartValue = 0;
	private int watchLongTextRefresh = 0;
	private int phoneStartValue = 0;
	private int phoneLongTextRefresh = 0;
	private int weatherStartValue = 0;
	private int weatherLongTextRefresh = 0;
	private int stepStartValue = 0;
	private int stepLongTextRefresh = 0;

	/**
	 * tempDate and tempStep remember the text the date and step paints were last fitted to, so
	 * fitting reruns only when that text changes; resetEverything clears them.
	 */
	private String tempDate = "";
	private String tempStep = "";

	// Widget
	private RemoteViews remoteViews;
	private ComponentName thisWidget;
	private AppWidgetManager appWidgetManager;

	// Reacts to complication switches changed in the settings
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String s) {
			// Each key copies its value into the matching pending flag and calls animationCheck
			// for the slot it affects; the defaults match the ones setupEverything uses for the
			// committed keys.
			Log.d(TAG, "onSharedPreferenceChanged: " + s);
			try {
				// A null key cannot be used in a switch on a String; it throws
				// NullPointerException, which the catch below takes.
				switch (s) {
					case "isDigitalSwitchTemp":
						// Turning a built-in switch on clears the slot's in-memory third-party
						// flag; the third-party preference itself is left unchanged here.
						isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitchTemp", true);
						if (isDigitalSwitchTemp) {
							isDigitalCompSwitch = false;
						}
						animationCheck(COMPLICATION_DIGITAL, isDigitalSwitchTemp);
						break;
					case "isThirdPartyCompDigital":
						// A third-party flag can show or hide the plate on its own; animationCheck
						// still counts the built-in flag as a source.
						isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
						animationCheck(COMPLICATION_DIGITAL, isDigitalCompSwitch);
						break;
					case "isDateSwitchTemp":
						isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitchTemp", true);
						if (isDateSwitchTemp) {
							isDateCompSwitch = false;
						}
						animationCheck(COMPLICATION_DATE, isDateSwitchTemp);
						break;
					case "isThirdPartyCompDate":
						isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
						animationCheck(COMPLICATION_DATE, isDateCompSwitch);
						break;
					case "isWatchSwitchTemp":
						isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitchTemp", false);
						if (isWatchSwitchTemp) {
							isWatchCompSwitch = false;
						}
						animationCheck(COMPLICATION_WATCH, isWatchSwitchTemp);
						break;
					case "isThirdPartyCompWatch":
						isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
						animationCheck(COMPLICATION_WATCH, isWatchCompSwitch);
						break;
					case "isPhoneSwitchTemp":
						// The phone battery shares the watch slot
						isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitchTemp", false);
						// The phone switch clears the WATCH slot's third-party flag, as the watch
						// switch does.
						if (isPhoneSwitchTemp) {
							isWatchCompSwitch = false;
						}
						animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
						break;
					case "isWeatherSwitchTemp":
						// The weather shares the step slot
						isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitchTemp", false);
						if (isWeatherSwitchTemp) {
							isStepCompSwitch = false;
						}
						animationCheck(COMPLICATION_STEP, isWeatherSwitchTemp);
						break;
					case "isStepSwitchTemp":
						isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitchTemp", false);
						if (isStepSwitchTemp) {
							isStepCompSwitch = false;
						}
						animationCheck(COMPLICATION_STEP, isStepSwitchTemp);
						break;
					case "isThirdPartyCompStep":
						isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
						animationCheck(COMPLICATION_STEP, isStepCompSwitch);
						break;
					default:
						break;
				}
			} catch (NullPointerException e) {
				// The listener is registered in setupEverything before scaleAllImages creates the
				// SparseArrays, so a change in that gap makes animationCheck throw, and the
				// exception ends here.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Updates the calendars when the time zone changes
	final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only calendars left on the "default" id follow the new system zone; a calendar set
			// to a chosen zone keeps it.
			if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
				digitalCalendar.setTimeZone(TimeZone.getDefault());
			}
			if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
				analogCalendar.setTimeZone(TimeZone.getDefault());
			}
			// The broadcast carries the new zone id under "time-zone"; Time.clear switches the
			// Time object to it before setToNow.
			if (intent.getStringExtra("time-zone") != null) {
				time.clear(intent.getStringExtra("time-zone"));
			}
			// initFormats rebuilds the date formatters bound to digitalCalendar.
			time.setToNow();
			initFormats();
		}
	};

	/**
	 * Only stores its arguments; no preference, bitmap or paint exists until createWatch or
	 * createWatchWidget runs setup. screenSize is the side of the square face in pixels.
	 */
	public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize){
		this.context = context;
		this.imageView = imageView;
		this.isWidget = isWidget;
		this.screenSize = screenSize;
	}

	/**
	 * Runs the whole setup and one draw on the caller's thread, without a refresh loop;
	 * resetEverything and widget rendering use it. scaleAllImages must come before
	 * setPaintTextSizes because text sizes scale with screenWidth.
	 */
	public synchronized void createWatchWidget(){
		setupEverything();

		// Setup measurements
		scaleAllImages();

		setPaintTextSizes();

		// Registers the time-zone receiver outside widget mode, builds the date formats and sets
		// isWatchfaceReady, without which onDraw skips the face.
		onVisibilityChanged(true);

		// When the stored phone battery still equals its "100%" default,
		// Utils.refreshServiceAction is called with "Start".
		if(sharedPrefs.getString("phoneBattery", "100%").equals("100%"))
			Utils.refreshServiceAction(context, "Start");

		// Proceed to draw
		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

		// One draw; in widget mode the result is left in widgetBitmap.
		onDraw();
	}

	/**
	 * Asynchronous setup: SetupTask builds everything on the thread-pool executor, and its
	 * onPostExecute starts the refresh loop on the main thread.
	 */
	public synchronized void createWatch(){
		new SetupTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Schedules the next refresh of the watch face
	public void start(){
		// Nothing is posted before onPostExecute has created mHandler.
		Handler handler = mHandler;
		if (handler != null) {
			// The delay is the "updateTime" preference in milliseconds, 20 by default.
			handler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
		}
	}

    /**
     * Opens the preferences first because nearly every later step reads them, and loads the
     * typeface before any createTextPaint call. It then creates the frame bitmap and canvas and
     * builds the paints, theme colors, calendars and starting switch states; bitmaps and sizes are
     * left to scaleAllImages.
     */
    private void setupEverything() {

        Resources resources = context.getResources();

        sharedPrefs = context.getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_PASSWORD");

        // From here on a preference change reaches the listener, even though the per-slot arrays
        // exist only after scaleAllImages.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Committed false at the start of setup and true once setup finishes, in createWatchWidget
        // or onPostExecute.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        // The Time starts in the device zone.
        time = new Time();

        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");

        //draw canvas
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        // palletBitmap is screenSize square at 4 bytes per pixel, for example 400 × 400 × 4 =
        // 640,000 bytes for a 400-pixel face; each frame is drawn into it through this canvas.
        canvas = new Canvas(palletBitmap);

        //setup the backing bitmap
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        // Starting tint; setupOptions(BACKGROUND_COLOR) later replaces the color and sets alpha
        // 75.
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
        // digitalCalendar is created further down; the receiver and setTimeZones need both
        // calendars.
        analogCalendar = Calendar.getInstance();

        //setup the digital shared elements
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);


        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.LEFT);

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.LEFT);

        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.white));


        //setup the watch battery elements
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);


        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // One white SRC_ATOP filter is shared by the watch, phone and weather icon paints until
        // setupOptions(TEXT_COLOR) or setColor gives each its own.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(
                resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);


        //setup the phone battery elements
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);


        //setup the weather elements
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
        // DST_IN keeps destination pixels scaled by the source alpha, so drawing the mask with
        // this paint cuts the frame to the mask's opaque shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        //setup the shortcut jewel elements
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 turns any color into its grey level; shortcutBWPaint draws small images
        // this way in ambient.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter_grey = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter_grey);


        //setup the center hand paint
        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);


        //setup the complication elements
        //setup the styles for our complications
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // The ranged-value ring stroke is 15 pixels in widget mode and 4 otherwise.
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15);
        } else {
            compRangedValue1Paint.setStrokeWidth(4);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15);
        } else {
            compRangedValue2Paint.setStrokeWidth(4);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);


        // maskPaint gets its transfer mode in onDraw.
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

        // Pending switches start equal to the committed keys that isCompActive reads.
        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitch", true);
        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitch", true);
        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitch", false);
        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitch", false);
        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitch", false);
        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitch", false);

        // The third-party flags are read directly from their keys, which the listener also tracks.
        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Each color falls back to its resource default when the picker key has never been saved.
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
     * Applies one palette color to the paints of one element. MULTIPLY scales each channel of the
     * artwork by the color, c' = c × color / 255, so white artwork takes the chosen color and dark
     * artwork stays dark: a mid-grey channel of 128 under a color channel of 102 becomes about 51.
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

        if (paletteElements == BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(color);
            // Alpha 75 of 255 makes the tint circle, drawn when "isBackground1Switch" is set,
            // about 29 percent opaque.
            backgroundColorTintPaint.setAlpha(75);
        } else if (paletteElements == NUMBER_COLOR) {
            PorterDuffColorFilter filter_numbers = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter_numbers);
        } else if (paletteElements == HANDS_COLOR) {
            PorterDuffColorFilter filter_hands = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter_hands);
        } else if (paletteElements == SECONDS_COLOR) {
            PorterDuffColorFilter filter_seconds = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter_seconds);
            // The seconds color also colors the ranged-value arc and the digital seconds.
            compRangedValue2Paint.setColor(color);

            digitalSecondsPaint.setColor(color);
        } else if (paletteElements == MINUTES_COLOR) {
            PorterDuffColorFilter filter_minutes = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter_minutes);
        } else if (paletteElements == HOURS_COLOR) {
            PorterDuffColorFilter filter_hours = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter_hours);
        } else if (paletteElements == HIGHLIGHT1_COLOR) {
            PorterDuffColorFilter filter_highlight1 = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter_highlight1);
        } else if (paletteElements == HIGHLIGHT2_COLOR) {
            PorterDuffColorFilter filter_highlight2 = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter_highlight2);
        } else if (paletteElements == TEXT_COLOR) {
            // TEXT_COLOR recolors every text paint and, through SRC_ATOP filters, the watch, phone
            // and weather icons.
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
            stepTextPaint.setColorFilter(filter_steps);
        } else if (paletteElements == AMBIENT_COLOR) {
            // AMBIENT_COLOR tints the ambient artwork, the tick lines and clockHandBitmapPaint;
            // resetHandsFilter removes the hand tint again.
            PorterDuffColorFilter filter_ambi = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter_ambi);

            tickPaint.setColor(color);

            PorterDuffColorFilter filter_ambientHands = new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(filter_ambientHands);
        }

    }

    /**
     * Replaces the hand paint with a fresh white paint that has bitmap filtering and no color
     * filter, so a multiply filter left over from outline ambient mode does not darken hands and
     * shadows in the color or grey modes.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Re-reads the picker preferences, then applies the background, highlight, number, hand and
     * text colors; HANDS_COLOR and AMBIENT_COLOR are not applied here.
     */
    public void setThemeOptionsColor() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);

        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(NUMBER_COLOR, numbersColor);

        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
    }

    /**
     * Multiplying by white leaves artwork unchanged, so the grey palette shows the artwork's own
     * shades, while the black HIGHLIGHT2_COLOR filter turns the tick layer black.
     */
    private void setThemeOptionsGrey() {
        setupOptions(BACKGROUND_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT2_COLOR, Color.BLACK);

        setupOptions(NUMBER_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, Color.WHITE);
        setupOptions(MINUTES_COLOR, Color.WHITE);
        setupOptions(HOURS_COLOR, Color.WHITE);
        setupOptions(TEXT_COLOR, Color.WHITE);
    }

    /**
     * Chooses the palette. When "inAmbientMode" or "isAlwaysAmbient" is set, screenMode OUTLINE
     * gives one ambient color, GRAYSCALE the grey palette and any other mode the theme colors;
     * when neither is set the theme colors apply. The color and grey paths call resetHandsFilter
     * first.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            // Outline mode paints text, seconds, icons and ambient layers with the
            // "ambientColorPicker" color, which is white when unset.
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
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
     * Uses DIGITAL_NORMAL_TYPEFACE, which setupEverything loads before the first call.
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

    /**
     * Sizes depend on screenWidth, which is 0 until scaleAllImages sets it, so this call must
     * follow scaleAllImages.
     */
    public void setPaintTextSizes() {
        isRound = true;

        // On a 300-pixel face the hour text is 23 pixels high and the AM/PM text 10.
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

    /**
     * The size is acuTextSize scaled by screenWidth / 300: for screenWidth 400 and acuTextSize 23
     * it is 400 / 300 × 23 ≈ 30.7 pixels.
     */
    private synchronized void resetTextPaint(Paint paint, int textSize, int acuTextSize) {
        float scaleSize = screenWidth / 300.0f;
        paint.setTextSize(scaleSize * acuTextSize);
    }

    /**
     * One color for all text and for the icon filters, used by outline ambient mode.
     */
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
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint.setColorFilter(colorFilter);
    }

    /**
     * Pads to two digits: 7 becomes "07".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM_PM is 0 before noon.
     */
    private String getAmPmString(int amPm) {
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    /**
     * Reads the committed switch keys, not the pending ones, so a plate counts as active only
     * after endAnimation has written them. WATCH is active for the watch, phone or third-party
     * source and STEP for weather, steps or third-party; any other id is inactive.
     */
    private boolean isCompActive(int complicationId) {
        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                return (sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital", false));
            case COMPLICATION_DATE:
                return (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDate", false));
            case COMPLICATION_WATCH:
                return (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false));
            case COMPLICATION_STEP:
                return (sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompStep", false));
            default:
                return false;
        }
    }

    /**
     * Builds geometry and bitmaps: sets the screen size and center, recreates the per-slot arrays,
     * places the four slots as fractions of the screen, derives scale from the mask and applies
     * colors. It then scales each asset by scale, sizes the icons and weather icon to their slots
     * and sets the hand shadow offsets; drawClock stays false until the end.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenHeight = screenSize;
        screenWidth = screenSize;

        mCenterX = screenWidth / 2f;
        mCenterY = screenHeight / 2f;

        // The arrays are recreated on each call, so an animation in progress is forgotten: every
        // slot restarts as not animating and arriving.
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
            isArrivingArray.put(COMPLICATION_ID, true);
        }

        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            isCompActiveArray.put(COMPLICATION_ID, isCompActive(COMPLICATION_ID));
        }

        // For a 400-pixel face the resting centers are DIGITAL (200, 73.2), DATE (200, 328.9),
        // WATCH (84.3, 200) and STEP (316.3, 200).
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f); //0.5000f
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f); //0.5000f
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.2108027f); //0.2108027f
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.790697674f);

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.183045760f); //0.183045760f
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.822205542f); //0.822205542f
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.5f); //0.5f
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.5f); //0.5f

        // For a 400-pixel face the slots measure 96.9 × 19.8 for DIGITAL, 182.7 × 19.5 for DATE
        // and 72.3 × 30.3 for WATCH and STEP; the widths bound text fitting and the heights size
        // icons.
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.242310580f); //0.242310580f
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.456864200f); //0.456864200f
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.1807952f); //0.1807952f
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.1807952f); //0.1807952f

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.049512380f); //0.049512380f
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.048762190f); //0.048762190f
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.075768940f); //0.075768940f
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.075768940f); //0.075768940f


        // Must run before the scaleImage calls below, which multiply by scale.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        setThemeOptionsColor();
        // Runs after setThemeOptionsColor so that the ambient palette, when active, overrides the
        // theme colors.
        setAmbientScreenColors();
        setNumbers();

        // checkSize is false, so each asset is resized by scale whatever its width.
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

        // Widget mode loads the frame picture here.
        if (isWidget) setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        // Watch and phone icons fit a square of 70 percent of the WATCH slot height, about 21.2
        // pixels on a 400-pixel face; the step icon uses 80 percent of the STEP height, about
        // 24.2.
        watchIconBitmap = scaleBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),
                compHeightArray.get(COMPLICATION_WATCH) * 0.7f, true
        );

        phoneIconBitmap = scaleBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),
                compHeightArray.get(COMPLICATION_WATCH) * 0.7f, true
        );

        stepCounterBitmap = scaleBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_step_counter),
                compHeightArray.get(COMPLICATION_STEP) * 0.80f, true
        );

        maskBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask),
                screenWidth, false
        );

        // setWeather needs compHeightArray, which exists from this point, to size the weather
        // icon.
        setWeather();

        canvasMaskBitmap = scaleImage(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask),
                screenWidth, false
        );

        // Shadow offsets are artwork pixels times scale: at scale 1.2 the hour and minute shadows
        // shift 7.2 right and 10.8 down, and the second-hand shadow 9.6 and 14.4.
        hourShadowX = 6 * scale;
        hourShadowY = 9 * scale;

        minuteShadowX = 6 * scale;
        minuteShadowY = 9 * scale;

        secondShadowX = 8 * scale;
        secondShadowY = 12 * scale;

        // With animation on, the four centers are parked a quarter plate beyond their edges, for
        // example x = −30 for a 120-pixel WATCH plate, so the first onDraw slides them in.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            compYCenterArray.put(COMPLICATION_DIGITAL, (0 - (digitalPlateBitmap.getHeight()) * 0.250f));
            compYCenterArray.put(COMPLICATION_DATE, (screenHeight + datePlateBitmap.getHeight() * 0.250f));
            compXCenterArray.put(COMPLICATION_WATCH, (0 - (plateBitmap.getWidth()) * 0.250f));
            compXCenterArray.put(COMPLICATION_STEP, (screenWidth + (plateBitmap.getWidth()) * 0.250f));
        }

        // Drawing resumes only now that the bitmaps exist.
        drawClock = true;
    }

    /**
     * Decodes the mask only to read its width: scale = screenWidth / maskWidth, for example 300 /
     * 400 = 0.75. The decoded bitmap is recycled at once.
     */
    private void setImageScale(Resources resources, int id) {
        Log.d("DrawWatchFace", "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, id);

        scale = ((float) screenWidth / backgroundBitmap.getWidth());

        Log.d("DrawWatchFace", "screenWidth:" + screenWidth);
        Log.d("DrawWatchFace", "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d("DrawWatchFace", "Image Scale:" + scale);

        recycleBitmap(backgroundBitmap);
    }

    /**
     * With checkSize true a bitmap is scaled only when wider than screenSize + 1 and returned as
     * is otherwise; with false it is always scaled. Sizes are truncated: at scale 0.75 a 401-pixel
     * edge becomes 300.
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

    /**
     * Drops the bitmaps and rebuilds synchronously in widget mode, which loads the frame picture
     * that setLiveWallpaper needs. It then switches to live-wallpaper mode and clears the text-fit
     * caches so texts are fitted again.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempDate = "";
        tempStep = "";
    }

    /**
     * Draws the finished face and the frame picture onto a host canvas, both centered on (x, y). x
     * is xC when "wallpaperSize" is 0 and the canvas center otherwise; y depends on
     * "wallpaperPlacement".
     */
    public void setLiveWallpaper(Canvas canvas, float xC) {
        if (canvas != null) {
            try {
                float x = sharedPrefs.getInt("wallpaperSize", 1) == 0 ? xC : canvas.getWidth() / 2;
                float y;

                // For a 2000-pixel canvas and a 600-pixel frame: placement 2 gives y = 50 + 300 =
                // 350, placement 3 gives 1320 − 300 = 1020, and any other value 1720 − 300 = 1420.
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
                // On OutOfMemoryError the bitmaps are dropped and rebuilt as in resetEverything,
                // but the text caches are kept; this call draws nothing more.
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

    /**
     * Needs widgetBitmap from an earlier onDraw in widget mode.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        int bitmapWidth = widgetBitmap.getWidth();

        // The widget bitmap is returned unscaled when the display's shorter side is larger than
        // it. Otherwise it is scaled to a square of that shorter side. The method returns null if
        // scaling fails.
        if (smaller(screenWidth, screenHeight) > bitmapWidth) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(screenWidth,
                        screenHeight), smaller(screenWidth, screenHeight), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Picks one of eight frame pictures by index and requests a size of screenSize × 1.48, 592 for
     * a 400-pixel face; an index outside 0 to 7 leaves emptyWatch unchanged.
     */
    public void setupWidgetImage(int widgetImage) {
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

    /**
     * Returns null when scaling fails.
     */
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

    /**
     * Draws twelve ticks 30 degrees apart between two radii: for screenSize above 300 they span
     * mCenterX − 50 to mCenterX, otherwise mCenterX − 10 to mCenterX. min and max keep the inner
     * radius no larger than the outer one, so a 400-pixel face gets lines from radius 150 to 200.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius = Math.min(screenSize > 300 ? mCenterX - 50f : mCenterX - 10f, mCenterX);
        float outerTickRadius = Math.max(screenSize > 300 ? mCenterX - 50f : mCenterX - 10f, mCenterX);

        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            // Angles run clockwise from 12 o'clock: tick 3, at π/2, runs from (350, 200) to (400,
            // 200) on a 400-pixel face.
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

	/**
	 * Frame order: update the time, refresh widget state, start or advance plate animations, draw
	 * background and hands, apply the two masks, then hand the result to widgetBitmap or the
	 * ImageView.
	 */
	public void onDraw() {
		if (Log.isLoggable("DrawWatchFace", Log.VERBOSE)) {
			Log.v("DrawWatchFace", "onDraw");
		}

		// Set time
		long now = System.currentTimeMillis();
		analogCalendar.setTimeInMillis(now);
		time.setToNow();

		// Refresh widget state
		if (isWidget) {
			// A widget is drawn on demand, so weather, frame picture, colors and time zones are
			// reloaded from the preferences on each draw.
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}

		// With animation on, the slots were parked off screen and now slide in; with it off,
		// startAnimation snaps them to rest and the first animateComp ends the animation.
		if (startingWatchFace) {
			for(int i: COMPLICATION_IDS){
				if(isCompActive(i)){
					startAnimation(i, true);
				}
			}
			startingWatchFace = false;
		}

		// Moves each moving plate one step; the direction comes from isArrivingArray.
		for(int i: COMPLICATION_IDS){
			if(isAnimatingArray.get(i)){
				animateComp(i, isArrivingArray.get(i));
			}
		}

		// drawClock false means bitmaps are being replaced, so only a black circle is drawn.
		if(drawClock) {
			if (isWatchfaceReady) {
				drawBackground(canvas);
				drawAnalog(canvas, time);
			}
		}else{
			canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, backgroundPaint);
		}

		// A missing mask, for example after a failed setup, only skips the masking step.
		try {
			canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
		} catch (NullPointerException n){
			n.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		try {
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
		} catch (NullPointerException n){
			n.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		// The widget bitmap is 1.4 times screenSize, 560 for a 400-pixel face, with the face and
		// the frame picture both centered; a frame picture 592 pixels wide would start at −16 and
		// lose 16 pixels on each side.
		if(isWidget){
			widgetBitmap = Bitmap.createBitmap((int)(screenSize*1.4), (int)(screenSize*1.4), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(widgetBitmap);
			tempCanvas.drawBitmap(palletBitmap, tempCanvas.getWidth()/2-palletBitmap.getWidth()/2, tempCanvas.getHeight()/2-palletBitmap.getHeight()/2, backgroundBitmapPaint);
			tempCanvas.drawBitmap(emptyWatch, tempCanvas.getWidth()/2-emptyWatch.getWidth()/2, tempCanvas.getHeight()/2-emptyWatch.getHeight()/2, backgroundBitmapPaint);
		}else if(!isLiveWallpaper){
			if (imageView!=null){
				imageView.setImageBitmap(palletBitmap);
			}
		}
	}

	/**
	 * Outline mode in ambient or always-ambient uses the ambient background, and every other case
	 * the full one; drawAmbient records the choice for plate drawing.
	 */
	private void drawBackground(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode",false)){
			if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE){
				drawAmbient = true;
				backgroundAmbient(canvas);
			}else{
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else {
			if(sharedPrefs.getBoolean("isAlwaysAmbient", false)){
				if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE){
					drawAmbient = true;
					backgroundAmbient(canvas);
				}else{
					drawAmbient = false;
					backgroundNonAmbient(canvas);
				}
			}else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		}
	}

	/**
	 * Complications are drawn before the tinted ambient background image, so that image lies over
	 * the plates, and the ticks go on top.
	 */
	private void backgroundAmbient(Canvas canvas) {
		canvas.drawCircle(mCenterX , mCenterY, canvas.getWidth()/2, backgroundPaint);
		if(drawComps()) {
			drawDigital(canvas);
		}
		canvas.drawBitmap(backgroundAmbientBitmap, canvas.getWidth()/2-backgroundAmbientBitmap.getWidth()/2, canvas.getHeight()/2-backgroundAmbientBitmap.getHeight()/2, ambientColorTintPaint);
		drawTicks(canvas);
	}

	/**
	 * The large gear turns counter-clockwise by speed and resets to 0 at −360. The small gears
	 * turn clockwise by speed but counter-clockwise at three times the speed while a plate is
	 * animating, −15 degrees per frame at speed 5. A reset drops the excess angle rather than
	 * carrying it over.
	 */
	private void setGearRotateDegree(boolean forLargeGear, int speed){
		final int FULL_CIRCLE = 360;
		if(forLargeGear){
			largeGearRotateDegree-=speed;
			if (largeGearRotateDegree <= -FULL_CIRCLE) {
				largeGearRotateDegree=0;
			}
		}else{
			if(isAnimatingPlate()){
				smallGearRotateDegree-=(speed*3); // speed up the rotation
				if(smallGearRotateDegree <= -FULL_CIRCLE){
					smallGearRotateDegree=0;
				}
			}else {
				smallGearRotateDegree += speed;
				if (smallGearRotateDegree >= FULL_CIRCLE) {
					smallGearRotateDegree = 0;
				}
			}
		}
	}

	/**
	 * Layers from bottom to top: background, optional color tint, the large gear and four small
	 * gears with their shadows, optional glass, ring shadow, complications, outer ring, the two
	 * tinted tick layers, numbers.
	 */
	private void backgroundNonAmbient(Canvas canvas) {
		canvas.drawBitmap(backgroundBitmap, canvas.getWidth()/2-backgroundBitmap.getWidth()/2, canvas.getHeight()/2-backgroundBitmap.getHeight()/2, backgroundBitmapPaint);

		if (sharedPrefs.getBoolean("isBackground1Switch",false)){
			canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth()/2, backgroundColorTintPaint);
		}

		// Gears advance only when the screen is interactive, animation is on, and neither widget
		// nor always-ambient mode is set; otherwise they are drawn at their stored angles.
		if (!sharedPrefs.getBoolean("inAmbientMode",false) && sharedPrefs.getBoolean("isAnimated",false)!=false && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			// Draw rotated bitmap
			setGearRotateDegree(true, largeGearAnimationSpeed);
			canvas.save();
			// Each shadow is offset 0.7 percent of the screen down and right, 2.8 pixels on a
			// 400-pixel face, and rotated about an equally offset pivot so it turns with its gear;
			// save and restore limit each rotation to one bitmap.
			canvas.rotate(largeGearRotateDegree, mCenterX+(screenWidth*0.007f), mCenterY+(screenHeight*0.007f));
			canvas.drawBitmap(largeGearShadowBitmap, mCenterX-largeGearShadowBitmap.getWidth()/2+screenWidth*0.007f, mCenterY-largeGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(largeGearRotateDegree, mCenterX, mCenterY);
			canvas.drawBitmap(largeGearBitmap, mCenterX-largeGearBitmap.getWidth()/2, mCenterY-largeGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();

			setGearRotateDegree(false, smallGearAnimationSpeed);
			canvas.save();
			// The small gears sit at (21%, 24.5%), (79%, 24.5%), (21%, 69%) and (79%, 69%) of the
			// screen, for example (84.0, 97.8) and (316.0, 276.0) on a 400-pixel face.
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.21005252f)+(screenWidth*0.007f), (screenHeight*0.24456114f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, screenWidth*0.21005252f-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, screenHeight*0.24456114f-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, screenWidth*0.21005252f, screenHeight*0.24456114f);
			canvas.drawBitmap(smallGearBitmap, screenWidth*0.21005252f-smallGearBitmap.getWidth()/2, screenHeight*0.24456114f-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();

			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f)+(screenWidth*0.007f), (screenHeight*0.24456114f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, (screenWidth*0.7899475f)-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, screenHeight*0.24456114f-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f), screenHeight*0.24456114f);
			canvas.drawBitmap(smallGearBitmap, (screenWidth*0.7899475f)-smallGearBitmap.getWidth()/2, screenHeight*0.24456114f-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();

			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.21005252f)+(screenWidth*0.007f), (screenHeight*0.69f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, (screenWidth*0.21005252f)-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, (screenHeight*0.69f)-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.21005252f), (screenHeight*0.69f));
			canvas.drawBitmap(smallGearBitmap, (screenWidth*0.21005252f)-smallGearBitmap.getWidth()/2, (screenHeight*0.69f)-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();

			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f)+(screenWidth*0.007f), (screenHeight*0.69f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, (screenWidth*0.7899475f)-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, (screenHeight*0.69f)-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f), (screenHeight*0.69f));
			canvas.drawBitmap(smallGearBitmap, (screenWidth*0.7899475f)-smallGearBitmap.getWidth()/2, (screenHeight*0.69f)-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();
		}else{
			// Keep using canvas.save() so other gears + shadows don't use the rotate
			canvas.save();
			canvas.rotate(largeGearRotateDegree, mCenterX+(screenWidth*0.007f), mCenterY+(screenHeight*0.007f));
			canvas.drawBitmap(largeGearShadowBitmap, mCenterX-largeGearShadowBitmap.getWidth()/2+screenWidth*0.007f, mCenterY-largeGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(largeGearRotateDegree, mCenterX, mCenterY);
			canvas.drawBitmap(largeGearBitmap, mCenterX-largeGearBitmap.getWidth()/2, mCenterY-largeGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.21005252f)+(screenWidth*0.007f), (screenHeight*0.24456114f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, screenWidth*0.21005252f-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, screenHeight*0.24456114f-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, screenWidth*0.21005252f, screenHeight*0.24456114f);
			canvas.drawBitmap(smallGearBitmap, screenWidth*0.21005252f-smallGearBitmap.getWidth()/2, screenHeight*0.24456114f-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f)+(screenWidth*0.007f), (screenHeight*0.24456114f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, (screenWidth*0.7899475f)-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, screenHeight*0.24456114f-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f), screenHeight*0.24456114f);
			canvas.drawBitmap(smallGearBitmap, (screenWidth*0.7899475f)-smallGearBitmap.getWidth()/2, screenHeight*0.24456114f-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.21005252f)+(screenWidth*0.007f), (screenHeight*0.69f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, (screenWidth*0.21005252f)-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, (screenHeight*0.69f)-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.21005252f), (screenHeight*0.69f));
			canvas.drawBitmap(smallGearBitmap, (screenWidth*0.21005252f)-smallGearBitmap.getWidth()/2, (screenHeight*0.69f)-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f)+(screenWidth*0.007f), (screenHeight*0.69f)+(screenHeight*0.007f));
			canvas.drawBitmap(smallGearShadowBitmap, (screenWidth*0.7899475f)-smallGearShadowBitmap.getWidth()/2+screenWidth*0.007f, (screenHeight*0.69f)-smallGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(smallGearRotateDegree, (screenWidth*0.7899475f), (screenHeight*0.69f));
			canvas.drawBitmap(smallGearBitmap, (screenWidth*0.7899475f)-smallGearBitmap.getWidth()/2, (screenHeight*0.69f)-smallGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();
		}
		// "isBackground2Switch" defaults to true, so the glass layer is drawn unless it is turned
		// off.
		if (sharedPrefs.getBoolean("isBackground2Switch",true)){
			canvas.drawBitmap(glassBitmap, canvas.getWidth()/2-glassBitmap.getWidth()/2, canvas.getHeight()/2-glassBitmap.getHeight()/2, backgroundBitmapPaint);
		}

		canvas.drawBitmap(outerRingShadowBitmap, canvas.getWidth()/2-outerRingShadowBitmap.getWidth()/2, canvas.getHeight()/2-outerRingShadowBitmap.getHeight()/2, backgroundBitmapPaint);

		// Complications go between the ring shadow and the ring, so the ring covers a plate as it
		// slides across the edge.
		if(drawComps()) {
			drawDigital(canvas);
		}

		canvas.drawBitmap(outerRingBitmap, canvas.getWidth()/2-outerRingBitmap.getWidth()/2, canvas.getHeight()/2-outerRingBitmap.getHeight()/2, backgroundBitmapPaint);

		// The tick background takes highlight color 1 and the ticks highlight color 2.
		canvas.drawBitmap(ticksBackgroundBitmap, canvas.getWidth()/2-ticksBackgroundBitmap.getWidth()/2, canvas.getHeight()/2-ticksBackgroundBitmap.getHeight()/2, colorHighlight1TintBitmapPaint);
		canvas.drawBitmap(ticksBitmap, canvas.getWidth()/2-ticksBitmap.getWidth()/2, canvas.getHeight()/2-ticksBitmap.getHeight()/2, colorHighlight2TintBitmapPaint);

		drawNumbers(canvas);
	}

    /**
     * Loads a stored third-party icon named "<prefix>_COMPLICATION_<SLOT>_icon.png" from the app's
     * icons folder, where the prefix is the part of the preference name before "_". Returns null
     * when the file cannot be decoded or the id matches no case.
     */
    private Bitmap getIcon(int icon) {
        final File iconFolder = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        final String[] prefName = "CarbonGears_Prefs".split("_");

        //Icons
        File sIcon = null;

        Bitmap returnIcon = null;

        switch (icon) {
            case COMPLICATION_STEP:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_STEP_icon.png");
                break;
            case COMPLICATION_WEATHER:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_PHONE:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WATCH:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_DATE:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_DIGITAL:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
        }

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for a missing or unreadable file.
            returnIcon = BitmapFactory.decodeFile(sIcon.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnIcon;
    }

    /**
     * Scales b to fit a newSize square while keeping its aspect ratio: a 100 × 50 bitmap with
     * newSize 30 has factor min(0.3, 0.6) = 0.3 and becomes 30 × 15. On null or failure the input
     * is returned unchanged; s turns filtering on.
     */
    public Bitmap scaleBitmap(Bitmap b, float newSize, boolean s) {


        try {

            int w = b.getWidth();
            int h = b.getHeight();
            float factor = Math.min(newSize / w, newSize / h);
            w = Math.round(factor * w);
            h = Math.round(factor * h);
            b = Bitmap.createScaledBitmap(b, w, h, s);

        } catch (NullPointerException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;

    }

    /**
     * Returns sliceSize characters starting at startCheck, cut short at the end of the string:
     * "HELLO WORLD" with startCheck 3 and sliceSize 5 gives "LO WO". A string no longer than
     * sliceSize, or a startCheck past the end, yields the whole string.
     */
    private String getTickerText(String tickerCompString, int startCheck, int sliceSize) {

        String updateTickerString;

        if (tickerCompString.length() > sliceSize) {
            try {
                int length = tickerCompString.length();
                int startTwo = sliceSize + startCheck;
                // Slice string based on ticker vars and set text
                updateTickerString = tickerCompString.substring(startCheck, startTwo < length ? startTwo : length);
            } catch (ArrayIndexOutOfBoundsException e) {

                updateTickerString = tickerCompString;
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {

                updateTickerString = tickerCompString;
                e.printStackTrace();
            } catch (Exception e) {
                updateTickerString = tickerCompString;
                e.printStackTrace();
            }
        } else {
            updateTickerString = tickerCompString;
        }
        return updateTickerString;
    }

    /**
     * When startChar is 0 the counter advances by one and wraps after length − 1: for a
     * five-character string 3 becomes 4 and 4 becomes 0. Any other startChar returns the counter
     * unchanged.
     */
    private int setStartCharacter(String stringInput, int startCharCounter, int startChar) {

        // Set Ticker Vars
        if (startChar == 0) {
            if (startCharCounter < stringInput.length() - 1) {
                startCharCounter = startCharCounter + 1;
            } else {
                startCharCounter = 0;
            }
        }
        return startCharCounter;
    }

    /**
     * Lowers the paint's size one unit at a time until the text fits desiredWidth and leaves the
     * paint at that size; callers draw with the paint rather than use the return value. If width
     * grows in proportion to size, a text measuring 120 at size 20 against a width of 100 stops at
     * 16. Calling it for two lines in turn leaves a size at which both fit.
     */
    private float resizePaintTextSize(String text, float desiredWidth, Paint paint) {
        float textWidth;
        float textSize = paint.getTextSize();
        // Update the text size until it fits the width
        // Preconditions:
        //     - text is the same as the text drawn with paint, but could be a truncated version
        //     - desiredWidth is greater than 0, paint has a valid text size
        boolean sizeFound = false;
        while (!sizeFound) {
            textWidth = paint.measureText(text);
            if (textWidth > desiredWidth) {
                --textSize;
                paint.setTextSize(textSize);
            } else {
                sizeFound = true;
            }
        }
        // Invariants:
        //     - paint's text size is set to the max available size
        return textSize;
    }

    /**
     * Marks the slot as animating and prepares its coordinates. With animation on, showing stores
     * the resting target in tempAnimateArray and parks the center a quarter plate beyond its edge,
     * while hiding puts the center at its resting position. With animation off, all four slots
     * snap to rest and to their targets. animateComp takes its direction from isArrivingArray, not
     * from showComp.
     */
    private void startAnimation(int id, boolean showComp) {

        Log.d("DrawWatchFace", "startAnimation: " + showComp);

        isAnimatingPlates = true;
        isAnimatingArray.put(id, true);

        // Animation applies only when "isAnimated" is set, outside widget mode and without
        // "isAlwaysAmbient"; animateComp and endAnimation test the same condition.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (showComp) {
                switch (id) {
                    case COMPLICATION_STEP:
                        // Set end point and starting pt
                        tempAnimateArray.put(COMPLICATION_STEP, screenWidth * 0.7906977f);
                        compXCenterArray.put(id, screenWidth + (plateBitmap.getWidth() * 0.25f));
                        break;
                    case COMPLICATION_WATCH:
                        // Set end point and starting pt
                        tempAnimateArray.put(COMPLICATION_WATCH, (screenWidth * 0.2108027f));
                        compXCenterArray.put(id, 0 - (plateBitmap.getWidth() * 0.25f));
                        break;
                    case COMPLICATION_DATE:
                        // Set end point and starting pt
                        tempAnimateArray.put(COMPLICATION_DATE, screenHeight * 0.82220554f);
                        compYCenterArray.put(id, screenHeight + (datePlateBitmap.getHeight() * 0.25f));
                        break;
                    case COMPLICATION_DIGITAL:
                        // Set end point and starting pt
                        tempAnimateArray.put(COMPLICATION_DIGITAL, screenHeight * 0.18304576f);
                        compYCenterArray.put(id, 0 - (digitalPlateBitmap.getHeight() * 0.25f));
                        break;
                }
            } else {

                switch (id) {
                    case COMPLICATION_STEP:
                        // Set starting points
                        compXCenterArray.put(id, screenWidth * 0.7906977f);
                        break;
                    case COMPLICATION_WATCH:
                        // Set starting points
                        compXCenterArray.put(id, (screenWidth * 0.2108027f));
                        break;
                    case COMPLICATION_DATE:
                        // Set starting points
                        compYCenterArray.put(id, screenHeight * 0.82220554f);
                        break;
                    case COMPLICATION_DIGITAL:
                        // Set starting points
                        compYCenterArray.put(id, screenHeight * 0.18304576f);
                        break;
                }
            }
        } else {
            compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.18304576f);
            compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.82220554f);
            compXCenterArray.put(COMPLICATION_WATCH, (screenWidth * 0.2108027f));
            compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.7906977f);
            tempAnimateArray.put(COMPLICATION_DIGITAL, screenHeight * 0.18304576f);
            tempAnimateArray.put(COMPLICATION_DATE, screenHeight * 0.82220554f);
            tempAnimateArray.put(COMPLICATION_WATCH, (screenWidth * 0.2108027f));
            tempAnimateArray.put(COMPLICATION_STEP, screenWidth * 0.7906977f);
        }
    }

    /**
     * Ends a slot's animation. An arrival snaps the center to its target and commits the slot's
     * pending switches, and a departure parks the center a quarter plate beyond its edge and
     * commits false for its built-in and third-party keys. With animation off, all pending
     * switches are committed. The slot then stops animating, its next direction flips and its
     * active state is recomputed.
     */
    private void endAnimation(int id, boolean showComp) {

        Log.d("DrawWatchFace", "endAnimation: ");

        // Showing a plate stores its switch prefs from the Temp values and hiding it clears them,
        // with synchronous commit(), so the state is persisted before the flags below change.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (showComp) {

                switch (id) {

                    case COMPLICATION_STEP:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, tempAnimateArray.get(id));
                        // Set Preference
                        prefEditor.putBoolean("isWeatherSwitch", isWeatherSwitchTemp).commit();
                        prefEditor.putBoolean("isStepSwitch", isStepSwitchTemp).commit();
                        break;
                    case COMPLICATION_WATCH:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, tempAnimateArray.get(id));
                        // Set Preference
                        prefEditor.putBoolean("isWatchSwitch", isWatchSwitchTemp).commit();
                        prefEditor.putBoolean("isPhoneSwitch", isPhoneSwitchTemp).commit();
                        break;
                    case COMPLICATION_DATE:
                        // Set Comp Center Pts
                        compYCenterArray.put(id, tempAnimateArray.get(id));
                        // Set Preference
                        prefEditor.putBoolean("isDateSwitch", isDateSwitchTemp).commit();
                        break;

                    case COMPLICATION_DIGITAL:
                        // Set Comp Center Pts
                        compYCenterArray.put(id, tempAnimateArray.get(id));
                        // Set Preference
                        prefEditor.putBoolean("isDigitalSwitch", isDigitalSwitchTemp).commit();
                        break;
                }
            } else {
                switch (id) {
                    case COMPLICATION_STEP:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, screenWidth + (plateBitmap.getWidth() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isWeatherSwitch", false).commit();
                        prefEditor.putBoolean("isStepSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompStep", false).commit();
                        break;
                    case COMPLICATION_WATCH:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, 0 - (plateBitmap.getWidth() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isWatchSwitch", false).commit();
                        prefEditor.putBoolean("isPhoneSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompWatch", false).commit();
                        break;
                    case COMPLICATION_DATE:
                        // Set Bottom Complication
                        compYCenterArray.put(id, screenHeight + (datePlateBitmap.getHeight() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isDateSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDate", false).commit();
                        break;
                    case COMPLICATION_DIGITAL:
                        // Set Main Complication
                        compYCenterArray.put(id, 0 - (digitalPlateBitmap.getHeight() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isDigitalSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDigital", false).commit();
                        break;
                }
            }
        } else {
            // Set Actual Config
            prefEditor.putBoolean("isDigitalSwitch", isDigitalSwitchTemp).commit();
            prefEditor.putBoolean("isDateSwitch", isDateSwitchTemp).commit();
            prefEditor.putBoolean("isWatchSwitch", isWatchSwitchTemp).commit();
            prefEditor.putBoolean("isPhoneSwitch", isPhoneSwitchTemp).commit();
            prefEditor.putBoolean("isWeatherSwitch", isWeatherSwitchTemp).commit();
            prefEditor.putBoolean("isStepSwitch", isStepSwitchTemp).commit();
        }

        // Set Complication Active Vars
        isAnimatingArray.put(id, false);
        // The next animation runs the other way: after an arrival, isArriving becomes false.
        isArrivingArray.put(id, !showComp);
        // Recomputed from the keys just committed.
        isCompActiveArray.put(id, isCompActive(id));
    }

    /**
     * True when any of the four slots is moving; it reverses and speeds up the small gears.
     */
    private boolean isAnimatingPlate() {
        boolean isAnimating = false;
        // SET IS ANIMATING VAR
        for (int id : COMPLICATION_IDS) {
            if (isAnimatingArray.get(id)) {
                isAnimating = true;
                break;
            }
        }
        return isAnimating;
    }

    /**
     * Moves a plate one step per frame, 6 pixels on a 600-pixel face and 3 otherwise, and calls
     * endAnimation once it reaches its target or is half a plate beyond its edge. On a 400-pixel
     * face a WATCH plate going from −30 to 84.3 takes about 39 frames; the last step can pass the
     * target by less than one step before endAnimation puts it on the target.
     */
    private void animateComp(int id, boolean showComp) {

        int animationSpeed;

        // SET ANIMATION SPEED PER WATCH SIZE
        if (screenSize == 600) {
            animationSpeed = 6;
        } else {
            animationSpeed = 3;
        }
        // ENDS IF No Animation
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (showComp) {

                switch (id) {
                    case COMPLICATION_STEP:
                        if (compXCenterArray.get(id) > (tempAnimateArray.get(id))) {
                            compXCenterArray.put(id, compXCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case COMPLICATION_WATCH:
                        // Arrive to start point
                        if (compXCenterArray.get(id) < (tempAnimateArray.get(id))) {
                            compXCenterArray.put(id, compXCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case COMPLICATION_DATE:
                        if (compYCenterArray.get(id) > tempAnimateArray.get(id)) {
                            compYCenterArray.put(id, compYCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case COMPLICATION_DIGITAL:
                        // Arrive to start point
                        if (compYCenterArray.get(id) < (tempAnimateArray.get(id))) {
                            compYCenterArray.put(id, compYCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                }
            } else {
                // A departing plate moves outward until its center is half a plate beyond the
                // edge, for example at or below −60 for a 120-pixel WATCH plate; endAnimation then
                // parks it at a quarter plate.
                switch (id) {
                    case COMPLICATION_STEP:
                        // Set End Point
                        if (compXCenterArray.get(id) < screenWidth + (plateBitmap.getWidth() / 2)) {
                            compXCenterArray.put(id, compXCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case COMPLICATION_WATCH:
                        // Set End Point
                        if (compXCenterArray.get(id) > 0 - (plateBitmap.getWidth() / 2)) {
                            compXCenterArray.put(id, compXCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case COMPLICATION_DATE:
                        if (compYCenterArray.get(id) < screenHeight + (datePlateBitmap.getHeight() / 2)) {
                            compYCenterArray.put(id, compYCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case COMPLICATION_DIGITAL:
                        // Set End Point
                        if (compYCenterArray.get(id) > 0 - (digitalPlateBitmap.getHeight() / 2)) {
                            compYCenterArray.put(id, compYCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                }
            }
        } else {
            // Without animation the slot finishes on the first call.
            endAnimation(id, showComp);
        }
    }

    /**
     * Checks one slot again against its pending switches. For the shared WATCH and STEP slots both
     * built-in switches are checked, and only while the slot is not already moving.
     */
    public void updateAnimations(int complicationId) {

        Log.d("DrawWatchFace", "updateAnimations: ");

        try {
            switch (complicationId) {
                case COMPLICATION_DIGITAL:
                    animationCheck(complicationId, isDigitalSwitchTemp);
                    break;
                case COMPLICATION_DATE:
                    animationCheck(complicationId, isDateSwitchTemp);
                    break;
                case COMPLICATION_WATCH:
                    // If Plate is not animating, check comps
                    if (!isAnimatingArray.get(complicationId)) {
                        // Check Watch Comp
                        animationCheck(complicationId, isWatchSwitchTemp);
                        // Check Phone
                        animationCheck(complicationId, isPhoneSwitchTemp);
                    }
                    break;
                case COMPLICATION_STEP:
                    if (!isAnimatingArray.get(complicationId)) {
                        // Check Step Comp
                        animationCheck(complicationId, isStepSwitchTemp);
                        // Check Weather Comp
                        animationCheck(complicationId, isWeatherSwitchTemp);
                    }
                    break;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a show only when the slot is inactive and at least one of its sources is on, and a
     * hide only when it is active and all its sources are off. For example, turning the phone
     * battery off while the watch battery stays on starts nothing, because the WATCH plate still
     * has a source.
     */
    private void animationCheck(int id, boolean showComp) {
        Log.d("DrawWatchFace", "animationCheck: ");

        switch (id) {
            // DIGITAL
            case COMPLICATION_DIGITAL:
                if (showComp) {
                    if (!isCompActiveArray.get(id) && (isDigitalSwitchTemp || isDigitalCompSwitch)) {
                        startAnimation(id, showComp);
                    }
                } else {
                    if (isCompActiveArray.get(id) && !isDigitalSwitchTemp && !isDigitalCompSwitch) {
                        startAnimation(id, showComp);
                    }
                }
                break;
            // DATE
            case COMPLICATION_DATE:
                if (showComp) {
                    if (!isCompActiveArray.get(id) && (isDateSwitchTemp || isDateCompSwitch)) {
                        startAnimation(id, showComp);
                    }
                } else {
                    // Check if active
                    if (isCompActiveArray.get(id) && !isDateSwitchTemp && !isDateCompSwitch) {
                        startAnimation(id, showComp);
                    }
                }
                break;
            // WATCH
            case COMPLICATION_WATCH:
                if (showComp) {
                    if (!isCompActiveArray.get(id) && (isWatchSwitchTemp || isPhoneSwitchTemp || isWatchCompSwitch)) {
                        startAnimation(id, showComp);
                    }
                } else {
                    // Check if active
                    if (isCompActiveArray.get(id) && !isWatchSwitchTemp && !isPhoneSwitchTemp && !isWatchCompSwitch) {
                        startAnimation(id, showComp);
                    }
                }
                break;
            // STEP
            case COMPLICATION_STEP:
                if (showComp) {
                    if (!isCompActiveArray.get(id) && (isWeatherSwitchTemp || isStepSwitchTemp || isStepCompSwitch)) {
                        startAnimation(id, showComp);
                    }
                } else {
                    // Check if active
                    if (isCompActiveArray.get(id) && !isWeatherSwitchTemp && !isStepSwitchTemp && !isStepCompSwitch) {
                        startAnimation(id, showComp);
                    }
                }
                break;
        }
    }

    /**
     * Draws a slot's plate, using its ambient version when drawAmbient is set. The WATCH and STEP
     * slots share one plate image placed with its x center 57.7 percent into its width, and
     * vertically they use the canvas center, which equals their resting y.
     */
    private void drawCompBackground(Canvas canvas, int id) {
        switch (id) {
            case COMPLICATION_STEP:
                if (drawAmbient) {
                    canvas.save();
                    // Rotating by 180 degrees about the slot center turns the shared plate around
                    // that point so it faces the other side.
                    canvas.rotate(180, compXCenterArray.get(id), compYCenterArray.get(id));
                    canvas.drawBitmap(
                            plateAmbientBitmap,
                            compXCenterArray.get(id) - (plateAmbientBitmap.getWidth() * 0.577134f),
                            (canvas.getHeight() / 2) - (plateAmbientBitmap.getHeight() / 2),
                            ambientColorTintPaint);
                    canvas.restore();

                } else {
                    canvas.save();
                    canvas.rotate(180, compXCenterArray.get(id), compYCenterArray.get(id));
                    canvas.drawBitmap(
                            plateBitmap,
                            compXCenterArray.get(id) - (plateBitmap.getWidth() * 0.577134f),
                            (canvas.getHeight() / 2) - (plateBitmap.getHeight() / 2),
                            backgroundBitmapPaint);
                    canvas.restore();
                }
                break;
            // WATCH
            case COMPLICATION_WATCH:

                if (drawAmbient) {
                    canvas.drawBitmap(
                            plateAmbientBitmap,
                            compXCenterArray.get(id) - (plateAmbientBitmap.getWidth() * 0.577134f),
                            (canvas.getHeight() / 2) - (plateAmbientBitmap.getHeight() / 2),
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(
                            plateBitmap,
                            compXCenterArray.get(id) - (plateBitmap.getWidth() * 0.577134f),
                            (canvas.getHeight() / 2) - (plateBitmap.getHeight() / 2),
                            backgroundBitmapPaint);
                }
                break;
            // DATE
            case COMPLICATION_DATE:
                // The date plate's top sits 39 percent of its height above the slot's y center.
                if (drawAmbient) {
                    canvas.drawBitmap(
                            dateAmbientPlateBitmap,
                            (canvas.getWidth() / 2)
                                    - (dateAmbientPlateBitmap.getWidth() / 2),
                            compYCenterArray.get(id)
                                    - (datePlateBitmap.getHeight() * 0.3897436f),
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(
                            datePlateBitmap,
                            (canvas.getWidth() / 2)
                                    - (datePlateBitmap.getWidth() / 2),
                            compYCenterArray.get(id)
                                    - (datePlateBitmap.getHeight() * 0.3897436f),
                            backgroundBitmapPaint);
                }
                break;
            // MAIN
            case COMPLICATION_DIGITAL:
                // The digital plate's top sits 62.5 percent of the ambient digital plate's height
                // above the slot's y center.
                if (drawAmbient) {
                    canvas.drawBitmap(
                            digitalAmbientPlateBitmap,
                            (canvas.getWidth() / 2)
                                    - (digitalAmbientPlateBitmap.getWidth() / 2),
                            compYCenterArray.get(id)
                                    - (digitalAmbientPlateBitmap.getHeight() * 0.6253197f),
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(
                            digitalPlateBitmap,
                            (canvas.getWidth() / 2)
                                    - (digitalPlateBitmap.getWidth() / 2),
                            compYCenterArray.get(id)
                                    - (digitalAmbientPlateBitmap.getHeight() * 0.6253197f),
                            backgroundBitmapPaint);
                }
                break;
        }
    }

    /**
     * Draws one slot. Built-in mode draws the slot's own time, date, batteries or weather and
     * steps when the committed switch is on. Third-party mode reads "COMPLICATION_<SLOT>_DATA", an
     * underscore-separated record of an icon flag, the main text or a type marker, a secondary
     * text, a ranged value, an offset, a range total and a long-text flag; with fewer than seven
     * fields every text stays empty and nothing is drawn.
     */
    private void drawComplications(int activeComp, Canvas canvas) {
        float myWidth = compWidthArray.get(activeComp);
        float myHeight = compHeightArray.get(activeComp);
        float myXCenter = compXCenterArray.get(activeComp);
        float myYCenter = compYCenterArray.get(activeComp);
        String compText = "";
        String compSecondaryText = "";
        float compRangeValue = -1;
        float compRangeTotal = -1;
        float compIconOrTextOffset;
        boolean compIsLongText = false;
        boolean compIsIcon = false;
        switch (activeComp) {
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        drawCompBackground(canvas, activeComp);
                        // The digital readout reads its own calendar, so its zone can differ from
                        // that of the hands.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String Seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String Hours = "";
                        // 24-hour time pads the hour, while 12-hour time shows hour 0 as 12
                        // without padding: 00:05 reads "00:05", or "12:05" with "AM".
                        if(sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            Hours = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            if (hour == 0) {
                                hour = 12;
                            }
                            Hours = String.valueOf(hour);
                        }
                        String Minutes = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        String Time = Hours + ":" + Minutes;
                        // The time is moved left by 0.6 of the AM/PM width to make room beside it.
                        // Seconds and AM/PM start at the time's right edge less 0.4 of that width,
                        // the seconds above and the AM/PM on the time's baseline, 0.35 of the hour
                        // text size below the center.
                        canvas.drawText(Time, myXCenter - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)))*0.6f, myYCenter + (digitalHourPaint.getTextSize()*0.35f), digitalHourPaint);
                        // Seconds are left out in ambient and in widget mode.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(Seconds, myXCenter + digitalHourPaint.measureText(Time)/2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)))*0.4f, myYCenter - (digitalSecondsPaint.getTextSize()*0.1f), digitalSecondsPaint);
                        }
                        // AM/PM is drawn only in 12-hour mode.
                        if(!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), myXCenter + digitalHourPaint.measureText(Time)/2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)))*0.4f, myYCenter + (digitalHourPaint.getTextSize()*0.35f), digitalAmPmPaint);
                        }
                    }
                } else {
                    // Third-party complication data is stored as underscore-separated fields
                    String dataString = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    String[] dataStringArray = dataString.split("_");
                    Bitmap bitmap = null;
                    // Only a record with at least seven fields supplies text and flags.
                    if (dataStringArray.length >= 7) {
                        compIsIcon = Boolean.parseBoolean(dataStringArray[0]);
                        compIsLongText = Boolean.parseBoolean(dataStringArray[6]);
                        compText = dataStringArray[1];
                        compSecondaryText = dataStringArray[2];
                    } else {
                        compIsIcon = false;
                        compIsLongText = false;
                    }
                    // The icon file is read only when the record's icon flag is set.
                    bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                    // A type marker takes its own path only when an icon was loaded.
                    if (compText.equals("TYPE-ICON") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // A full icon fills 1.75 times the slot height, about 34.7 pixels for
                            // a 19.8-pixel DIGITAL slot.
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*1.75f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (compText.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // Small images fit 12.3 percent of the screen width, about 49.2 pixels
                            // on a 400-pixel face, or three quarters of that, 36.9, unless the
                            // secondary field is "1".
                            float imageSize = screenWidth * 0.12303076f;
                            Bitmap compIconInUseScaled;
                            if (compSecondaryText.equals("1")) {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize, true);
                            } else {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize*0.75f, true);
                            }
                            // In ambient the image is drawn in grey.
                            if (drawAmbient) {
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (compText.length()>=1) {
                        drawCompBackground(canvas, activeComp);
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                            // Text is reset to its base size and then shrunk to the slot width on
                            // each frame, so a shorter later text grows back.
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 0.9f, weatherBitmapPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (canvas.getHeight()*0.05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            // Fitting the secondary text after the main one leaves a size at which
                            // both lines fit.
                            resizePaintTextSize(compSecondaryText, myWidth, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (canvas.getHeight()*0.01f), complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (canvas.getHeight()*0.04f), complicationTextPaint);
                        }
                    }
                }
                break;
            case COMPLICATION_DATE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        drawCompBackground(canvas, activeComp);
                        // The paint is fitted again only when the date text changes, since fitting
                        // measures the text repeatedly.
                        setDateStrings();
                        if (!dateString1.equals(tempDate)) {
                            resetTextPaint(datePaint, 90, 20);
                            resizePaintTextSize(dateString1, myWidth, datePaint);
                            tempDate = dateString1;
                        }
                        canvas.drawText(dateString1, myXCenter, myYCenter + (datePaint.getTextSize()*0.15f), datePaint);
                    }
                } else {
                    String dataString = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                    String[] dataStringArray = dataString.split("_");
                    Bitmap bitmap = null;
                    if (dataStringArray.length >= 7) {
                        compIsIcon = Boolean.parseBoolean(dataStringArray[0]);
                        compIsLongText = Boolean.parseBoolean(dataStringArray[6]);
                        compText = dataStringArray[1];
                        compSecondaryText = dataStringArray[2];
                    } else {
                        compIsIcon = false;
                        compIsLongText = false;
                    }
                    bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                    // Long text for DATE wraps at 20 characters per line; with an icon only the
                    // first line is drawn, otherwise one or two lines.
                    if (compIsLongText) {
                        drawCompBackground(canvas, activeComp);
                        if (compText.length()>=1) {
                            ArrayList<String> longTextArray = setLongText(activeComp, compText);
                            if (bitmap != null) {
                                Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 1.2f, weatherBitmapPaint);
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                            } else if (longTextArray.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter - (complicationLongTextPaint.getTextSize()*0.3f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.9f), complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                            }
                        }
                    } else if (compText.length()>=1) {
                        drawCompBackground(canvas, activeComp);
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 0.9f, weatherBitmapPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (canvas.getHeight()*0.05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // Without an icon the main and secondary texts share one line, joined
                            // by a space.
                            resizePaintTextSize(compText + " " + compSecondaryText, myWidth, complicationTextPaint);
                            canvas.drawText(compText + " " + compSecondaryText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*0.35f), complicationTextPaint);
                        }
                    }
                }
                break;
            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // Built-in WATCH slot: with both batteries on they are stacked, watch above
                    // and phone below, each icon to the left of its text; with one on, its icon
                    // sits above its text.
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        drawCompBackground(canvas, activeComp);
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // Text is shifted right by 0.65 of the icon width and the icon left by
                            // the same amount plus half the text width, so the pair sits about the
                            // slot center.
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), myXCenter + (watchIconBitmap.getWidth()*0.65f), myYCenter - (watchBatteryTextPaint.getTextSize()*0.4f), watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, myXCenter - (watchIconBitmap.getWidth()*0.65f) - (watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%"))/2), myYCenter - (watchIconBitmap.getHeight()*1.35f), watchBitmapPaint);
                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), myXCenter + (phoneIconBitmap.getWidth()*0.65f), myYCenter + (phoneBatteryTextPaint.getTextSize()*1.0f), phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, myXCenter - (phoneIconBitmap.getWidth()*0.65f) - (phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%"))/2), myYCenter + (phoneIconBitmap.getHeight()*0.25f), phoneBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)==false) {
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), myXCenter, myYCenter + (watchBatteryTextPaint.getTextSize()*1.0f), watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, myXCenter - watchIconBitmap.getWidth()/2, myYCenter - (watchIconBitmap.getHeight()*1.4f), watchBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false)==false && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), myXCenter, myYCenter + (phoneBatteryTextPaint.getTextSize()*1.0f), phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, myXCenter - phoneIconBitmap.getWidth()/2, myYCenter - (phoneIconBitmap.getHeight()*1.4f), phoneBitmapPaint);
                        }
                    }
                } else {
                    String dataString = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                    String[] dataStringArray = dataString.split("_");
                    Bitmap bitmap = null;
                    if (dataStringArray.length >= 7) {
                        compIsIcon = Boolean.parseBoolean(dataStringArray[0]);
                        compIsLongText = Boolean.parseBoolean(dataStringArray[6]);
                        compText = dataStringArray[1];
                        compSecondaryText = dataStringArray[2];
                        // Fields 3 to 5 are the ranged value, the offset and the range total.
                        compRangeValue = Float.parseFloat(dataStringArray[3]);
                        compIconOrTextOffset = Float.parseFloat(dataStringArray[4]);
                        compRangeTotal = Float.parseFloat(dataStringArray[5]);
                        // An offset other than −1 shifts the total by its magnitude: a total of
                        // 100 with offset −20 becomes 120, and with offset 10 becomes 90. A
                        // negative value then ends at 0, since it is added to its own negation.
                        if(compIconOrTextOffset != -1.0f) {
                            if(compIconOrTextOffset < 0.0f) {
                                compRangeTotal = compRangeTotal + (-1 * compIconOrTextOffset);
                            } else {
                                compRangeTotal = compRangeTotal - (compIconOrTextOffset);
                            }
                            if(compRangeValue < 0.0f) {
                                compRangeValue = compRangeValue + (-1 * compRangeValue);
                            }
                        }
                    } else {
                        compIsIcon = false;
                        compIsLongText = false;
                    }
                    bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                    // Branch order decides the layout: full icon, small image, long text, ranged
                    // value, then plain text with an optional icon.
                    if (compText.equals("TYPE-ICON") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // A full icon in a side slot fills 1.5 times the slot height, about
                            // 45.5 pixels on a 400-pixel face.
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*1.5f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, watchBitmapPaint);
                        }
                    } else if (compText.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // Side slots size small images to 19 percent of the screen width, 76
                            // pixels on a 400-pixel face, or 57 without the "1" marker.
                            float imageSize = screenWidth * 0.19f;
                            Bitmap compIconInUseScaled;
                            if (compSecondaryText.equals("1")) {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize, true);
                            } else {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize*0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (compIsLongText) {
                        // Side slots wrap long text at 9 characters per line into up to three
                        // lines, of which two are drawn when an icon takes the top.
                        drawCompBackground(canvas, activeComp);
                        if (compText.length()>=1) {
                            ArrayList<String> longTextArray = setLongText(activeComp, compText);
                            if (bitmap != null) {
                                Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 1.2f, watchBitmapPaint);
                                if (longTextArray.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                    resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                    canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.5f), complicationLongTextPaint);
                                    canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*1.5f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                    canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                                }
                            } else if (longTextArray.get(2) != "") {
                                // Three lines sit at −0.9, +0.35 and +1.8 text heights from the
                                // slot center.
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(2), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter - (complicationLongTextPaint.getTextSize()*0.9f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(2), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*1.8f), complicationLongTextPaint);
                            } else if (longTextArray.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter - (complicationLongTextPaint.getTextSize()*0.3f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.9f), complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                            }
                        }
                    } else if (compRangeValue != -1) {
                        drawCompBackground(canvas, activeComp);
                        if (Build.VERSION.SDK_INT >= 21) {
                            // The arc sweeps value / total of 340 degrees from −80, leaving a
                            // 20-degree gap centered on 12 o'clock: a value of 30 out of 120
                            // sweeps 85 degrees. This drawArc overload needs API 21, so older
                            // devices draw only the icon and text.
                            float sweepAngle = (compRangeValue / compRangeTotal) * 340;
                            // The grey track is left out in ambient, where only the value arc
                            // shows.
                            if(!drawAmbient) {
                                canvas.drawArc(myXCenter - (myWidth * 0.45f), myYCenter - (myWidth * 0.45f), myXCenter + (myWidth * 0.45f), myYCenter + (myWidth * 0.45f), -80, 340, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(myXCenter - (myWidth * 0.45f), myYCenter - (myWidth * 0.45f), myXCenter + (myWidth * 0.45f), myYCenter + (myWidth * 0.45f), -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*0.8f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 1.0f, watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // Text inside the ring is fitted to half the slot width.
                            resizePaintTextSize(compText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (complicationTextPaint.getTextSize()*0.3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compSecondaryText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*0.9f), complicationTextPaint);
                        }
                    } else if (compText.length()>=1) {
                        drawCompBackground(canvas, activeComp);
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                            // The icon center sits 5 percent of the canvas height above the slot
                            // center and the text baseline 5 percent below it.
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - (canvas.getHeight()*0.05f) - compIconInUseScaled.getHeight() / 2, watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (canvas.getHeight()*0.05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            resizePaintTextSize(compSecondaryText, myWidth, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (canvas.getHeight()*0.02f), complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (canvas.getHeight()*0.06f), complicationTextPaint);
                        }
                    }
                }
                break;
            case COMPLICATION_STEP:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    // The built-in STEP slot mirrors the WATCH layout, with weather in place of
                    // the watch battery and steps in place of the phone battery.
                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(canvas, activeComp);
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            canvas.drawText(currentTemp, compXCenterArray.get(activeComp) + (weatherIconBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) - (weatherTextPaint.getTextSize()*0.36f), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(activeComp) - (weatherTextPaint.measureText(currentTemp)/2) - (weatherIconBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) - (weatherIconBitmap.getHeight()*1.1f), weatherBitmapPaint);
                            // Steps are formatted for the default locale, so 12345 reads "12,345"
                            // in an English locale.
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            NumberFormat fmt = NumberFormat.getNumberInstance(Locale.getDefault());
                            String stepsText = fmt.format(stepsTotal);
                            // tempStep caches the last fitted step text, so fitting runs only when
                            // the count text changes. Here it is marked apart from the step-only
                            // fit below, so turning the weather on or off refits it.
                            if (!("weather " + stepsText).equals(tempStep)) {
                                resetTextPaint(stepTextPaint, 75, 18);
                                // With both rows shown, the step text must leave room for the step
                                // icon beside it.
                                resizePaintTextSize(stepsText, myWidth - stepCounterBitmap.getWidth(), stepTextPaint);
                                tempStep = "weather " + stepsText;
                            }
                            canvas.drawText(stepsText, compXCenterArray.get(activeComp) + (stepCounterBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) + (stepTextPaint.getTextSize()*1.0f), stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(activeComp) - (stepTextPaint.measureText(stepsText)/2) - (stepCounterBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) + (stepCounterBitmap.getHeight()*0.05f), weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)==false) {
                            canvas.drawText(currentTemp, compXCenterArray.get(activeComp), compYCenterArray.get(activeComp) + (weatherTextPaint.getTextSize()*1.0f), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(activeComp) - weatherIconBitmap.getWidth()/2, compYCenterArray.get(activeComp) - (weatherIconBitmap.getHeight()*1.1f), weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false)==false && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            NumberFormat fmt = NumberFormat.getNumberInstance(Locale.getDefault());
                            String stepsText = fmt.format(stepsTotal);
                            // The step-only fit caches the bare text, which differs from the
                            // "weather "-prefixed key above.
                            if (!stepsText.equals(tempStep)) {
                                resetTextPaint(stepTextPaint, 75, 18);
                                resizePaintTextSize(stepsText, myWidth, stepTextPaint);
                                tempStep = stepsText;
                            }
                            canvas.drawText(stepsText, compXCenterArray.get(activeComp), compYCenterArray.get(activeComp) + (stepTextPaint.getTextSize()*1.0f), stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(activeComp) - stepCounterBitmap.getWidth()/2, compYCenterArray.get(activeComp) - (stepCounterBitmap.getHeight()*1.4f), weatherBitmapPaint);
                        }
                    }
                } else {
                    String dataString = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                    String[] dataStringArray = dataString.split("_");
                    Bitmap bitmap = null;
                    if (dataStringArray.length >= 7) {
                        compIsIcon = Boolean.parseBoolean(dataStringArray[0]);
                        compIsLongText = Boolean.parseBoolean(dataStringArray[6]);
                        compText = dataStringArray[1];
                        compSecondaryText = dataStringArray[2];
                        compRangeValue = Float.parseFloat(dataStringArray[3]);
                        compIconOrTextOffset = Float.parseFloat(dataStringArray[4]);
                        compRangeTotal = Float.parseFloat(dataStringArray[5]);
                        if(compIconOrTextOffset != -1.0f) {
                            if(compIconOrTextOffset < 0.0f) {
                                compRangeTotal = compRangeTotal + (-1 * compIconOrTextOffset);
                            } else {
                                compRangeTotal = compRangeTotal - (compIconOrTextOffset);
                            }
                            if(compRangeValue < 0.0f) {
                                compRangeValue = compRangeValue + (-1 * compRangeValue);
                            }
                        }
                    } else {
                        compIsIcon = false;
                        compIsLongText = false;
                    }
                    bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                    if (compText.equals("TYPE-ICON") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*1.5f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (compText.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            float imageSize = screenWidth * 0.19f;
                            Bitmap compIconInUseScaled;
                            if (compSecondaryText.equals("1")) {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize, true);
                            } else {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize*0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (compIsLongText) {
                        drawCompBackground(canvas, activeComp);
                        if (compText.length()>=1) {
                            ArrayList<String> longTextArray = setLongText(activeComp, compText);
                            if (bitmap != null) {
                                Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                                canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 1.2f, weatherBitmapPaint);
                                if (longTextArray.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                    resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                    canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.5f), complicationLongTextPaint);
                                    canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*1.5f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                    canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                                }
                            } else if (longTextArray.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(2), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter - (complicationLongTextPaint.getTextSize()*0.9f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(2), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*1.8f), complicationLongTextPaint);
                            } else if (longTextArray.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                resizePaintTextSize(longTextArray.get(1), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter - (complicationLongTextPaint.getTextSize()*0.3f), complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(1), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.9f), complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(longTextArray.get(0), myWidth, complicationLongTextPaint);
                                canvas.drawText(longTextArray.get(0), myXCenter, myYCenter + (complicationLongTextPaint.getTextSize()*0.35f), complicationLongTextPaint);
                            }
                        }
                    } else if (compRangeValue != -1) {
                        drawCompBackground(canvas, activeComp);
                        if (Build.VERSION.SDK_INT >= 21) {
                            float sweepAngle = (compRangeValue / compRangeTotal) * 340;
                            if(!drawAmbient) {
                                canvas.drawArc(myXCenter - (myWidth * 0.45f), myYCenter - (myWidth * 0.45f), myXCenter + (myWidth * 0.45f), myYCenter + (myWidth * 0.45f), -80, 340, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(myXCenter - (myWidth * 0.45f), myYCenter - (myWidth * 0.45f), myXCenter + (myWidth * 0.45f), myYCenter + (myWidth * 0.45f), -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*0.8f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 1.0f, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (complicationTextPaint.getTextSize()*0.3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compSecondaryText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*0.9f), complicationTextPaint);
                        }
                    } else if (compText.length()>=1) {
                        drawCompBackground(canvas, activeComp);
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - (canvas.getHeight()*0.05f) - compIconInUseScaled.getHeight() / 2, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (canvas.getHeight()*0.05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            resizePaintTextSize(compSecondaryText, myWidth, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (canvas.getHeight()*0.02f), complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (canvas.getHeight()*0.06f), complicationTextPaint);
                        }
                    }
                }
                break;
        }
    }

    // Splits text into three lines of words, each line filled up to a character limit
    private ArrayList<String> setLongText(int complicationId, String text) {
        // Wraps greedily into exactly three entries for non-empty text; words left after the third
        // line are dropped, and an empty text returns an empty list.
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<String> slist = new ArrayList<>(Arrays.asList(text.split(" ")));
        ArrayList<Integer> pos;
        String line = "";
        // The limit is 9 characters for the side and digital slots and 20 for DATE; the first word
        // on a line is taken whatever its length.
        int numChar = 9;

        if (complicationId == COMPLICATION_DATE) {
            numChar = 20;
        }

        if (text.length() < 1) {
            return strings;
        }

        for (int k = 0; k < 3; k++) {
            line = "";
            pos = new ArrayList<>();
            if (slist.size() >= 1) {
                boolean wordsFit = true;
                for (int i = 0; i < slist.size(); i++) {
                    if (line.length() == 0) {
                        line += slist.get(i);
                        pos.add(i);
                    } else if (line.length() + slist.get(i).length() <= numChar && wordsFit) {
                        // The check adds word lengths without the joining space, so "Meeting at
                        // noon today" with limit 9 gives "Meeting at" (7 + 2 ≤ 9), then "noon
                        // today" (4 + 5 ≤ 9), then "".
                        line += " " + slist.get(i);
                        pos.add(i);
                    } else {
                        // Once a word does not fit, later words wait for the next line even if
                        // shorter, which keeps the word order.
                        wordsFit = false;
                    }
                }
                if (pos.size() >= 1) {
                    // Removing from the highest index down keeps the lower indices valid; the loop
                    // variable is an int, so remove(int) deletes by position.
                    Collections.reverse(pos);
                    for (int l : pos) {
                        slist.remove(l);
                    }
                }
            }
            if (line.length() >= 1) {
                strings.add(line);
            } else {
                strings.add("");
            }
        }
        return strings;
    }

    /**
     * Complications are drawn whenever the screen is interactive, and in ambient only while
     * "isDrawCompsSwitch", true by default, is set.
     */
    private boolean drawComps() {
        return (!sharedPrefs.getBoolean("inAmbientMode", false)) ||
                (sharedPrefs.getBoolean("isDrawCompsSwitch", true));
    }

    /**
     * Slots are drawn in this order, so a later plate covers an earlier one where they overlap.
     */
    private void drawDigital(Canvas canvas) {
        drawComplications(COMPLICATION_DIGITAL, canvas);

        drawComplications(COMPLICATION_DATE, canvas);

        drawComplications(COMPLICATION_WATCH, canvas);

        drawComplications(COMPLICATION_STEP, canvas);
    }

    /**
     * Hand angles in degrees clockwise from 12. Seconds get 6 degrees per second, with
     * milliseconds added when "isSmoothSwitch" is set: at 12.5 seconds the hand is at 75 when
     * smooth and 72 when ticking. Hours get 30 per hour plus half a degree per minute and minutes
     * 6 per minute, truncated to whole degrees: at 3:31 the hour is 105 and the minute 186.
     */
    private void drawAnalog(Canvas canvas, Time mTime) {
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);
        float secMillis =
                analogCalendar.get(Calendar.SECOND) + (analogCalendar.get(Calendar.MILLISECOND) / 1000f);
        float secRot = (
                !sharedPrefs.getBoolean("isSmoothSwitch", false) ?
                        analogCalendar.get(Calendar.SECOND) :
                        secMillis
        ) * 6f;

        // With "isAnalogSwitch" off no hands are drawn.
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hourInt = analogCalendar.get(Calendar.HOUR);
            int minuteInt = analogCalendar.get(Calendar.MINUTE);

            int hourRot = (int) ((hourInt * 30) + (minuteInt * 0.5f));
            int minRot = ((int) (minuteInt * 6f));

            // Outline mode in ambient or always-ambient draws outline hands without a second hand;
            // every other case draws the full hands.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourRot, minRot);
                } else {
                    analogNonAmbient(canvas, hourRot, minRot, secRot);
                }
            } else {
                if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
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
     * Each matrix rotates the hand about its bitmap's bottom center and then moves that point onto
     * the screen center, so the artwork must point up from its bottom edge. The matrices are built
     * from the regular hand bitmaps, so the ambient artwork is expected to have the same size.
     */
    private void analogAmbient(Canvas canvas, int hourRot, int minRot) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hourRot, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1f);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2),
                mCenterY - (hourHandBitmap.getHeight() * 1f));

        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minRot, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1f);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2),
                mCenterY - (minuteHandBitmap.getHeight() * 1f));

        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        // A center cap of 4.5 percent of the half width, 9 pixels on a 400-pixel face, drawn as a
        // black disc and then a white outline.
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.045f, ambientColorTintPaint);

        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.045f, ambientColorTintPaint);
    }

    /**
     * Each hand is drawn as a shadow shifted by its offset, the base image, then its color layer
     * through the hand's multiply tint, all sharing one rotation.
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


        // The second hand is left out in ambient and in widget mode.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget()) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();

            // The second hand pivots at 84 percent of its height rather than at its bottom edge.
            handSecondMatrixShadow.setRotate(secRot, secondHandShadowBitmap.getWidth() / 2,
                    secondHandShadowBitmap.getHeight() * 0.84f);
            handSecondMatrix.setRotate(secRot, secondHandBitmap.getWidth() / 2,
                    secondHandBitmap.getHeight() * 0.84f);

            handSecondMatrixShadow.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2) + secondShadowX,
                    mCenterY - (secondHandBitmap.getHeight() * 0.84f) + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2),
                    mCenterY - (secondHandBitmap.getHeight() * 0.84f));

            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }

        // The center bitmap goes on last, covering the point where the hands meet.
        canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth() / 2),
                mCenterY - (centerBitmap.getHeight() / 2), backgroundPaint);
    }

    /**
     * Numbers follow "isNumbersSwitch", except that in ambient with outline screenMode they are
     * hidden.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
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
     * Registers the time-zone receiver when shown and unregisters it when hidden, except in widget
     * mode, and marks the face ready in both cases. Hiding without an earlier show makes
     * unregisterReceiver throw IllegalArgumentException.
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
     * Both formats use digitalCalendar, so they follow its zone; digitalCalendar must exist before
     * this runs.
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
     * Counts down by amount and resets to 0 at −360.
     */
    private void setBackgroundRotateDegree(int amount) {
        backgroundRotateDegree -= amount;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    // Returns the smaller of the two values
    private int smaller(int int1, int int2) {
        if (int1 > int2) {
            return int2;
        } else {
            return int1;
        }
    }

    /**
     * Formats the chosen unit as whole degrees followed by the degree sign, for example "13°", and
     * commits it to "temp".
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

    /**
     * Keeps the previous date text when the formatter's first line is null.
     */
    public void setDateStrings() {
        String[] dateStrings = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev).getDateStringArray();

        if (dateStrings[0] != null) {
            dateString1 = dateStrings[0];
        }
    }

    /**
     * Holds drawClock false while the weather icon is replaced: the old icon is recycled and the
     * new one fits 80 percent of the STEP slot height. compHeightArray must already exist, so this
     * can run only from scaleAllImages onward.
     */
    public void setWeather() {
        drawClock = false;
        // Celsius is converted from the stored Fahrenheit reading.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        recycleBitmap(weatherIconBitmap);
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(
                        pelteraData.getInt("weatherCondition", -1), context),
                (compHeightArray.get(COMPLICATION_STEP) * 0.8f), true);
        drawClock = true;
    }

    /**
     * Cycles 0, 1, 2, 3, 4 and then back to 0.
     */
    private int updateLongTextRefresh(int i) {
        return (i <= 3) ? i+1 : 0;
    }

    /**
     * Queues MSG_UPDATE_TIME after the "updateTime" delay; nothing happens before mHandler exists.
     */
    public void updateSeconds() {
        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(
                    MSG_UPDATE_TIME,
                    sharedPrefs.getInt("updateTime", 20));
    }

    public void setNumbers() {}

    /**
     * "default" means the device zone; any other id goes through TimeZone.getTimeZone, which
     * returns GMT for an id it does not recognize.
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

    /**
     * Removing the pending post stops the loop, because the runnable reposts itself only when it
     * runs.
     */
    public void endWatchRefresh() {
        if (mHandler != null) mHandler.removeCallbacks(refreshWatchRunnable);
    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Widget mode changes both the setup and the drawing paths; resetEverything and the
     * out-of-memory path in setLiveWallpaper switch it on and off around a rebuild.
     */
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
     * Skips null; after recycle the bitmap's pixels are freed and it can no longer be drawn.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * The fields keep pointing at the recycled bitmaps until scaleAllImages replaces them, so a
     * rebuild must follow before the next draw, as in resetEverything.
     */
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

    /**
     * Listens only for time-zone changes.
     */
    public void registerReceiver() {
        context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(digitalTimeReceiver);
    }

    /**
     * Runs setup off the main thread. Errors are logged and swallowed, so onPostExecute runs even
     * after a failed setup.
     */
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
            // Runs on the main thread, so the Handler created below posts frames to the main
            // looper.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if (!isWidget()) {
                mHandler = new Handler();
                // Draws one frame and reposts itself, reading "updateTime" each time, so a changed
                // interval takes effect from the next frame.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            // Applies the chosen time zones before the first frame.
            setTimeZones();
            onDraw();
            // A widget has no refresh loop, so only the watch face starts it.
            if (!isWidget()) refreshWatchRunnable.run();
        }
    }
}
