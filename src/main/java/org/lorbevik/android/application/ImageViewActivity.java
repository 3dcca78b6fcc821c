/*
 * Shows one image, downloaded from the URL in the intent extras, full screen without a title bar,
 * and closes when the image is tapped. onCreate builds the window and wires the MImageView's click
 * and touch listeners. onResume queues a download for that view and starts accelerometer updates,
 * and onPause cancels queued tasks and stops those updates, so downloads and sensor events run
 * only while the activity is in front. The touch listener records where a finger is held down, and
 * accelerometer readings are logged only during that time. imageDownloaded stores the bitmap so
 * that later resumes skip the download.
 */
package org.lorbevik.android.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.text.NumberFormat;

import org.lorbevik.android.R;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.callbacks.DownloadImageCallback;
import org.lorbevik.android.common.tasks.DownloadImageTask;
import org.lorbevik.android.common.tasks.TaskQueue;

public class ImageViewActivity extends LorbevikActivity implements View.OnClickListener, View.OnTouchListener,
		SensorEventListener, DownloadImageCallback {

	/**
	 * Extras key for the image URL, read in both onCreate and onResume.
	 */
	public static final String KEY_URL = "org.lorbevik.android.ImageVIewActivity.URL";
	public static final String KEY_BITMAP = "org.lorbevik.android.ImageViewActivity.BITMAP";

	/**
	 * Set once in onCreate; the listener is registered in onResume and unregistered in onPause,
	 * always as a pair.
	 */
	private SensorManager sensorManager;
	private Sensor accelerometer;

	/**
	 * Stays null until imageDownloaded runs; onResume checks it to decide whether to start a new
	 * download.
	 */
	private Bitmap image;

	@SuppressWarnings("unused")
	private Bitmap currentImage;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.lorbevik.android.common.LorbevikActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.show_image);

		String url = getIntent().getExtras().getString(KEY_URL);

		if (url == null) {
			finish();
		}

		// The same view is the click target that closes the viewer and the target that the
		// download task fills.
		MImageView mView = (MImageView) findViewById(R.id.show_image_img);

		mView.setClickable(true);
		mView.setOnClickListener(this);
		mView.setOnTouchListener(this);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Each pause cancels the download, so each resume starts it until the image has arrived.
		// The view receives the image when the download finishes, and this activity is passed in
		// so it is told as well.
		if (image == null) {
			DownloadImageTask task = new DownloadImageTask((MImageView) findViewById(R.id.show_image_img),
					getIntent().getExtras().getString(KEY_URL), this);
			TaskQueue.getInstance().execute(task);
		}

		// SENSOR_DELAY_UI asks for a rate suited to user-interface updates rather than the fastest
		// rate available.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Matches the download started in onResume: a download cut off here is queued again on the
		// next resume while image is still null.
		TaskQueue.getInstance().cancelAll();
		sensorManager.unregisterListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */

	private float touchX = -1;
	/**
	 * A value of -1 in both coordinates means no finger is down; onSensorChanged checks for it.
	 */
	private float touchY = -1;

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Only the primary pointer's down and up match these cases; move events are ignored, so
		// the coordinates keep the position where the finger went down until it lifts.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			touchX = -1;
			touchY = -1;
			break;
		}

		// Not consumed, so the view still turns the tap into a click that closes the viewer.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Logs only between ACTION_DOWN and ACTION_UP. NumberFormat.getInstance uses the default
		// locale and at most three fraction digits, so in an English locale 9.80665 prints as
		// "9.807".
		if (touchX != -1 && touchY != -1) {
			NumberFormat nf = NumberFormat.getInstance();
			Log.d("lorbevik.org", nf.format(event.values[0]) + " , " + nf.format(event.values[1]) + " , "
					+ nf.format(event.values[2]));
		}
	}

	@Override
	public void onError(String message) {
	}

	@Override
	public void imageDownloaded(Bitmap bitmap) {
		// Once this is non-null, onResume no longer queues the download.
		image = bitmap;
		currentImage = bitmap;
	}
}
