/*
 * A dialog that collects a username and password, starts a login task through TaskQueue and
 * reports the result to an OnFinishListener. The form is prefilled from LoginDetails. Clicking
 * login swaps the form for an authenticating view and queues a LoginTask with this dialog as its
 * callback. loginFinished closes the dialog, while onError shows an alert whose OK button brings
 * the form back.
 */
package org.lorbevik.android.common.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.lorbevik.android.R;
import org.lorbevik.android.common.callbacks.LoginCallback;
import org.lorbevik.android.common.tasks.LoginTask;
import org.lorbevik.android.common.tasks.TaskQueue;

/**
 * Dialog for entering the login details.
 */
public class LoginDialog extends Dialog implements View.OnClickListener,
		LoginCallback {
	/**
	 * May be null; dismiss then only closes the dialog.
	 */
	private final OnFinishListener onFinishListener;

	public LoginDialog(Context context, OnFinishListener onFinishListener) {
		super(context);
		this.onFinishListener = onFinishListener;
		setContentView(R.layout.login_dialog);

		setTitle("Login to appforum");
		setCancelable(true);

		// The checkbox starts checked only when both saved values are non-empty.
		final LoginDetails loginDetails = LoginDetails.getInstance(context);

		((EditText) findViewById(R.id.login_dialog_user)).setText(loginDetails
				.getUsername());
		((EditText) findViewById(R.id.login_dialog_password))
				.setText(loginDetails.getPassword());
		((CheckBox) findViewById(R.id.login_dialog_savedetails))
				.setChecked(loginDetails.hasSavedDetails());
		findViewById(R.id.login_dialog_login).setOnClickListener(this);
	}

	public void onClick(View view) {
		login();
	}

	private void login() {
		// INVISIBLE keeps the form's space in the layout; the OK button in onError makes it
		// visible again.
		findViewById(R.id.login_dialog_details_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.login_dialog_authenticating_layout).setVisibility(View.VISIBLE);
		final String user = ((EditText) findViewById(R.id.login_dialog_user))
				.getText().toString();
		final String pass = ((EditText) findViewById(R.id.login_dialog_password))
				.getText().toString();
		final LoginTask task = new LoginTask(user, pass, this);
		TaskQueue.getInstance().execute(task);

		// The credentials are saved or cleared when the button is pressed, after the task is
		// queued and before its result is known.
		final boolean save = ((CheckBox) findViewById(R.id.login_dialog_savedetails))
				.isChecked();
		LoginDetails details = LoginDetails.getInstance(getContext());
		if (save) {
			details.setUsername(user);
			details.setPassword(pass);
			details.save();
		} else {
			details.clear();
		}
	}

	public void onError(final String errorMessage) {
		Log.e("appforum.example", errorMessage);
		final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setMessage("Invalid username/password");
		b.setTitle(R.string.error);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				findViewById(R.id.login_dialog_details_layout)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.login_dialog_authenticating_layout)
						.setVisibility(View.GONE);
			}
		});
		b.create().show();

	}

	/**
	 * On success, closing the dialog notifies the listener through dismiss.
	 */
	public void loginFinished(Session session) {
		dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (onFinishListener != null) {
			onFinishListener.loginFinished(Session.getCurrentSession());
		}
	}

	public interface OnFinishListener {
		void loginFinished(Session session);
	}
}
