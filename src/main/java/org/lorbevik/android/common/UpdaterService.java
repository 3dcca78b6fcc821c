/*
 * A started, unbound service that downloads an update package from a URL passed in its intent and
 * shows progress through ProgressNotification. onStart prepares the fixed target file and the
 * notification, then hands the network work to a new thread. That thread checks free space,
 * streams the response into the file while reporting the running byte count, and signals success
 * or error. It then stops the service for this start request only.
 */
package org.lorbevik.android.common;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.lorbevik.android.R;
import org.lorbevik.android.common.downloads.ProgressNotification;

public class UpdaterService extends Service {

    /**
     * The intent extra key is prefixed with the class name so it cannot clash with other extras.
     */
    public static final String KEY_URL = UpdaterService.class.getName()+".URL";
    private ProgressNotification notification;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onStart(Intent intent, final int startId) {
        super.onStart(intent, startId);
        final String url = intent.getExtras().getString(KEY_URL);
        if (!Constants.UPDATE_DIR.exists()) {
            Constants.UPDATE_DIR.mkdirs();
        }
        // The file name is fixed, so each update download overwrites the previous one in
        // UPDATE_DIR.
        final File target = new File(Constants.UPDATE_DIR, "LorbevikMarket.apk");
        
        notification = new ProgressNotification(this, target);
        
        final String title = getResources().getString(R.string.app_name);
        // onStart runs on the main thread, so the connection and file writes are moved to a
        // separate thread.
        new Thread() {
            public void run() {
                try {
                    download();
                } catch (Exception e) {
                    Log.e("lorbevik.org", e.getMessage(), e);
                    notification.error(title, "Download failed. Please, try again later.");
                } 
                // Reached after a finished download or a caught failure. stopSelf(startId) stops
                // the service only if no newer start request has arrived.
                stopSelf(startId);
            };
            
            private void download() throws MalformedURLException, IOException {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(3000);
                conn.setDoInput(true);
                
                File sdcard = Environment.getExternalStorageDirectory(); 
                // getContentLength gives -1 when the server sends no length. The space check then
                // passes, and -1 is passed on as the total.
                int length = conn.getContentLength(); 
                
                StatFs stat = new StatFs(sdcard.getAbsolutePath()); 
                // The cast to long comes before the multiply so large cards don't overflow int:
                // 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is above the int maximum.
                long availableBytes = ((long)stat.getAvailableBlocks() * stat.getBlockSize());
                
                if (length > availableBytes) {
                    notification.error(title, "There is not enough space on your SD card!");
                    return;
                }
                
                notification.create(title, length);
                int total = 0;
                InputStream in = conn.getInputStream();
                try {
                    FileOutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[20480];
                        // Copies 20 KB chunks until read returns -1, adding each chunk to total
                        // and reporting total against length after every write.
                        for (int len = 0 ; (len = in.read(buffer)) > 0 ; ) {
                            total += len;
                            out.write(buffer, 0, len);
                            
                            notification.update(total, length);
                        }
                        // Runs only after the whole stream has been copied. A failure before this
                        // point reaches the catch in run instead.
                        notification.success(title);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                
            }
            
        }.start();
    }
}
