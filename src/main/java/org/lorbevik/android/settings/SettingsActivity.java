/*
 * Runs the settings screen: onCreate fills each row from Settings and UI and sends clicks and
 * checkbox changes back to this activity. Each picker writes the choice into UI or Settings,
 * refreshes the UI with updateUI and re-reads the row's value so it shows what was stored. Custom
 * colors go through ColorPickerDialog and come back in colorChosen with an id. A custom background
 * image goes through an image-pick intent and comes back in onActivityResult. Cache size is worked
 * out on a worker thread on every resume and after clearing. A new download location can have the
 * old files moved by MoveFilesTask.
 */
package org.lorbevik.android.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.common.Settings;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.tasks.MoveFilesTask;
import org.lorbevik.android.common.ui.ExpandButton;
import org.lorbevik.android.common.ui.UI;
import org.lorbevik.android.common.ui.colordialog.ColorPickerDialog;
import org.lorbevik.android.common.ui.colordialog.ColorPickerListener;

/**
 * Implements four listener interfaces so that view clicks, checkbox changes, color picker results
 * and download location changes all land in this one object.
 */
public class SettingsActivity extends LorbevikActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ColorPickerListener, DownloadLocationPickerDialog.LocationChangeListener {
    /**
     * Request code matched in onActivityResult to recognise the result of the crop-and-pick intent
     * sent by pickImage.
     */
    private static final int REQ_CODE_PICKIMAGE = 11;
    /**
     * Ids passed to ColorPickerDialog and returned in colorChosen to tell which setting a chosen
     * color belongs to.
     */
    private static final int ID_BACKGROUND = 0;
    private static final int ID_TEXT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Settings is created locally here and in each handler rather than kept in a field; every
        // handler opens a fresh instance.
        Settings settings = new Settings(this);
        UI ui = UI.getInstance(this);
        {
            SettingsMenuItem themeItem = (SettingsMenuItem) findViewById(R.id.settings_theme);
            // Each theme row shows the name of the value UI currently holds, not a stored label.
            themeItem.setValue(ui.getThemeColor().getName());
            themeItem.setOnClickListener(this);

            SettingsMenuItem themeType = (SettingsMenuItem) findViewById(R.id.settings_background_type);
            themeType.setValue(ui.getThemeType().getName());
            themeType.setOnClickListener(this);

            SettingsMenuItem fontColor = (SettingsMenuItem) findViewById(R.id.settings_font_color);
            fontColor.setValue(ui.getTextColorType().getName());
            fontColor.setOnClickListener(this);

            SettingsMenuItem notificationColor = (SettingsMenuItem) findViewById(R.id.settings_notification_color);
            notificationColor.setValue(ui.getNotificationColor().getName());
            notificationColor.setOnClickListener(this);
        }
        {
            SettingsMenuItem clearCache = (SettingsMenuItem) findViewById(R.id.settings_clear_cache);
            clearCache.setOnClickListener(this);
        }
        {
            //clear downloader creds
            String user = settings.get("downloader.user");
            String pass = settings.get("downloader.password");

            SettingsMenuItem clearPassword = (SettingsMenuItem) findViewById(R.id.settings_clear_password);
            clearPassword.setOnClickListener(this);
            // The row is disabled if either the user name or the password is missing;
            // clearPassword disables it again after removing both.
            if(user == null || pass == null) {
                clearPassword.setEnabled(false);
            }
        }
        {
            //check for updates?
            boolean checkUpdates = settings.isCheckUpdates();
            
            //unpack zip downloaded files automatically?
            boolean unpackZipAutomatically = settings.isUnpackZipAutomatically();
            
            CheckBox unpackZip = (CheckBox) findViewById(R.id.settings_downloads_zip);
            // setChecked runs before the listener is attached, so loading the stored value does
            // not fire onCheckedChanged and write it straight back.
            unpackZip.setChecked(unpackZipAutomatically);
            unpackZip.setOnCheckedChangeListener(this);
            
            CheckBox checkUpdatesCB = (CheckBox) findViewById(R.id.settings_update_check);
            checkUpdatesCB.setChecked(checkUpdates);
            checkUpdatesCB.setOnCheckedChangeListener(this);
        }
        {
            //default browser for opening urls
            SettingsMenuItem defaultBrowser = (SettingsMenuItem) findViewById(R.id.settings_default_browser);
            defaultBrowser.setValue(settings.getDefaultBrowserName());
            defaultBrowser.setOnClickListener(this);
        }
        {
            //unmark new items manually?
            boolean manuallyUnmarkItems = settings.isManuallyUnmarkItems();
            
            CheckBox manuallyUnmark = (CheckBox) findViewById(R.id.settings_unmark_new);
            manuallyUnmark.setChecked(manuallyUnmarkItems);
            manuallyUnmark.setOnCheckedChangeListener(this);
        }
        {
            //download location
            SettingsMenuItem downloadLocation = (SettingsMenuItem) findViewById(R.id.settings_download_location);
            downloadLocation.setValue(settings.getDownloadsLocation());
            downloadLocation.setOnClickListener(this);
        }
        // The three section headers toggle their collapsible layouts through expand.
        findViewById(R.id.settings_ui_expand).setOnClickListener(this);
        findViewById(R.id.settings_premium_expand).setOnClickListener(this);
        findViewById(R.id.settings_application_expand).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Recomputed on every resume, not just in onCreate, so the size stays current after coming
        // back to the screen.
        updateCacheSize();
    }

    /**
     * Routes each click by view id to its picker or action. Ids not listed are ignored.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.settings_ui_expand:
                expand(R.id.settings_ui_layout, R.id.settings_ui_expand);
                break;
            case R.id.settings_theme:
                pickColor();
                break;
            case R.id.settings_background_type:
                pickBackgroundType();
                break;
            case R.id.settings_font_color:
                pickTextColor();
                break;
            case R.id.settings_notification_color:
                pickNotificationColor();
                break;
            case R.id.settings_premium_expand:
                expand(R.id.settings_premium_layout, R.id.settings_premium_expand);
                break;
            case R.id.settings_clear_password:
                clearPassword();
                break;
            case R.id.settings_download_location:
                pickDownloadLocation();
                break;
            case R.id.settings_application_expand:
                expand(R.id.settings_application_layout, R.id.settings_application_expand);
                break;
            case R.id.settings_clear_cache:
                clearCache();
                break;
            case R.id.settings_default_browser:
                pickDefaultBrowser();
                break;
        }
    }

    /**
     * The current location is read fresh and passed as the starting text. This activity is the
     * listener, so OK ends up in onDownloadLocationChanged.
     */
    private void pickDownloadLocation() {
        Settings settings = new Settings(this);
        String loc = settings.getDownloadsLocation();
        
        DownloadLocationPickerDialog dialog = new DownloadLocationPickerDialog(this, loc, this);
        dialog.show();
    }

    private void pickNotificationColor() {
        String[] items = UI.NotificationColor.names();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.choose_color);
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UI ui = UI.getInstance(SettingsActivity.this);
                // which is the tapped row of names(); byId turns that position back into the enum
                // value.
                UI.NotificationColor color = UI.NotificationColor.byId(which);
                ui.setNotificationColor(color.getColor());
                SettingsMenuItem item = (SettingsMenuItem) findViewById(R.id.settings_notification_color);
                // The label is read back from ui instead of taken from color, so the row shows
                // what UI actually stored.
                item.setValue(ui.getNotificationColor().getName());
            }
        });
        b.create().show();
    }

    /**
     * Toggles a section between VISIBLE and GONE. GONE frees the layout space. The show animation
     * runs only when opening, and the ExpandButton's state is kept in step both ways.
     */
    private void expand(int layoutId, int expandId) {
        View layout = findViewById(layoutId);
        if(layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
            ((ExpandButton)findViewById(expandId)).setExpanded(false);
        } else {
            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.advanced_search_show));
            ((ExpandButton)findViewById(expandId)).setExpanded(true);
        }
    }

    /**
     * Each checkbox change is saved at once; there is no separate save step.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Settings settings = new Settings(this);
        switch(buttonView.getId()) {
            case R.id.settings_downloads_zip:
                settings.setUnpackZipAutomatically(buttonView.isChecked());
                break;
            case R.id.settings_update_check:
                settings.setCheckUpdates(buttonView.isChecked());
                break;
            case R.id.settings_unmark_new:
                settings.setManuallyUnmarkItems(buttonView.isChecked());
                break;
        }
    }

    /**
     * Lists every activity that can VIEW an http URL, with a "system default" entry put at row 0.
     * With two browsers found, the array has three entries, and tapping row 2 picks infos.get(1).
     */
    private void pickDefaultBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://portal.example"));

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0); 
        String[] activities = new String[infos.size() + 1];
        activities[0] = getResources().getString(R.string.system_default);
        for(int i = 0; i < infos.size(); i++) {
            activities[i + 1] = infos.get(i).loadLabel(pm).toString();
        }
        
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.settings_browser_select);
        b.setItems(activities, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 keeps these defaults; any other row is shifted down by one to index infos.
                String pck = Settings.VALUE_SYSTEM_DEFAULT;
                String name = getResources().getString(R.string.system_default);
                
                if(which != 0) {
                    ActivityInfo info = infos.get(which - 1).activityInfo;
                    pck = info.packageName;
                    name = info.loadLabel(pm).toString();
                }
                
                Settings settings = new Settings(SettingsActivity.this);
                // The package and the display name are both stored, so onCreate can show the label
                // with getDefaultBrowserName without asking PackageManager again.
                settings.setDefaultBrowser(pck);
                settings.setDefaultBrowserName(name);
                SettingsMenuItem item = (SettingsMenuItem) findViewById(R.id.settings_default_browser);
                item.setValue(name);
            }
        });
        b.create().show();
    }

    /**
     * Choosing CUSTOM defers to ColorPickerDialog, starting from the current background color. Its
     * result arrives in colorChosen with ID_BACKGROUND.
     */
    private void pickColor() {
        String[] items = UI.ThemeColor.names();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.choose_color);
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UI ui = UI.getInstance(SettingsActivity.this);
                UI.ThemeColor themeColor = UI.ThemeColor.byId(which);
                if(themeColor.equals(UI.ThemeColor.CUSTOM)) {
                    ColorPickerDialog cdialog = new ColorPickerDialog(SettingsActivity.this, ui.getBackgroundColor(), ID_BACKGROUND);
                    cdialog.setListener(SettingsActivity.this);
                    cdialog.show();
                } else {
                    ui.setBackgroundColor(themeColor.getColor());
                    ui.recalculateDrawables(true);
                    updateUI();
                    
                    SettingsMenuItem themeItem = (SettingsMenuItem) findViewById(R.id.settings_theme);
                    themeItem.setValue(ui.getThemeColor().getName());
                    
                    // The font color row is read again after a background change so it shows
                    // whatever text color type UI reports now.
                    SettingsMenuItem fontColor = (SettingsMenuItem) findViewById(R.id.settings_font_color);
                    fontColor.setValue(ui.getTextColorType().getName());
                }
            }
        });
        b.create().show();
    }

    private void pickBackgroundType() {
        String[] items = UI.ThemeType.names();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.settings_background_type_dialog);
        b.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                UI.ThemeType type = UI.ThemeType.byId(which);
                // CUSTOM_IMAGE does not change the theme type here. The type is only set in
                // onActivityResult after a successful pick, so backing out of the picker keeps the
                // old type.
                if(type.equals(UI.ThemeType.CUSTOM_IMAGE)) {
                    pickImage();
                } else {
                    UI ui = UI.getInstance(SettingsActivity.this);
                    ui.setThemeType(type);
                    ui.recalculateDrawables(false);
                    updateUI();
                    
                    SettingsMenuItem themeType = (SettingsMenuItem) findViewById(R.id.settings_background_type);
                    themeType.setValue(ui.getThemeType().getName());
                }
            }
        });
        b.create().show();
    }

    /**
     * Asks an image picker to crop a picture to the screen's aspect ratio and write it as PNG to
     * CUSTOM_BG_FILE. The directory is created first so the output file can be written.
     */
    private void pickImage() {
        if(!Constants.CUSTOM_BG_DIR.exists()) {
            Constants.CUSTOM_BG_DIR.mkdirs();
        }

        Uri uri = Uri.fromFile(Constants.CUSTOM_BG_FILE);
        
        View root = findViewById(R.id.root);
        // The root size is read when this runs; since it is reached from a click, layout has
        // already happened.
        int contentHeight = root.getHeight();
        int contentWidth = root.getWidth();
        
        int aspectX = contentWidth;
        int aspectY = contentHeight;

        // reduce the aspect ratio by common factors of two
        while(aspectX % 2 == 0 && aspectY % 2 == 0) {
            aspectX /= 2;
            aspectY /= 2;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // These extras ask a picker that can crop to use the ratio above, save to the EXTRA_OUTPUT
        // file as PNG and skip face detection.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);

        Intent i = Intent.createChooser(intent, null);
        startActivityForResult(i, REQ_CODE_PICKIMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request applies the image; the cropped file is expected at
        // CUSTOM_BG_FILE when this runs.
        if(requestCode == REQ_CODE_PICKIMAGE && resultCode == RESULT_OK) {
            UI ui = UI.getInstance(this);
            ui.setThemeType(UI.ThemeType.CUSTOM_IMAGE);
            ui.setBackgroundImage(Constants.CUSTOM_BG_FILE.getAbsolutePath());
            ui.recalculateDrawables(false);
            updateUI();
            
            SettingsMenuItem themeType = (SettingsMenuItem) findViewById(R.id.settings_background_type);
            themeType.setValue(ui.getThemeType().getName());
        }
    }

    /**
     * Same flow as pickColor, but for text. The custom color picker starts at black rather than
     * the current text color, and its result comes back with ID_TEXT.
     */
    private void pickTextColor() {
        String[] items = UI.TextColor.names();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.settings_font_color_dialog);
        b.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                UI ui = UI.getInstance(SettingsActivity.this);
                UI.TextColor textColor = UI.TextColor.byId(which);
                if(textColor.equals(UI.TextColor.CUSTOM)) {
                    ColorPickerDialog cdialog = new ColorPickerDialog(SettingsActivity.this, Color.BLACK, ID_TEXT);
                    cdialog.setListener(SettingsActivity.this);
                    cdialog.show();
                } else {
                    ui.setTextColor(textColor.getColor());
                    ui.recalculateDrawables(false);
                    updateUI();
                    
                    SettingsMenuItem fontColor = (SettingsMenuItem) findViewById(R.id.settings_font_color);
                    fontColor.setValue(ui.getTextColorType().getName());
                }
            }
        });
        b.create().show();
    }

    /**
     * Shows a progress dialog, deletes the cache on a worker thread, then goes back to the UI
     * thread to close the dialog, recount the size and show a toast. The dialog can be cancelled
     * early, but the deletion keeps running.
     */
    private void clearCache() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getResources().getString(R.string.settings_clear_cache_progress_dialog));
        dialog.setCancelable(true);
        dialog.show();
        new Thread() {
            public void run() {
                Util.deleteDir(Constants.CACHE_DIR);
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.cancel();
                        updateCacheSize();
                        Toast.makeText(SettingsActivity.this, R.string.settings_clear_cache_toast, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }
    
    /**
     * Adds up the lengths of the direct entries of CACHE_DIR only; subdirectories are not walked.
     * Three files totalling 3,145,728 bytes give 3145728 / 1024 / 1024 = "3.00".
     */
    private void updateCacheSize() {
        new Thread() {
            public void run() {
                long cacheSize = 0;
                File[] files = Constants.CACHE_DIR.listFiles();
                // listFiles returns null when the directory is missing, for example right after
                // deleteDir; the size then stays 0 and shows "0.00 MB".
                if(files != null) {
                    for(File f : files) {
                        cacheSize += f.length();
                    }
                }

                DecimalFormat df = new DecimalFormat("0.00");
                // Two divisions by 1024 turn bytes into megabytes with two decimals. For example
                // 1,572,864 bytes gives "1.50".
                final String size = df.format(cacheSize / 1024f / 1024f);
                // Views may only be touched on the UI thread, so the result is posted back from
                // the worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        SettingsMenuItem clearCache = (SettingsMenuItem) findViewById(R.id.settings_clear_cache);
                        clearCache.setEnabled(size != null);
                        clearCache.setValue(size + " MB");
                    }
                });
            }
        }.start();
    }

    /**
     * Asks for confirmation first. Yes removes both stored credential keys and disables the row;
     * No just closes the dialog.
     */
    private void clearPassword() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.app_name);
        b.setMessage(R.string.settings_clear_downloader_details_confirm);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Settings settings = new Settings(SettingsActivity.this);
                settings.remove("downloader.user");
                settings.remove("downloader.password");
                Toast.makeText(SettingsActivity.this, R.string.settings_clear_downloader_details_toast, Toast.LENGTH_SHORT).show();
                findViewById(R.id.settings_clear_password).setEnabled(false);
                dialog.cancel();
            }
        });
        b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        b.create().show();
    }

    /**
     * Gets the result from either ColorPickerDialog. The id given when it was opened tells the
     * background color (ID_BACKGROUND) from the text color (ID_TEXT).
     */
    public void colorChosen(int id, int color) {
        UI ui = UI.getInstance(this);
        switch(id) {
            case ID_BACKGROUND: 
                ui.setBackgroundColor(color);
                ui.recalculateDrawables(true);
                updateUI();
                
                SettingsMenuItem themeItem = (SettingsMenuItem) findViewById(R.id.settings_theme);
                themeItem.setValue(ui.getThemeColor().getName());
                
                SettingsMenuItem fontColor = (SettingsMenuItem) findViewById(R.id.settings_font_color);
                fontColor.setValue(ui.getTextColorType().getName());
                break;
            case ID_TEXT:
                ui.setTextColor(color);
                ui.recalculateDrawables(false);
                updateUI();
                
                ((SettingsMenuItem) findViewById(R.id.settings_font_color)).setValue(ui.getTextColorType().getName());
                break;
        }
    }

    /**
     * Nothing is applied before a color is chosen, so cancelling needs no undo.
     */
    public void cancelled(int id) {
        
    }

    /**
     * Does nothing when the new text equals the stored location. The check is an exact string
     * match, so "/sdcard/dl" and "/sdcard/dl/" count as different. The new path is saved before
     * the move question is asked, so answering No still switches the location without moving
     * files.
     */
    public void onDownloadLocationChanged(final String newLocation) {
        Settings settings = new Settings(this);
        // The old location is captured before it is overwritten, because MoveFilesTask needs it as
        // the source.
        final String original = settings.getDownloadsLocation();
        
        if(!newLocation.equals(original)) {
            // Creates the folder and any missing parents before the path is saved.
            new File(newLocation).mkdirs();

            settings.setDownloadsLocation(newLocation);
            
            
            SettingsMenuItem item = (SettingsMenuItem) findViewById(R.id.settings_download_location);
            item.setValue(newLocation);
            
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.app_name);
            b.setMessage(R.string.settings_move_files_question);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MoveFilesTask mv = new MoveFilesTask(SettingsActivity.this, original, newLocation);
                    // The cast passes one null Integer as the task's only argument instead of a
                    // null array.
                    mv.execute((Integer) null);
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();
        }
    }
}
