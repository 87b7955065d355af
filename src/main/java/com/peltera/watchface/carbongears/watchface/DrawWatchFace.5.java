package com.peltera.watchface.carbongears.watchface;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

/**
 * Class that manages the draw logic for the watch face, including ambient and interactive states.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

    // Resources & Paints Variables
    private Paint ambientColorTintPaint;
    private Paint backgroundBitmapPaint;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private Bitmap dateAmbientPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap digitalPlateBitmap;
    // State & System Variables
    private boolean drawAmbient;
    private SparseArray<Boolean> isAnimatingArray;
    private boolean isAnimatingPlates;
    private SparseArray<Boolean> isArrivingArray;
    private SparseArray<Boolean> isCompActiveArray;
    private boolean isDateCompSwitch;
    private boolean isDateSwitchTemp;
    private boolean isDigitalCompSwitch;
    private boolean isDigitalSwitchTemp;
    private boolean isPhoneSwitchTemp;
    private boolean isStepCompSwitch;
    private boolean isStepSwitchTemp;
    private boolean isWatchCompSwitch;
    private boolean isWatchSwitchTemp;
    private boolean isWeatherSwitchTemp;
    private Bitmap plateAmbientBitmap;
    private Bitmap plateBitmap;
    private SharedPreferences.Editor prefEditor;
    private int screenHeight;
    private int screenWidth;
    private SharedPreferences sharedPrefs;
    private SparseArray<Float> tempAnimateArray;
    // Canvas & Context Variables
    private Context context;
    private boolean isWidget;
    private int screenSize;

    /**
     * The icon is loaded from the app's icons folder under the data directory. The file name uses
     * the part of "CarbonGears_Prefs" before the underscore. An id outside 0–5 leaves sIcon null,
     * and the resulting exception is caught, so the method returns null.
     */
    private Bitmap getIcon(int icon) {
        final File iconFolder = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        final String[] prefName = "CarbonGears_Prefs".split("_");

        //Icons
        File sIcon = null;

        Bitmap returnIcon = null;

        switch (icon) {
            case 5:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_STEP_icon.png");
                break;
            case 4:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case 3:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case 2:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case 1:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case 0:
                sIcon = new File(iconFolder + "/" + prefName[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
        }

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding as ARGB_8888 keeps the alpha channel of the PNG icon.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            returnIcon = BitmapFactory.decodeFile(sIcon.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnIcon;
    }

    /**
     * This scales the bitmap to fit inside a newSize square while keeping its aspect ratio. For
     * example, 200x100 with newSize 50 gives a factor of 0.25 and a 50x25 result. On any failure,
     * such as a null input, the input is returned unchanged.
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
     * This returns a window of at most sliceSize characters starting at startCheck. Text that
     * already fits is returned whole. An out-of-range start falls back to the full string.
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
     * This advances the ticker start by one character per call and wraps to 0 at the last
     * character. It only moves when startChar is 0.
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
     * The size is lowered one unit at a time. This never stops if even a size near zero is too
     * wide, for example when desiredWidth is 0 or less.
     */
    private float resizePaintTextSize(String text, float desiredWidth, Paint paint) {
        float textWidth;
        float textSize = paint.getTextSize();
        // Update the text size until it fits the width
        // Preconditions:
        //     - text is the same as the text drawn with paint, but could be a truncated version
        //     - desiredWidth is greater than 0, paint has a valid text size
        boolean sizeFound = false;
        // Animation only runs when the "isAnimated" pref is on, this is not a widget, and
        // "isAlwaysAmbient" is off; otherwise endAnimation is called at once, so the plate jumps
        // straight to its final state in one call.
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

    private void startAnimation(int id, boolean showComp) {

        Log.d("DrawWatchFace", "startAnimation: " + showComp);

        isAnimatingPlates = true;
        isAnimatingArray.put(id, true);

        // The same three-part condition appears in animateComp and endAnimation. All three must
        // agree, or a plate could be started for animation here and then snapped in endAnimation,
        // or the reverse.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (showComp) {
                switch (id) {
                    case 5:
                        // Set end point and starting pt
                        tempAnimateArray.put(5, screenWidth * 0.7906977f);
                        compXCenterArray.put(id, screenWidth + (plateBitmap.getWidth() * 0.25f));
                        break;
                    case 2:
                        // Set end point and starting pt
                        tempAnimateArray.put(2, (screenWidth * 0.2108027f));
                        compXCenterArray.put(id, 0 - (plateBitmap.getWidth() * 0.25f));
                        break;
                    case 1:
                        // Set end point and starting pt
                        tempAnimateArray.put(1, screenHeight * 0.82220554f);
                        compYCenterArray.put(id, screenHeight + (datePlateBitmap.getHeight() * 0.25f));
                        break;
                    case 0:
                        // Set end point and starting pt
                        tempAnimateArray.put(0, screenHeight * 0.18304576f);
                        compYCenterArray.put(id, 0 - (digitalPlateBitmap.getHeight() * 0.25f));
                        break;
                }
            } else {

                // For a hide, the plate starts at its resting point. The outward target is fixed
                // in animateComp, not in tempAnimateArray.
                switch (id) {
                    case 5:
                        // Set starting points
                        compXCenterArray.put(id, screenWidth * 0.7906977f);
                        break;
                    case 2:
                        // Set starting points
                        compXCenterArray.put(id, (screenWidth * 0.2108027f));
                        break;
                    case 1:
                        // Set starting points
                        compYCenterArray.put(id, screenHeight * 0.82220554f);
                        break;
                    case 0:
                        // Set starting points
                        compYCenterArray.put(id, screenHeight * 0.18304576f);
                        break;
                }
            }
        } else {
            // With no animation, every plate is placed at its resting point at once. Both arrays
            // are filled so that a later animated show still has targets.
            compYCenterArray.put(0, screenHeight * 0.18304576f);
            compYCenterArray.put(1, screenHeight * 0.82220554f);
            compXCenterArray.put(2, (screenWidth * 0.2108027f));
            compXCenterArray.put(5, screenWidth * 0.7906977f);
            tempAnimateArray.put(0, screenHeight * 0.18304576f);
            tempAnimateArray.put(1, screenHeight * 0.82220554f);
            tempAnimateArray.put(2, (screenWidth * 0.2108027f));
            tempAnimateArray.put(5, screenWidth * 0.7906977f);
        }
    }

    private void endAnimation(int id, boolean showComp) {

        Log.d("DrawWatchFace", "endAnimation: ");

        // Hiding a plate also clears its switch prefs with synchronous commit(), so the hidden
        // state is persisted before the flags below change.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (showComp) {

                switch (id) {

                    case 5:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, tempAnimateArray.get(id));
                        break;
                    case 2:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, tempAnimateArray.get(id));
                        break;
                    case 1:
                        // Set Comp Center Pts
                        compYCenterArray.put(id, tempAnimateArray.get(id));
                        break;

                    case 0:
                        // Set Comp Center Pts
                        compYCenterArray.put(id, tempAnimateArray.get(id));
                        break;
                }
            } else {
                switch (id) {
                    case 5:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, screenWidth + (plateBitmap.getWidth() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isWeatherSwitch", false).commit();
                        prefEditor.putBoolean("isStepSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompStep", false).commit();
                        break;
                    case 2:
                        // Set Comp Center Pts
                        compXCenterArray.put(id, 0 - (plateBitmap.getWidth() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isWatchSwitch", false).commit();
                        prefEditor.putBoolean("isPhoneSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompWatch", false).commit();
                        break;
                    case 1:
                        // Set Bottom Complication
                        compYCenterArray.put(id, screenHeight + (datePlateBitmap.getHeight() * 0.25f));
                        // Set Preference
                        prefEditor.putBoolean("isDateSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDate", false).commit();
                        break;
                    case 0:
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
        isArrivingArray.put(id, !showComp);
        isCompActiveArray.put(id, isCompActive(id));
    }

    /**
     * This returns true if any plate in COMPLICATION_IDS is mid-animation. It requires every id to
     * have an isAnimatingArray entry, because SparseArray.get returns null for a missing key and
     * unboxing that null throws.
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
                    case 5:
                        // Plate 5 arrives from the right edge and moves left until it reaches its
                        // resting x. Because the step is a fixed number of pixels, it can
                        // overshoot the target by up to one step. The last position is then
                        // replaced by the exact target in endAnimation.
                        if (compXCenterArray.get(id) > (tempAnimateArray.get(id))) {
                            compXCenterArray.put(id, compXCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case 2:
                        // Arrive to start point
                        if (compXCenterArray.get(id) < (tempAnimateArray.get(id))) {
                            compXCenterArray.put(id, compXCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case 1:
                        if (compYCenterArray.get(id) > tempAnimateArray.get(id)) {
                            compYCenterArray.put(id, compYCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case 0:
                        // Arrive to start point
                        if (compYCenterArray.get(id) < (tempAnimateArray.get(id))) {
                            compYCenterArray.put(id, compYCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                }
            } else {
                switch (id) {
                    case 5:
                        // Set End Point
                        if (compXCenterArray.get(id) < screenWidth + (plateBitmap.getWidth() / 2)) {
                            compXCenterArray.put(id, compXCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case 2:
                        // Set End Point
                        if (compXCenterArray.get(id) > 0 - (plateBitmap.getWidth() / 2)) {
                            compXCenterArray.put(id, compXCenterArray.get(id) - animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case 1:
                        if (compYCenterArray.get(id) < screenHeight + (datePlateBitmap.getHeight() / 2)) {
                            compYCenterArray.put(id, compYCenterArray.get(id) + animationSpeed);
                        } else {
                            endAnimation(id, showComp);
                        }
                        break;
                    case 0:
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
            endAnimation(id, showComp);
        }
    }

    /**
     * Plates 2 and 5 are each shared by two switches, so both are checked. The guard stops a
     * second check from restarting a slide that is already running. Exceptions are only logged, so
     * a missing array entry just skips the update.
     */
    public void updateAnimations(int complicationId) {

        Log.d("DrawWatchFace", "updateAnimations: ");

        try {
            switch (complicationId) {
                case 0:
                    animationCheck(complicationId, isDigitalSwitchTemp);
                    break;
                case 1:
                    animationCheck(complicationId, isDateSwitchTemp);
                    break;
                case 2:
                    // If Plate is not animating, check comps
                    if (!isAnimatingArray.get(complicationId)) {
                        // Check Watch Comp
                        animationCheck(complicationId, isWatchSwitchTemp);
                        // Check Phone
                        animationCheck(complicationId, isPhoneSwitchTemp);
                    }
                    break;
                case 5:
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
     * A show starts only when the plate is inactive and at least one of its switches is on. A hide
     * starts only when it is active and all of its switches are off. This prevents restarting a
     * plate that is already in the requested state.
     */
    private void animationCheck(int id, boolean showComp) {
        Log.d("DrawWatchFace", "animationCheck: ");

        switch (id) {
            // DIGITAL
            case 0:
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
            case 1:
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
            case 2:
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
            case 5:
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
     * Plates 2 and 5 share one bitmap. Plate 5 is drawn rotated 180° about its centre, which
     * mirrors plate 2 onto the right side. The 0.577134 offset places the bitmap relative to the
     * centre point rather than by its left edge.
     */
    private void drawCompBackground(Canvas canvas, int id) {
        switch (id) {
            case 5:
                if (drawAmbient) {
                    canvas.save();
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
            case 2:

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
            case 1:
                // The date plate is centred horizontally and offset vertically by 0.3897436 of its
                // height, so compYCenterArray holds an anchor inside the plate rather than its top
                // edge.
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
            case 0:
                // The main plate is offset by 0.6253197 of the ambient plate's height in both
                // modes. The interactive and ambient bitmaps are assumed to be the same height.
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

}
