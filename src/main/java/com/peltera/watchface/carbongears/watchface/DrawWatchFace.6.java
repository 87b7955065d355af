package com.peltera.watchface.carbongears.watchface;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Draws the watch face complications; slots 0, 1, 2 and 5 each show either built-in content or
 * third-party data read back from SharedPreferences.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Paint datePaint, digitalHourPaint, digitalSecondsPaint, weatherTextPaint, weatherBitmapPaint, watchBitmapPaint, phoneBitmapPaint, stepTextPaint, phoneBatteryTextPaint, watchBatteryTextPaint, digitalAmPmPaint, shortcutBWPaint, shortcutPaint, compRangedValue1Paint, compRangedValue2Paint, complicationTextPaint, complicationLongTextPaint;
    private String currentTemp,dateString1,tempDate,tempStep;
    private Bitmap weatherIconBitmap, watchIconBitmap, phoneIconBitmap, stepCounterBitmap;
    private Calendar digitalCalendar;
    private Date date;
    private int stepsTotal, screenWidth;
    private boolean drawAmbient, isWidget;
    private SharedPreferences sharedPrefs;
    private SparseArray<Float> compXCenterArray, compYCenterArray, compWidthArray, compHeightArray;


    /**
     * Draws the complication at index activeComp. Its size and centre come from the four
     * SparseArrays, so the index must already be in all of them. A missing key returns null, and
     * unboxing that null into a float throws. Indexes not handled by the switch draw nothing.
     */
    private void drawComplications(int activeComp, Canvas canvas) {
        float myWidth = compWidthArray.get(activeComp);
        float myHeight = compHeightArray.get(activeComp);
        float myXCenter = compXCenterArray.get(activeComp);
        float myYCenter = compYCenterArray.get(activeComp);
        String compText = "";
        String compSecondaryText = "";
        // -1 marks "no ranged value"; later branches test against this sentinel.
        float compRangeValue = -1;
        float compRangeTotal = -1;
        // Assigned only in slots 2 and 5, and only when the record has at least 7 fields.
        float compIconOrTextOffset;
        boolean compIsLongText = false;
        boolean compIsIcon = false;
        switch (activeComp) {
            case 0:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        drawCompBackground(canvas, activeComp);
                        long now = System.currentTimeMillis();
                        // The calendar and date are set from one timestamp so their fields cannot
                        // disagree across a second boundary.
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String Seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String Hours = "";
                        if(sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            // 24-hour mode is zero-padded, for example 09.
                            Hours = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // Calendar.HOUR runs 0 to 11, so 0 is shown as 12; 00:05 reads as
                            // 12:05 AM.
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            if (hour == 0) {
                                hour = 12;
                            }
                            Hours = String.valueOf(hour);
                        }
                        String Minutes = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        String Time = Hours + ":" + Minutes;
                        // The time is shifted left by 0.6 of the AM/PM width so the suffix fits on
                        // the right. The shift is also applied in 24-hour mode.
                        canvas.drawText(Time, myXCenter - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)))*0.6f, myYCenter + (digitalHourPaint.getTextSize()*0.35f), digitalHourPaint);
                        // Seconds are left out in ambient mode and when drawn as a widget.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(Seconds, myXCenter + digitalHourPaint.measureText(Time)/2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)))*0.4f, myYCenter - (digitalSecondsPaint.getTextSize()*0.1f), digitalSecondsPaint);
                        }
                        // The AM/PM suffix is only drawn in 12-hour mode, aligned with the seconds
                        // column.
                        if(!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), myXCenter + digitalHourPaint.measureText(Time)/2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)))*0.4f, myYCenter + (digitalHourPaint.getTextSize()*0.35f), digitalAmPmPaint);
                        }
                    }
                } else {
                    // Third-party complication data is stored as underscore-separated fields
                    String dataString = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    // Third-party records are underscore-separated: [0] icon flag, [1] text, [2]
                    // secondary text, [3] range value, [4] offset, [5] range total, [6] long-text
                    // flag. Splitting an empty string gives one element, so a missing record falls
                    // back to the defaults and draws nothing.
                    String[] dataStringArray = dataString.split("_");
                    Bitmap bitmap = null;
                    // Boolean.parseBoolean is true only for "true", ignoring case; any other text
                    // counts as false.
                    if (dataStringArray.length >= 7) {
                        compIsIcon = Boolean.parseBoolean(dataStringArray[0]);
                        compIsLongText = Boolean.parseBoolean(dataStringArray[6]);
                        compText = dataStringArray[1];
                        compSecondaryText = dataStringArray[2];
                    } else {
                        compIsIcon = false;
                        compIsLongText = false;
                    }
                    // The icon is fetched only when the record sets the icon flag.
                    bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                    // The text field can carry the TYPE-ICON or TYPE-SMALL-IMAGE marker instead of
                    // display text. Both marker branches also need a bitmap; without one, control
                    // moves on to the text branches.
                    if (compText.equals("TYPE-ICON") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // A full icon is scaled to 1.75 times the slot height so it fills the
                            // slot.
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*1.75f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (compText.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // The small image is sized from the screen width rather than the slot.
                            // A secondary text of "1" selects full size, anything else 75%. For
                            // example, on a 400 px screen this gives about 49.2 px, or about 36.9
                            // px.
                            float imageSize = screenWidth * 0.12303076f;
                            Bitmap compIconInUseScaled;
                            if (compSecondaryText.equals("1")) {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize, true);
                            } else {
                                compIconInUseScaled = scaleBitmap(bitmap, imageSize*0.75f, true);
                            }
                            // Ambient mode draws the image with the black-and-white paint.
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
                            // The paint is reset to its base size before fitting, so the size
                            // chosen for earlier text does not carry over.
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 0.9f, weatherBitmapPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (canvas.getHeight()*0.05f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth, complicationTextPaint);
                            // Both lines share one paint, so after these two calls the size must
                            // fit both lines.
                            resizePaintTextSize(compSecondaryText, myWidth, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (canvas.getHeight()*0.01f), complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (canvas.getHeight()*0.04f), complicationTextPaint);
                        }
                    }
                }
                break;
            case 1:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        drawCompBackground(canvas, activeComp);
                        // tempDate caches the last fitted date text, so the paint is refitted only
                        // when the text changes. Its first value never matches, so the first draw
                        // always fits.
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
                    if (compIsLongText) {
                        drawCompBackground(canvas, activeComp);
                        if (compText.length()>=1) {
                            // The long text comes back as lines. Slot 1 reads indexes 0 and 1, and
                            // slots 2 and 5 read up to index 2, so the list must be at least that
                            // long.
                            ArrayList<String> longTextArray = setLongText(activeComp, compText);
                            if (bitmap != null) {
                                Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                                // With an icon, the icon sits above centre and only the first line
                                // is drawn below it.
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
                            // Without an icon, this slot joins the text and secondary text on one
                            // line.
                            resizePaintTextSize(compText + " " + compSecondaryText, myWidth, complicationTextPaint);
                            canvas.drawText(compText + " " + compSecondaryText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*0.35f), complicationTextPaint);
                        }
                    }
                }
                break;
            case 2:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // Slot 2 built-in content is the watch and/or phone battery. Both together are
                    // stacked with the watch on top, and each defaults to "100%" when not stored.
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        drawCompBackground(canvas, activeComp);
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // The text and icon are offset in opposite directions so the pair
                            // stays centred on the slot.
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
                        // The range fields are parsed only for slots 2 and 5. Float.parseFloat
                        // throws NumberFormatException on a non-numeric field, so these fields
                        // must hold numbers.
                        compRangeValue = Float.parseFloat(dataStringArray[3]);
                        compIconOrTextOffset = Float.parseFloat(dataStringArray[4]);
                        compRangeTotal = Float.parseFloat(dataStringArray[5]);
                        // An offset of -1 means no offset. Otherwise the total is shifted by the
                        // offset's size: offset -20 with total 100 gives 120, and offset 10 gives
                        // 90.
                        if(compIconOrTextOffset != -1.0f) {
                            if(compIconOrTextOffset < 0.0f) {
                                compRangeTotal = compRangeTotal + (-1 * compIconOrTextOffset);
                            } else {
                                compRangeTotal = compRangeTotal - (compIconOrTextOffset);
                            }
                            // A negative range value becomes 0, but only when an offset is
                            // present.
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
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() / 2, watchBitmapPaint);
                        }
                    } else if (compText.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        drawCompBackground(canvas, activeComp);
                        if (bitmap != null) {
                            // Here the small image is 0.19 of the screen width: 76 px full size on
                            // a 400 px screen, or 57 px at 75%.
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
                            // With an icon, at most two lines fit below it.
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
                        // The drawArc overload that takes float bounds needs API 21, so older
                        // devices get no arc and only the text or icon.
                        if (Build.VERSION.SDK_INT >= 21) {
                            // 340 degrees is a full range, starting at -80. That leaves a 20
                            // degree gap centred at the top (260 to 280). For example, value 30 of
                            // total 120 sweeps 85 degrees. A total of 0 gives an infinite or NaN
                            // sweep.
                            float sweepAngle = (compRangeValue / compRangeTotal) * 340;
                            if(!drawAmbient) {
                                // The grey track behind the progress arc is skipped in ambient
                                // mode, so only the filled part is drawn there.
                                canvas.drawArc(myXCenter - (myWidth * 0.45f), myYCenter - (myWidth * 0.45f), myXCenter + (myWidth * 0.45f), myYCenter + (myWidth * 0.45f), -80, 340, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(myXCenter - (myWidth * 0.45f), myYCenter - (myWidth * 0.45f), myXCenter + (myWidth * 0.45f), myYCenter + (myWidth * 0.45f), -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            // In the ranged view, the icon is shrunk to 0.8 of the slot height so
                            // it fits inside the arc.
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight*0.8f, true);
                            canvas.drawBitmap(compIconInUseScaled, myXCenter - compIconInUseScaled.getWidth() / 2, myYCenter - compIconInUseScaled.getHeight() * 1.0f, watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // Text inside the arc is fitted to half the slot width.
                            resizePaintTextSize(compText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compText, myXCenter, myYCenter - (complicationTextPaint.getTextSize()*0.3f), complicationTextPaint);
                            // The secondary line is fitted separately so a long value does not
                            // shrink the main text.
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(compSecondaryText, myWidth*0.5f, complicationTextPaint);
                            canvas.drawText(compSecondaryText, myXCenter, myYCenter + (complicationTextPaint.getTextSize()*0.9f), complicationTextPaint);
                        }
                    } else if (compText.length()>=1) {
                        drawCompBackground(canvas, activeComp);
                        bitmap = compIsIcon ? getIcon(activeComp) : bitmap;
                        if (bitmap != null) {
                            Bitmap compIconInUseScaled = scaleBitmap(bitmap, myHeight, true);
                            // The icon sits 5% of the canvas height above centre and the text 5%
                            // below, keeping them apart on any screen size.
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
            case 5:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    // Slot 5 built-in content is weather and/or step count. When both are on, the
                    // temperature is drawn above centre and the steps below, and currentTemp must
                    // be set.
                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(canvas, activeComp);
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            canvas.drawText(currentTemp, compXCenterArray.get(activeComp) + (weatherIconBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) - (weatherTextPaint.getTextSize()*0.36f), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(activeComp) - (weatherTextPaint.measureText(currentTemp)/2) - (weatherIconBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) - (weatherIconBitmap.getHeight()*1.1f), weatherBitmapPaint);
                            // Steps are read from preferences on every draw.
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            // Formatting follows the device locale, for example 12,345 or 12.345.
                            NumberFormat fmt = NumberFormat.getNumberInstance(Locale.getDefault());
                            String stepsText = fmt.format(stepsTotal);
                            // tempStep caches the last fitted step text, so fitting runs only when
                            // the count text changes.
                            if (!stepsText.equals(tempStep)) {
                                resetTextPaint(stepTextPaint, 75, 18);
                                // When sharing the slot, the step text is fitted to the slot width
                                // minus the step icon width.
                                resizePaintTextSize(stepsText, myWidth - stepCounterBitmap.getWidth(), stepTextPaint);
                                tempStep = stepsText;
                            }
                            canvas.drawText(stepsText, compXCenterArray.get(activeComp) + (stepCounterBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) + (stepTextPaint.getTextSize()*1.0f), stepTextPaint);
                            // The icon is placed left of the centred text by half the text width
                            // plus about half its own width, so the pair stays centred.
                            canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(activeComp) - (stepTextPaint.measureText(stepsText)/2) - (stepCounterBitmap.getWidth()*0.52f), compYCenterArray.get(activeComp) + (stepCounterBitmap.getHeight()*0.05f), weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)==false) {
                            canvas.drawText(currentTemp, compXCenterArray.get(activeComp), compYCenterArray.get(activeComp) + (weatherTextPaint.getTextSize()*1.0f), weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(activeComp) - weatherIconBitmap.getWidth()/2, compYCenterArray.get(activeComp) - (weatherIconBitmap.getHeight()*1.1f), weatherBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false)==false && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            NumberFormat fmt = NumberFormat.getNumberInstance(Locale.getDefault());
                            String stepsText = fmt.format(stepsTotal);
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
}
