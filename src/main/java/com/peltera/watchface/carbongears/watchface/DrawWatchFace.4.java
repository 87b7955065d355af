package com.peltera.watchface.carbongears.watchface;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Calendar;

public class DrawWatchFace implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private SharedPreferences sharedPrefs;
	public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

	private Paint backgroundPaint;
	private Paint backgroundColorTintPaint;
	private Paint backgroundBitmapPaint;
	private Paint maskPaint;
	private Paint ambientColorTintPaint;
	private Paint colorHighlight1TintBitmapPaint;
	private Paint colorHighlight2TintBitmapPaint;
	private Paint canvasMaskPaint;
	private Calendar analogCalendar;
	protected Time time;

	private int screenSize;
	private int screenWidth;
	private int screenHeight;
	private int largeGearAnimationSpeed;
	private int smallGearAnimationSpeed;
	private int largeGearRotateDegree;
	private int smallGearRotateDegree;
	private float mCenterX;
	private float mCenterY;

	private boolean isWatchfaceReady;
	private boolean drawAmbient;
	private boolean drawClock;
	private boolean isLiveWallpaper;
	private boolean isWidget;
	private boolean startingWatchFace;

	private SparseArray<Boolean> isAnimatingArray;
	private SparseArray<Boolean> isArrivingArray;

	private Bitmap largeGearBitmap;
	private Bitmap largeGearShadowBitmap;
	private Bitmap smallGearBitmap;
	private Bitmap smallGearShadowBitmap;
	private Bitmap canvasMaskBitmap;
	private Bitmap maskBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap glassBitmap;
	private Bitmap outerRingBitmap;
	private Bitmap outerRingShadowBitmap;
	private Bitmap ticksBitmap;
	private Bitmap ticksBackgroundBitmap;
	private Bitmap palletBitmap;
	private Bitmap widgetBitmap;
	private Bitmap emptyWatch;
	private Bitmap backgroundAmbientBitmap;
	private ImageView imageView;
	private Canvas canvas;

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
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}

		// On the first frame only, each active complication starts its arrival animation. The flag
		// is then cleared so the animation is not restarted on every frame.
		if (startingWatchFace) {
			for(int i: COMPLICATION_IDS){
				if(isCompActive(i)){
					startAnimation(i, true);
				}
			}
			startingWatchFace = false;
		}

		for(int i: COMPLICATION_IDS){
			// This unboxes the Boolean. Every id in COMPLICATION_IDS must have an entry in
			// isAnimatingArray and isArrivingArray, or get() returns null and this throws a
			// NullPointerException.
			if(isAnimatingArray.get(i)){
				animateComp(i, isArrivingArray.get(i));
			}
		}

		if(drawClock) {
			if (isWatchfaceReady) {
				drawBackground(canvas);
				drawAnalog(canvas, time);
			}
		}else{
			// With the clock hidden, a filled circle of radius width/2 in the background paint
			// stands in for the whole face.
			canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2*1, backgroundPaint);
		}

		// The canvas mask is drawn after the face content, so it lies on top of whatever drawClock
		// produced.
		try {
			canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
		} catch (NullPointerException n){
			n.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		try {
			// DST_IN keeps the existing pixels only where maskBitmap is opaque, so it cuts every
			// earlier draw to the mask's shape. It has to come last among the face draws; anything
			// drawn after it would not be clipped.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
		} catch (NullPointerException n){
			n.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		if(isWidget){
			// The widget bitmap is 1.4 times screenSize, which leaves room for the pallet around
			// the watch. Both images are centred using integer halves, e.g. for screenSize 300 the
			// bitmap is 420 px. A new bitmap is allocated on every frame.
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

	private void drawBackground(Canvas canvas) {
		// Ambient artwork is used only when screenMode is 0, whether in real ambient mode or with
		// "isAlwaysAmbient" set. Any other screenMode keeps the full background even while
		// ambient. drawAmbient records which path was taken.
		if (sharedPrefs.getBoolean("inAmbientMode",false)){
			if(sharedPrefs.getInt("screenMode", 0) == 0){
				drawAmbient = true;
				backgroundAmbient(canvas);
			}else{
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else {
			if(sharedPrefs.getBoolean("isAlwaysAmbient", false)){
				if(sharedPrefs.getInt("screenMode", 0) == 0){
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

	private void backgroundAmbient(Canvas canvas) {
		// The ambient face is a flat circle with complications under the tinted ambient overlay,
		// then ticks. No gears are drawn here.
		canvas.drawCircle(mCenterX , mCenterY, canvas.getWidth()/2, backgroundPaint);
		if(drawComps()) {
			drawDigital(canvas);
		}
		canvas.drawBitmap(backgroundAmbientBitmap, canvas.getWidth()/2-backgroundAmbientBitmap.getWidth()/2, canvas.getHeight()/2-backgroundAmbientBitmap.getHeight()/2, ambientColorTintPaint);
		drawTicks(canvas);
	}

	private void setGearRotateDegree(boolean forLargeGear, int speed){
		final int FULL_CIRCLE = 360;
		if(forLargeGear){
			largeGearRotateDegree-=speed;
			// The large gear only ever turns negatively (counter-clockwise); once it reaches a
			// full turn it snaps back to 0, which looks the same, so the int never grows without
			// bound. With speed 7: ..., -357, -364 -> 0.
			if (largeGearRotateDegree <= -FULL_CIRCLE) {
				largeGearRotateDegree=0;
			}
		}else{
			// While the plate animates, the small gears reverse to counter-clockwise and turn
			// three times as fast, so they reset at -360 instead of +360. A switch between the two
			// directions keeps the current angle and carries on from it.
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

	private void backgroundNonAmbient(Canvas canvas) {
		canvas.drawBitmap(backgroundBitmap, canvas.getWidth()/2-backgroundBitmap.getWidth()/2, canvas.getHeight()/2-backgroundBitmap.getHeight()/2, backgroundBitmapPaint);

		if (sharedPrefs.getBoolean("isBackground1Switch",false)){
			canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth()/2, backgroundColorTintPaint);
		}

		// Gears only advance in interactive, non-widget, non-always-ambient mode with "isAnimated"
		// on. In every other case the else branch draws them frozen at their last angle, so they
		// resume from there and do not jump back to 0.
		if (!sharedPrefs.getBoolean("inAmbientMode",false) && sharedPrefs.getBoolean("isAnimated",false)!=false && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			// Draw rotated bitmap
			setGearRotateDegree(true, largeGearAnimationSpeed);
			canvas.save();
			// Each shadow is drawn before its gear and offset by 0.7% of the screen in x and y. It
			// pivots about its own offset centre, so shadow and gear rotate in step. On a 400 px
			// screen the offset is 2.8 px.
			canvas.rotate(largeGearRotateDegree, mCenterX+(screenWidth*0.007f), mCenterY+(screenHeight*0.007f));
			canvas.drawBitmap(largeGearShadowBitmap, mCenterX-largeGearShadowBitmap.getWidth()/2+screenWidth*0.007f, mCenterY-largeGearShadowBitmap.getHeight()/2+screenHeight*0.007f, backgroundBitmapPaint);
			canvas.restore();
			canvas.save();
			canvas.rotate(largeGearRotateDegree, mCenterX, mCenterY);
			canvas.drawBitmap(largeGearBitmap, mCenterX-largeGearBitmap.getWidth()/2, mCenterY-largeGearBitmap.getHeight()/2, backgroundBitmapPaint);
			canvas.restore();

			setGearRotateDegree(false, smallGearAnimationSpeed);
			canvas.save();
			// The four small gears sit at fixed fractions of the screen, mirrored left/right
			// (0.21005252 and 0.7899475 add up to 1) at two heights (0.24456114 and 0.69). All
			// four share one angle and one shadow offset, so changing a position means changing
			// both the shadow and gear lines here and in the else branch.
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
		// The glass layer defaults to on when the preference is missing, unlike
		// "isBackground1Switch", which defaults to off.
		if (sharedPrefs.getBoolean("isBackground2Switch",true)){
			canvas.drawBitmap(glassBitmap, canvas.getWidth()/2-glassBitmap.getWidth()/2, canvas.getHeight()/2-glassBitmap.getHeight()/2, backgroundBitmapPaint);
		}

		// The layers go ring shadow, complications, ring, so the ring covers the edges of the
		// complications. Tick background and ticks are then drawn with two separate highlight
		// tints, and numbers are drawn last, on top of everything.
		canvas.drawBitmap(outerRingShadowBitmap, canvas.getWidth()/2-outerRingShadowBitmap.getWidth()/2, canvas.getHeight()/2-outerRingShadowBitmap.getHeight()/2, backgroundBitmapPaint);

		if(drawComps()) {
			drawDigital(canvas);
		}

		canvas.drawBitmap(outerRingBitmap, canvas.getWidth()/2-outerRingBitmap.getWidth()/2, canvas.getHeight()/2-outerRingBitmap.getHeight()/2, backgroundBitmapPaint);

		canvas.drawBitmap(ticksBackgroundBitmap, canvas.getWidth()/2-ticksBackgroundBitmap.getWidth()/2, canvas.getHeight()/2-ticksBackgroundBitmap.getHeight()/2, colorHighlight1TintBitmapPaint);
		canvas.drawBitmap(ticksBitmap, canvas.getWidth()/2-ticksBitmap.getWidth()/2, canvas.getHeight()/2-ticksBitmap.getHeight()/2, colorHighlight2TintBitmapPaint);

		drawNumbers(canvas);
	}



}
