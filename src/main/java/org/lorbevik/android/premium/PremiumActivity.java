/*
 * Loads a download link in a WebView through the premium downloader page and turns the file
 * download that page starts into a queued DownloaderService job. onCreate trims the incoming URL,
 * wraps it with PremiumConstants.createURL and loads it; each page start and finish is reported to
 * the shared LorbevikTask listeners. confirmPassword answers HTTP auth requests from the premium
 * host with stored or entered credentials, which currentUser and currentPassword hold until
 * onStop. When the WebView reports a download, startDownload picks the target file on external
 * storage and asks before overwriting. startService then queues the job with those credentials and
 * finishes the activity.
 */
package org.lorbevik.android.premium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.lorbevik.android.R;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.callbacks.FollowRedirectsCallback;
import org.lorbevik.android.common.downloads.DownloadQueue;
import org.lorbevik.android.common.downloads.DownloaderService;
import org.lorbevik.android.common.tasks.LorbevikTask;

public class PremiumActivity extends LorbevikActivity implements FollowRedirectsCallback, DownloadListener {

    public static final String KEY_DOWNLOADER_USER = "downloader.user";
    public static final String KEY_DOWNLOADER_PASSWORD = "downloader.password";
    public static final String EXTRA_URL = "org.mobilsm.android.premium.URL";
    public static final String EXTRA_APPNAME = "org.lorbevik.android.premium.APP_NAME";

    /**
     * Counts the auth requests answered with the held credentials since the last OK in the login
     * dialog. It grows only while both credentials are non-empty.
     */
    private int confirmCount = 0;
    /**
     * Credentials for the premium host. They are loaded from Settings in onCreate, replaced by the
     * login dialog and cleared in onStop, and startService passes them to the downloader.
     */
    private String currentUser;
    private String currentPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_download);
        Intent intent = getIntent();
        String durl = intent.getExtras().getString(EXTRA_URL);
        int index = durl.lastIndexOf("http://");
        if (index == -1) {
            index = durl.lastIndexOf("https://");
        }
        if (index != -1) {
            durl = durl.substring(index);
        }

        WebView w = (WebView) findViewById(R.id.premium_wv);
        w.setDownloadListener(this);
        w.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // LorbevikTask.listeners is a static list shared with the app's tasks, so every
                // registered listener sees each page load here as a download start and, in
                // onPageFinished, as a finish.
                for (org.lorbevik.android.common.callbacks.DownloadListener l : LorbevikTask.listeners) {
                    l.downloadStateChanged(org.lorbevik.android.common.callbacks.DownloadListener.STATE_START);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                for (org.lorbevik.android.common.callbacks.DownloadListener l : LorbevikTask.listeners) {
                    l.downloadStateChanged(org.lorbevik.android.common.callbacks.DownloadListener.STATE_FINISH);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Requests from any other host get the default WebViewClient handling.
                if (!isPremiumHost(host)) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    return;
                }
                // The result is not used; the credentials always come from confirmPassword.
                handler.useHttpAuthUsernamePassword();
                confirmPassword(handler);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });
        w.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true means WebView shows no alert dialog for the page; the alert is
                // confirmed so the page's script goes on.
                result.confirm();
                return true;
            }
        });
        // This is set before the loadUrl call below, so the page's scripts run from the first
        // load, and with them the alerts that onJsAlert confirms.
        w.getSettings().setJavaScriptEnabled(true);

        Settings settings = new Settings(this);

        // Either value may be null when nothing is stored, and confirmPassword then shows the
        // login dialog on the first auth request.
        currentUser = settings.get(KEY_DOWNLOADER_USER);
        currentPassword = settings.get(KEY_DOWNLOADER_PASSWORD);

        w.loadUrl(PremiumConstants.createURL(durl));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the credentials dropped, the next auth request after returning to this screen shows
        // the login dialog, prefilled from Settings if they were saved.
        currentUser = null;
        currentPassword = null;
    }

    private static boolean isPremiumHost(String host) {
        // Only the host part of LORBEVIK_URL is compared, ignoring case. A null on either side
        // counts as no match.
        String premiumHost = Uri.parse(PremiumConstants.LORBEVIK_URL).getHost();
        return host != null && premiumHost != null && premiumHost.equalsIgnoreCase(host);
    }

    /**
     * Answers one auth request. With both credentials non-empty, the first 40 requests proceed at
     * once, as confirmCount++ reads 0 to 39. The 41st reads 40 and shows the dialog, and the count
     * becomes 41, so the title reports invalid credentials. If a credential is missing, || stops
     * before the increment, so the dialog shows without that title while the count is 0.
     */
    private void confirmPassword(final HttpAuthHandler handler) {
        // stored credentials are reused for up to 40 attempts before the login dialog is shown
        if (currentUser == null || currentUser.length() == 0 || currentPassword == null
                || currentPassword.length() == 0 || confirmCount++ >= 40) {
            View dialogView = View.inflate(this, R.layout.login_dialog, null);
            // The AlertDialog brings its own OK button.
            dialogView.findViewById(R.id.login_dialog_login).setVisibility(View.GONE);
            final EditText usrField = (EditText) dialogView.findViewById(R.id.login_dialog_user);
            final EditText pwField = (EditText) dialogView.findViewById(R.id.login_dialog_password);
            final Settings settings = new Settings(this);
            String user = settings.get(KEY_DOWNLOADER_USER);
            String password = settings.get(KEY_DOWNLOADER_PASSWORD);
            if (user != null) {
                usrField.setText(user);
            }
            if (password != null) {
                pwField.setText(password);
            }
            final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.login_dialog_savedetails);
            // Saving is preselected only when both values were found in Settings.
            cb.setChecked(user != null && password != null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (confirmCount != 0) {
                builder.setTitle(R.string.invalid_user_pass);
            }
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String usr = usrField.getText().toString();
                    String pw = pwField.getText().toString();
                    boolean saveDetails = cb.isChecked();
                    if (saveDetails) {
                        settings.put(KEY_DOWNLOADER_USER, usr);
                        settings.put(KEY_DOWNLOADER_PASSWORD, pw);
                    }
                    else {
                        settings.remove(KEY_DOWNLOADER_USER);
                        settings.remove(KEY_DOWNLOADER_PASSWORD);
                    }
                    currentUser = usr;
                    currentPassword = pw;
                    // Resetting the count gives the new credentials a fresh run of 40 silent
                    // reuses before the handler retries the request with them.
                    confirmCount = 0;
                    handler.proceed(usr, pw);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel with the box unticked also forgets any saved credentials; either way
                    // loading stops and the screen closes.
                    if (!cb.isChecked()) {
                        settings.remove(KEY_DOWNLOADER_USER);
                        settings.remove(KEY_DOWNLOADER_PASSWORD);
                    }
                    WebView w = (WebView) findViewById(R.id.premium_wv);
                    w.stopLoading();
                    finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            handler.proceed(currentUser, currentPassword);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView wv = (WebView) findViewById(R.id.premium_wv);
        wv.stopLoading();
        wv.clearHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView wv = (WebView) findViewById(R.id.premium_wv);
        wv.destroy();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        // Every download the page starts is queued by its URL alone; the user agent, content type
        // and length are not passed on.
        startDownload(url);
    }

    private void startDownload(final String url) {
        String extState = Environment.getExternalStorageState();
        if (extState.equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();
            // Files go to a lorbevik folder at the root of external storage, in a subfolder named
            // after EXTRA_APPNAME when that extra is present. Only the lorbevik folder itself is
            // created here.
            File lorbevikDir = new File(sdcard, "lorbevik");
            if (!lorbevikDir.exists()) {
                lorbevikDir.mkdirs();
            }
            String appName = this.getIntent().getExtras().getString(EXTRA_APPNAME);
            File parentDir = null;
            if (appName != null) {
                parentDir = new File(lorbevikDir, appName);
            }
            if (parentDir == null) {
                parentDir = lorbevikDir;
            }
            // The file name is the URL text after its last '/', query included:
            // ".../files/app.apk?x=1" gives "app.apk?x=1".
            final File file = new File(parentDir, url.substring(url.lastIndexOf('/') + 1));

            if (file.exists()) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.app_name);
                // Yes queues the download over the existing file; No closes the screen without
                // queuing anything.
                b.setMessage("File already exists (" + file.getName() + "). Overwrite?");
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startService(url);
                    }
                });
                b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                b.create().show();
            }
            else {
                startService(url);
            }
        }
        else {
            // runOnUiThread makes the toast on the UI thread whichever thread calls this, and the
            // activity stays open.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(PremiumActivity.this, "SD card is busy. Try again later...", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    private void startService(String url) {
        String appName = null;
        // The title extra is set only when an app name was given.
        if (getIntent().getExtras() != null) {
            appName = getIntent().getExtras().getString(EXTRA_APPNAME);
        }
        Intent serviceIntent = new Intent(this, DownloaderService.class);
        serviceIntent.putExtra("org.lorbevik.android.common.DownloaderService.URL", url);
        if (appName != null) {
            serviceIntent.putExtra("org.lorbevik.android.common.DownloaderService.TITLE", appName);
        }
        // Credentials go with the job only when both are non-null, that is after a stored or
        // entered login. These key strings must match the ones DownloaderService reads.
        if (currentUser != null && currentPassword != null) {
            serviceIntent.putExtra("org.lorbevik.android.common.DownloaderService.USERNAME", currentUser);
            serviceIntent.putExtra("org.lorbevik.android.common.DownloaderService.PASSWORD", currentPassword);
        }
        DownloadQueue.getInstance().add(this, serviceIntent);

        Toast.makeText(PremiumActivity.this, R.string.download_added_to_queue, Toast.LENGTH_SHORT).show();
        // The screen closes once the job is queued, and the download is left to DownloadQueue and
        // DownloaderService.
        finish();
    }

    @Override
    public void onError(String errorMessage) {
        // An error reported through the redirect callback shows a dialog whose OK closes the
        // screen.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.error);
        b.setMessage(errorMessage);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        b.create().show();
    }

    @Override
    public void urlDetected(String url) {
        WebView w = (WebView) findViewById(R.id.premium_wv);
        // A URL found by following redirects is wrapped like the first one and loaded in the same
        // WebView.
        w.loadUrl(PremiumConstants.createURL(url));
    }
}
