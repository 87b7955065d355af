package com.peltera.watchface.carbongears.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.peltera.watchface.carbongears.utils.PelteraData;
import com.peltera.watchface.carbongears.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DrawWatchFace implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener{

	private final String TAG = "DrawWatchFace";

	private Calendar digitalCalendar;
	private Calendar analogCalendar;
	private boolean isLiveWallpaper = false;

	private final int OUTLINE_MODE = 0;
	private final int FULL_COLOR_MODE = 1;
	private final int GRAYSCALE_MODE = 2;

	// Background Colors
	public static final int BACKGROUND_COLOR = 0;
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

	public static final int COMPLICATION_DIGITAL = 0;
	public static final int COMPLICATION_DATE = 1;
	public static final int COMPLICATION_WATCH = 2;
	public static final int COMPLICATION_PHONE = 3;
	public static final int COMPLICATION_WEATHER = 4;
	public static final int COMPLICATION_STEP = 5;

	/**
	 * COMPLICATION_PHONE and COMPLICATION_WEATHER are left out because phone shares the watch slot
	 * and weather shares the step slot, so only four slot ids exist.
	 */
	public static final int[] COMPLICATION_IDS = {
			COMPLICATION_DIGITAL,
			COMPLICATION_DATE,
			COMPLICATION_WATCH,
			COMPLICATION_STEP
	};

	private static final int MSG_UPDATE_TIME = 0;

	static final String DIGITAL_COLON_STRING = ":";
	/**
	 * Mute and normal alpha are both 255, so muting does not change the alpha of the digital text.
	 */
	static final int DIGITAL_MUTE_ALPHA = 255;
	static final int DIGITAL_NORMAL_ALPHA = 255;
	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000L;

	private Typeface DIGITAL_NORMAL_TYPEFACE;

	// Handler to update the time periodically in interactive mode.
	private Handler mHandler;
	private Runnable refreshWatchRunnable;
	private Context context;

	private ImageView imageView;

	private boolean isWidget;

	protected Time time;

	private SimpleDateFormat dayOfWeekFormat;
	private DateFormat dateFormat;

	private String dateString1;
	private String dateString2;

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
	private Paint maskPaint;

	private Paint tickPaint;
	// The paint for drawing the hand bitmap
	private Paint clockHandBitmapPaint;
	private Paint clockHandTintBitmapPaint;
	private Paint mHandCenterPaintBitmap;

	// Paint for clock canvas mask
	private Paint canvasMaskPaint;

	// Paint for shortcut canvas tint
	private Paint shortcutPaint;
	// Paint for shortcut circle canvas tint
	private Paint shortcutBWPaint;

	private Paint ambientColorTintPaint;
	private Paint colorHoursTintBitmapPaint;
	private Paint colorMinutesTintBitmapPaint;
	private Paint colorSecondsTintBitmapPaint;
	private Paint colorHighlight1TintBitmapPaint;
	private Paint colorHighlight2TintBitmapPaint;

	// The paint for drawing the phone bitmap
	private Paint phoneBitmapPaint;
	private Paint watchBitmapPaint;
	private Paint weatherBitmapPaint;
	private Paint numbersBitmapPaint;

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

	private Paint complicationTextPaint;
	private Paint complicationLongTextPaint;
	private Paint compRangedValue1Paint;
	private Paint compRangedValue2Paint;

	private Bitmap widgetBitmap;
	private Bitmap emptyWatch;

	private Bitmap backgroundBitmap;
	private Bitmap backgroundAmbientBitmap;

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
	private boolean drawClock;
	// True if on a round screen
	private boolean isRound;

	private final String SHARED_PREF_NAME = "CarbonGears_Prefs";
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;

	private int tempInFahrenheit;
	private int tempInCelcius;
	private String currentTemp = "-°";
	private int weatherCondition;

	private float mXOffset_weatherIcon;
	private float mYOffset_weatherIcon;
	private float mXOffset_weatherText;
	private float mYOffset_weatherText;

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
	/**
	 * One second between interactive digital updates, the same as DIGITAL_NORMAL_UPDATE_RATE_MS.
	 */
	private long digital_mInteractiveUpdateRateMs = 1000L;

	private int messageIncrement = 0;
	private boolean startingWatchFace = true;

	private int largeGearRotateDegree;
	private int smallGearRotateDegree;
	/**
	 * Gear speeds are in degrees added per animation step; the small gear turns five times as fast
	 * as the large one.
	 */
	private int largeGearAnimationSpeed = 1;
	private int smallGearAnimationSpeed = 5;
	private int backgroundRotateDegree;

	private int screenSize;

	/**
	 * These arrays are keyed by the complication ids above, one entry per slot.
	 */
	private SparseArray<Boolean> isAnimatingArray;
	private SparseArray<Boolean> isArrivingArray;
	private SparseArray<Float> tempAnimateArray;
	private SparseArray<Float> compWidthArray;
	private SparseArray<Float> compHeightArray;
	private SparseArray<Float> compXCenterArray;
	private SparseArray<Float> compYCenterArray;
	private SparseArray<Boolean> isCompActiveArray;

	private boolean isAnimatingPlates;

	private boolean isWatchfaceReady = false;

	private Canvas canvas;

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

	private boolean digitalMute;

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
			Log.d(TAG, "onSharedPreferenceChanged: " + s);
			try {
				// An unknown key hits the default branch, and a null key makes the string switch
				// throw NullPointerException, which is caught below.
				switch (s) {
					case "isDigitalSwitchTemp":
						// Turning a built-in complication on clears the matching third-party flag,
						// so the two never both claim the same slot; turning it off leaves the
						// third-party flag as it was.
						isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitchTemp", true);
						if (isDigitalSwitchTemp) {
							isDigitalCompSwitch = false;
						}
						// animationCheck receives the new value of whichever switch changed, so
						// the slot animates in on true and out on false.
						animationCheck(COMPLICATION_DIGITAL, isDigitalSwitchTemp);
						break;
					case "isThirdPartyCompDigital":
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
					// Phone shares the watch slot, so enabling it clears the third-party watch
					// flag and animates COMPLICATION_WATCH rather than COMPLICATION_PHONE.
					case "isPhoneSwitchTemp":
						// The phone battery shares the watch slot
						isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitchTemp", false);
						if (isPhoneSwitchTemp) {
							isWatchCompSwitch = false;
						}
						animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
						break;
					// Weather shares the step slot, so enabling it clears the third-party step
					// flag and animates COMPLICATION_STEP.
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
			// A calendar follows the device time zone only while its stored selection is
			// "default"; a chosen zone is kept across time zone broadcasts.
			if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
				digitalCalendar.setTimeZone(TimeZone.getDefault());
			}
			if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
				analogCalendar.setTimeZone(TimeZone.getDefault());
			}
			// The broadcast zone is applied to time before setToNow, so the refreshed fields are
			// read in the new zone; without the extra, time keeps its current zone.
			if (intent.getStringExtra("time-zone") != null) {
				time.clear(intent.getStringExtra("time-zone"));
			}
			time.setToNow();
			// Formats are rebuilt after the calendars change so later date text uses the new zone.
			initFormats();
		}
	};

	/**
	 * Only stores its arguments; paints, bitmaps and preferences are set up later by
	 * createWatchWidget or createWatch.
	 */
	public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize){
		this.context = context;
		this.imageView = imageView;
		this.isWidget = isWidget;
		this.screenSize = screenSize;
	}

	/**
	 * Synchronized so a widget build cannot overlap another build on the same instance. Steps run
	 * in order: setup creates sharedPrefs and prefEditor, which are read later in this method, and
	 * images are scaled before text sizes are set and before the first draw.
	 */
	public synchronized void createWatchWidget(){
		setupEverything();

		// Setup measurements
		scaleAllImages();

		setPaintTextSizes();

		onVisibilityChanged(true);

		// The refresh service is started only while the stored phone battery is still "100%", the
		// same value used as the default when nothing is stored.
		if(sharedPrefs.getString("phoneBattery", "100%").equals("100%"))
			Utils.refreshServiceAction(context, "Start");

		// Proceed to draw
		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

		onDraw();
	}

	/**
	 * Setup runs on the shared thread pool executor, so this returns before the watch face is
	 * ready and other AsyncTasks can run alongside it.
	 */
	public synchronized void createWatch(){
		new SetupTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Schedules the next refresh of the watch face
	public void start(){
		// The handler is copied to a local so the null check and the post use the same reference.
		// Nothing is scheduled until mHandler is set.
		Handler handler = mHandler;
		if (handler != null) {
			// The delay is the stored "updateTime" in milliseconds, 20 by default; each call posts
			// one run, so repeated calls queue extra refreshes.
			handler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
		}
	}
}
