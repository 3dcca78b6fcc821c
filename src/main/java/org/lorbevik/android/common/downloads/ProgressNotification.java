/*
 * Shows and updates one download's notification in the status bar. Public methods such as create,
 * update, success and error can be called from any thread; each only packs its arguments into a
 * Message, with a what code and a Bundle keyed by the KEY_ constants. The handler, bound to the
 * main looper, unpacks the message and builds or changes the notification there. Every
 * notification of one instance is posted under the same id, so the waiting, progress, success and
 * error views replace each other in place. The progress notification built by create is kept by
 * the handler and reused by update, indeterminate and prepare, so create must be posted before
 * them.
 */
package org.lorbevik.android.common.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DecimalFormat;

import org.lorbevik.android.R;
import org.lorbevik.android.common.ui.UI;

/**
 * Class for displaying a progress bar notification in the notification bar and
 * updating its progress.
 */
public class ProgressNotification {
	/**
	 * Bundle keys that carry arguments from the public methods to the handler; the sender and the
	 * matching case must use the same key.
	 */
	public static final String KEY_TITLE = "notification_title";
	public static final String KEY_MESSAGE = "progress_message";
	public static final String KEY_PROGRESS_LENGTH = "progress_length";
	public static final String KEY_PROGRESS_VALUE = "progress_value";

	/**
	 * Values of Message.what; each one selects a single case in handleMessage.
	 */
	public static final int CREATE_NOTIFICATION = 0;
	public static final int UPDATE_PROGRESS = 1;
	public static final int ERROR_NOTIFICATION = 2;
	public static final int SUCCESS_NOTIFICATION = 3;
	public static final int INDETERMINATE = 4;
	public static final int PREPARE = 5;
	public static final int WAITING = 6;
	/**
	 * Id under which every notification of this instance is posted, taken once from NotificationID
	 * for the first target.
	 */
	private final int notificationID;
	/**
	 * File the download writes to; the success notification checks it to decide what a tap opens.
	 */
	private File target;

	public ProgressNotification(final Context context, final File target) {
		this.context = context;
		this.target = target;
		// The id is fixed here; setTarget changes the file but keeps this id.
		this.notificationID = NotificationID.getInstance().getID(target);
	}

	/* Messages are handled by this handler */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		// Progress notification from the latest CREATE_NOTIFICATION; null until one has been
		// handled.
		private Notification progressNotification = null;
		// Time in milliseconds before which progress updates are dropped.
		private long nextUpdate = -1;

		@Override
		public void handleMessage(final Message msg) {
			final NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			final Bundle data = msg.getData();
			switch (msg.what) {
			// WAITING builds a separate text notification and does not touch progressNotification.
			case WAITING:
				final String waitingTitle = data.getString(KEY_TITLE);
				final Notification notificationWait = createWaitingNotification(waitingTitle);
				notificationWait.when = System.currentTimeMillis();
				nm.notify(notificationID, notificationWait);
				break;
			case CREATE_NOTIFICATION:
				final String title = data.getString(KEY_TITLE);
				final int length = data.getInt(KEY_PROGRESS_LENGTH);
				progressNotification = createNotification(title, length);
				progressNotification.when = System.currentTimeMillis();
				nm.notify(notificationID, progressNotification);
				// The first progress refresh waits at least five seconds after creation.
				nextUpdate = progressNotification.when + 5000;
				break;
			case UPDATE_PROGRESS:
				final int progressLength = data.getInt(KEY_PROGRESS_LENGTH);
				final int value = data.getInt(KEY_PROGRESS_VALUE);
				final long now = System.currentTimeMillis();
				// Updates that arrive before nextUpdate are dropped, not queued. Example: a
				// notification created at t=0 sets nextUpdate to 5000; an update at t=3000 is
				// ignored, and one at t=5001 is shown and moves nextUpdate to 10001. Each update
				// carries absolute values, so a dropped one loses only the interim display.
				if (now > nextUpdate) {
					updateProgress(progressNotification.contentView, value,
							progressLength);
					progressNotification.when = now;
					nm.notify(notificationID, progressNotification);
					nextUpdate = now + 5000;
				}
				break;
			// Error and success replace the progress view with a text view under the same id.
			case ERROR_NOTIFICATION:
				final String errorTitle = data.getString(KEY_TITLE);
				final String errorMessage = data.getString(KEY_MESSAGE);
				final Notification notificationError = createErrorNotification(
						errorTitle, errorMessage);
				notificationError.when = System.currentTimeMillis();
				nm.notify(notificationID, notificationError);
				break;
			case SUCCESS_NOTIFICATION:
				final String successTitle = data.getString(KEY_TITLE);
				final Notification notificationSuccess = createSuccessNotification(successTitle);
				notificationSuccess.when = System.currentTimeMillis();
				nm.notify(notificationID, notificationSuccess);
				break;
			case INDETERMINATE:
				// Changes only the remote views of the existing progress notification, then
				// reposts it so the change reaches the bar.
				changeToIndeterminate(progressNotification.contentView);
				nm.notify(notificationID, progressNotification);
				break;
			case PREPARE:
				prepare(progressNotification.contentView);
				nm.notify(notificationID, progressNotification);
				break;
			}
		}

		// Builds the notification shown while the download waits in the queue: the given name on
		// the first line, the waiting string on the second, both in the colour from UI.
		private Notification createWaitingNotification(final String fileName) {
			final UI ui = UI.getInstance(context);
			final int color = ui.getNotificationColor().getColor();
			final Resources res = context.getResources();
			final RemoteViews waitingNotificationView = new RemoteViews(
					context.getPackageName(),
					R.layout.download_text_notification);
			waitingNotificationView.setTextViewText(
					R.id.download_text_notification_text, fileName);
			waitingNotificationView.setTextViewText(
					R.id.download_text_notification_status_text,
					res.getString(R.string.waiting_for_download));
			waitingNotificationView.setInt(
					R.id.download_text_notification_text, "setTextColor",
					color);
			waitingNotificationView.setInt(
					R.id.download_text_notification_status_text,
					"setTextColor", color);

			final Notification waitingNotification = new Notification(
					R.drawable.icon, res.getString(R.string.app_name),
					System.currentTimeMillis());
			waitingNotification.contentView = waitingNotificationView;
			// An empty Intent gives the notification a content intent without naming any
			// component.
			waitingNotification.contentIntent = PendingIntent.getActivity(
					context, 0, new Intent(), 0);
			return waitingNotification;
		}

		// Builds the progress view with a determinate bar from 0 to length and the text "0.00MB /
		// total". Example: a length of 5242880 bytes gives 5242880 / 1024 / 1024 = 5.00, so the
		// text reads "0.00MB / 5.00MB".
		private Notification createNotification(final String fileName,
				final int length) {
			final UI ui = UI.getInstance(context);
			final int color = ui.getNotificationColor().getColor();
			final RemoteViews progressNotificationView = new RemoteViews(
					context.getPackageName(),
					R.layout.download_progress_notification);
			progressNotificationView.setTextViewText(
					R.id.download_progress_notification_text, fileName);
			progressNotificationView.setProgressBar(
					R.id.download_progress_notification_progressbar, length, 0,
					false);
			progressNotificationView.setInt(
					R.id.download_progress_notification_text, "setTextColor",
					color);
			progressNotificationView.setInt(
					R.id.download_progress_notification_details,
					"setTextColor", color);
			// The pattern always shows two decimals; DecimalFormat takes the separator from the
			// default locale.
			final DecimalFormat df = new DecimalFormat("0.00");
			final String downloadedMB = df.format(0) + "MB";
			final String totalMB = df.format(length / 1024F / 1024F) + "MB";
			progressNotificationView.setTextViewText(
					R.id.download_progress_notification_details, downloadedMB
							+ " / " + totalMB);

			final Notification progressNotification = new Notification(
					R.drawable.icon, context.getResources().getString(
							R.string.app_name), System.currentTimeMillis());
			progressNotification.contentView = progressNotificationView;
			progressNotification.contentIntent = PendingIntent.getActivity(
					context, 0, new Intent(), 0);
			return progressNotification;
		}

		// Replaces the details text with the preparing string and switches the bar to
		// indeterminate, until the next update that is shown sets it back to determinate.
		private void prepare(final RemoteViews notification) {
			final String prepare = context.getResources().getString(
					R.string.prepare_download);
			notification.setTextViewText(
					R.id.download_progress_notification_details, prepare);
			notification.setProgressBar(
					R.id.download_progress_notification_progressbar, 0, 0, true);

		}

		// The bar's max and value are the byte counts themselves, while the text shows both in
		// megabytes. Example: progress 1572864 of max 5242880 gives "1.50MB / 5.00MB".
		private void updateProgress(final RemoteViews notification,
				final int progress, final int max) {
			notification.setProgressBar(
					R.id.download_progress_notification_progressbar, max,
					progress, false);

			final DecimalFormat df = new DecimalFormat("0.00");
			final String downloadedMB = df.format(progress / 1024F / 1024F) + "MB";
			final String totalMB = df.format(max / 1024F / 1024F) + "MB";
			notification.setTextViewText(
					R.id.download_progress_notification_details, downloadedMB
							+ " / " + totalMB);
		}

		// Only the bar changes; the details text keeps its last value.
		private void changeToIndeterminate(final RemoteViews notification) {
			notification.setProgressBar(
					R.id.download_progress_notification_progressbar, 0, 0, true);
		}

		// Builds the final text notification; FLAG_AUTO_CANCEL removes it when the user taps it.
		private Notification createSuccessNotification(final String title) {
			final RemoteViews successNotificationView = new RemoteViews(
					context.getPackageName(),
					R.layout.download_text_notification);
			final Notification successNotification = new Notification(
					R.drawable.icon, context.getResources().getString(
							R.string.app_name), System.currentTimeMillis());
			String msg = "Download finished!";
			successNotification.contentView = successNotificationView;
			successNotification.contentIntent = PendingIntent.getActivity(
					context, 0, new Intent(), 0);
			successNotification.flags = Notification.FLAG_AUTO_CANCEL;
			successNotification.contentView = successNotificationView;
			Intent openIntent;
			// apk file to open
			if (target.exists()) {
				String type = "application/vnd.android.package-archive";
				if (target.getName().endsWith(".apk")) {
					openIntent = new Intent(Intent.ACTION_VIEW);
					msg = msg + " Click to install!";
				} else {
					openIntent = new Intent(Intent.ACTION_VIEW);
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(target).toString()));
					msg = msg + " Click to open!";
				}
				openIntent.setDataAndType(Uri.fromFile(target), type);
				successNotification.contentIntent = PendingIntent
						.getActivity(context, 0, openIntent, 0);
			} else {
				successNotification.contentIntent = PendingIntent
						.getActivity(context, 0, new Intent(), 0);
			}
			// The texts are set after the intent is chosen, so msg already carries the suffix
			// picked above.
			final UI ui = UI.getInstance(context);
			final int color = ui.getNotificationColor().getColor();
			successNotificationView.setTextViewText(
					R.id.download_text_notification_text, title);
			successNotificationView.setTextViewText(
					R.id.download_text_notification_status_text, msg);
			successNotificationView.setInt(
					R.id.download_text_notification_text, "setTextColor",
					color);
			successNotificationView.setInt(
					R.id.download_text_notification_status_text,
					"setTextColor", color);
			return successNotification;
		}

		// Uses the same text layout as the waiting notification, with the caller's message on the
		// second line; it is removed when tapped.
		private Notification createErrorNotification(final String title,
				final String errorMessage) {
			final UI ui = UI.getInstance(context);
			final int color = ui.getNotificationColor().getColor();
			final RemoteViews errorNotificationView = new RemoteViews(
					context.getPackageName(),
					R.layout.download_text_notification);
			errorNotificationView.setTextViewText(
					R.id.download_text_notification_text, title);
			errorNotificationView.setTextViewText(
					R.id.download_text_notification_status_text, errorMessage);
			errorNotificationView.setInt(
					R.id.download_text_notification_text, "setTextColor",
					color);
			errorNotificationView.setInt(
					R.id.download_text_notification_status_text,
					"setTextColor", color);
			final Notification errorNotification = new Notification(
					R.drawable.icon, context.getResources().getString(
							R.string.app_name), System.currentTimeMillis());
			errorNotification.contentIntent = PendingIntent.getActivity(
					context, 0, new Intent(), 0);
			errorNotification.contentView = errorNotificationView;
			errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
			return errorNotification;
		}
	};

	/**
	 * The handler above reads this field, but only inside handleMessage, which runs after a
	 * message is sent and so after the constructor has assigned it.
	 */
	private final Context context;

	/**
	 * Creates a "waiting" notification. This is only needed when the download
	 * queue contains more than 1 download.
	 * 
	 * @param title
	 */
	public void createWaiting(final String title) {
		// Message.getData creates an empty Bundle on first call, so the puts below fill the
		// message's own data.
		final Message message = new Message();
		message.what = WAITING;
		message.getData().putString(KEY_TITLE, title);
		// sendMessage returns at once; the notification appears once the main thread handles the
		// message.
		handler.sendMessage(message);
	}

	/**
	 * Creates a progress notification using a title and a total length in bytes
	 * 
	 * @param title
	 * @param length
	 */
	public void create(final String title, final int length) {
		// The length is the total in bytes and becomes the bar's maximum.
		final Message message = new Message();
		message.what = CREATE_NOTIFICATION;
		message.getData().putString(KEY_TITLE, title);
		message.getData().putInt(KEY_PROGRESS_LENGTH, length);
		handler.sendMessage(message);
	}

	/**
	 * Should be called from an asynchronous thread and displays the progress of
	 * a task in the notification bar.
	 * 
	 * @param progress
	 *            the progress that has been completed
	 * @param length
	 *            the total length of the task
	 */

	public void update(final int progress, final int length) {
		// The handler's five-second throttle drops most of these messages, so this can be called
		// once per received chunk.
		final Message message = new Message();
		message.what = UPDATE_PROGRESS;
		message.getData().putInt(KEY_PROGRESS_VALUE, progress);
		message.getData().putInt(KEY_PROGRESS_LENGTH, length);
		handler.sendMessage(message);
	}

	/**
	 * Should be called from an asynchronous thread and displays a success
	 * message
	 * 
	 * @param title
	 */
	public void success(final String title) {
		final Message message = new Message();
		message.what = SUCCESS_NOTIFICATION;
		message.getData().putString(KEY_TITLE, title);
		handler.sendMessage(message);
		// The id is released as soon as the message is queued; the handler still posts under
		// notificationID, which this instance keeps.
		NotificationID.getInstance().remove(target);
	}

	/**
	 * Should be called from an asynchronous thread and displays an error
	 * message
	 * 
	 * @param title
	 * @param errorMessage
	 */
	public void error(final String title, final String errorMessage) {
		final Message message = new Message();
		message.what = ERROR_NOTIFICATION;
		message.getData().putString(KEY_TITLE, title);
		message.getData().putString(KEY_MESSAGE, errorMessage);
		handler.sendMessage(message);
		NotificationID.getInstance().remove(target);
	}

	/**
	 * Should be called from an asynchronous thread and displays an indeterminate
	 * progress bar
	 */
	public void indeterminate(final String title) {
		final Message message = new Message();
		message.what = INDETERMINATE;
		message.getData().putString(KEY_TITLE, title);
		handler.sendMessage(message);
	}

	/**
	 * Prepares the progress bar. Ie displays the status "Preparing download"
	 */
	public void prepare() {
		final Message message = new Message();
		// PREPARE changes the progress notification, so create must have been called first.
		message.what = PREPARE;
		handler.sendMessage(message);
	}

	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(File target) {
		// The id is held under the first target: release it, as success and error remove the new one.
		NotificationID.getInstance().remove(this.target);
		// notificationID is not recomputed, so later notifications keep the first id.
		this.target = target;
	}
}
