/*
 * Static helpers shared across the app. They build query URLs, filter forum topics and entries by
 * keywords, parse and format dates, and render titles as HTML. They also convert dip to pixels and
 * derive text or shade colors from a background's brightness, unpack zip archives, find and delete
 * files, compare dotted version strings and resolve an HTTP redirect chain. None of the methods
 * keep state between calls.
 */
package org.lorbevik.android.common;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.lorbevik.android.common.data.ForumEntry;
import org.lorbevik.android.common.data.Topic;

public class Util {

    /**
     * Appends the t and f parameters: createURL("x.php", 5, 7) gives "x.php?t=5&f=7".
     */
    public static String createURL(String base, long t, long f) {
        return base+"?t="+t+"&f="+f;
    }
    
    public static String createURL(String base, String valueName, long value) {
        return base+"?"+valueName+"="+value;
    }
    
    /**
     * Pairs names and values by index, so value needs at least as many entries as valueName. Names
     * ["t","f"] with values [5,7] give "base?t=5&f=7", and empty arrays give "base?".
     */
    public static String createURL(String base, String[] valueName, long[] value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valueName.length; i++) {
            sb.append(valueName[i]);
            sb.append("=");
            sb.append(value[i]);
            if (i < valueName.length-1) {
                sb.append("&");
            }
        }
        
        return base+"?"+sb.toString();
    }
    
    public static String createURL(String base, String search) {
        return base+"?"+search;
    }
    
    
    /**
     * A topic is dropped when its lowercased type contains any of the three words. The remaining
     * topics keep their input order.
     */
    public static List<Topic> filterTopics(Topic...topics) {
        List<Topic> alist = new ArrayList<Topic>();
        for (Topic t : topics) {
            String type = t.getType().toLowerCase();
            if (type.contains("announcement") || type.contains("sticky")  || type.contains("locked")) {
                continue;
            }
            alist.add(t);
        }
        return alist;
    }
    
    public static String formatDate(long postDTS) {
        return formatDate(new Date(postDTS));
    }

    public static String formatDate(Date postDate) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return df.format(postDate);
    }
    
    /**
     * Parses with the US locale, so English day and month names are read the same whatever the
     * device locale.
     */
    public static final Date parseDate(String s) throws ParseException {
        return parseDate(s, "EEE MMM dd, yyyy h:mm a");
    }
    
    public static final Date parseDate(String s, String pattern) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        return formatter.parse(s);
    }
    
    /**
     * Reads the same US-locale pattern as parseDate and rewrites it as digits only,
     * year.month.day.
     */
    public static final String formatPubDate(String s) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd, yyyy h:mm a", Locale.US);
        Date d = formatter.parse(s);
        return new SimpleDateFormat("yyyy.MM.dd").format(d);
    }

    /**
     * The split limit of 2 means the loop appends only the text after the first colon, including
     * any leading space. Type "Game" with title "Foo: Bar" gives an underlined "Game", then ":
     * Bar". A title with no colon is appended whole.
     */
    public static Spanned formatTitleText(String type, String title) {
        String[] split = title.split(":", 2);
        StringBuilder sb = new StringBuilder();
        sb.append("<u>");
        sb.append(type);
        sb.append("</u>: ");
        if (split.length > 1) {
            for (int i = 1; i < split.length; i++) {
                sb.append(split[i]);
            }
        } else {
            sb.append(title);
        }
        return Html.fromHtml(sb.toString());
    }

    /**
     * The cast truncates the result: density 1.5 with 10 dip gives 15 px, and density 1.33 with 10
     * dip gives 13 px.
     */
    public static int dipToPx(Resources r, int dip) {
        DisplayMetrics dm = r.getDisplayMetrics();
        return (int)(dm.density * dip);
    }

    /**
     * Drops an entry when its title or its description contains any of the words, compared in
     * lowercase. Both fields must be non-null.
     */
    public static ForumEntry[] filterEntries(ForumEntry[] fes) {
        List<ForumEntry> l = new ArrayList<ForumEntry>();
        for (ForumEntry fe : fes) {
            if (contains(fe, "discuss") || contains(fe, "request")
                    || contains(fe, "talk") || contains(fe, "news")
                    || contains(fe, "jailbreak") || contains(fe, "cydia")) {
                continue;
            }
            l.add(fe);
        }
        return l.toArray(new ForumEntry[l.size()]);
    }
    
    private static boolean contains(ForumEntry fe, String s) {
        return fe.getTitle().toLowerCase().contains(s) || fe.getDescription().toLowerCase().contains(s);
    }
    
    /**
     * Uses the 0–255 brightness with 128 as the cutoff: mid gray 128 gets black text and 127 gets
     * white.
     */
    public static int getTextColor(int bgcolor) {
        int brightness = getBrightness(bgcolor);
        if (brightness >= 128) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }
    
    public static int getLighterColor(int bgcolor) {
        return getLighterColor(bgcolor, 0.2f);
    }
    
    /**
     * Moves the HSV value away from the color's own brightness, so dark colors get lighter and
     * light ones get darker, clamped to 0–1. A light color with value 0.9 and the default 0.2 ends
     * at 0.7.
     */
    public static int getLighterColor(int bgcolor, float lighter) {
        float[] hsv = new float[3];
        Color.colorToHSV(bgcolor, hsv);
        int brightness = getBrightness(bgcolor);
        if (brightness < 128) {
            hsv[2] += lighter;
            if (hsv[2] > 1.0f) {
                hsv[2] = 1.0f;
            }
        } else {
            hsv[2] -= lighter;
            if (hsv[2] < 0.0f) {
                hsv[2] = 0.0f;
            }
        }
        return Color.HSVToColor(hsv);
    }
    
    /**
     * Shifts the HSV value by the factor in either direction and clamps it to 0–1. A negative
     * factor darkens the color.
     */
    public static int getAlternateColor(int bgcolor, float scaledownfactor) {
        float[] hsv = new float[3];
        Color.colorToHSV(bgcolor, hsv);
        hsv[2] += scaledownfactor;
        if (hsv[2] > 1.0f) {
            hsv[2] = 1.0f;
        }
        if (hsv[2] < 0.0f) {
            hsv[2] = 0.0f;
        }
        return Color.HSVToColor(hsv);
    }
    
    /**
     * Returns a weighted luminance from 0 to 255: white gives 255, and pure red gives 0.299 × 255,
     * truncated to 76.
     */
    public static int getBrightness(int bgcolor) {
        int red = Color.red(bgcolor);
        int green = Color.green(bgcolor);
        int blue = Color.blue(bgcolor);
        
        return (int)(0.299 * red + 0.587 * green + 0.114 * blue);
    }
    
    /**
     * True only when color1's HSV value is strictly greater. Hue and saturation are ignored.
     */
    public static boolean compareColors(int color1, int color2) {
        float[] hsv1 = new float[3];
        Color.colorToHSV(color1, hsv1);
        
        float[] hsv2 = new float[3];
        Color.colorToHSV(color2, hsv2);
        
        return hsv1[2] > hsv2[2];
    }

    /**
     * An alpha of 255 returns the input unchanged, keeping whatever alpha it already had. Any
     * other alpha rebuilds the color with the same RGB.
     */
    public static int addAlpha(int color, int alpha) {
        if (alpha != 255) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            color = Color.argb(alpha, red, green, blue);
        }
        return color;
    }
    
    /**
     * Returns the first .zip or .rar in array order, or null. The array itself must not be null.
     */
    public static File getCompressedFile(File[] items) {
        for (File f : items) {
            if (f.getName().endsWith(".zip") || f.getName().endsWith(".rar")) {
                return f;
            }
        }
        return null;
    }

    /**
     * Extracts each entry under dest. The canonical destination gets a trailing separator so the
     * prefix test can't match a sibling such as "dest2". An entry that resolves outside dest
     * throws IOException, and files written before it remain.
     */
    public static void unpack(File file, File dest) throws IOException {
        ZipInputStream is = new ZipInputStream(new FileInputStream(file));
        try {
            String destPath = dest.getCanonicalPath();
            if (!destPath.endsWith(File.separator)) {
                destPath += File.separator;
            }
            ZipEntry ze;
            while ((ze = is.getNextEntry()) != null) {
                File out = new File(dest, ze.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates the parent directories because archives may list files without separate
                // directory entries.
                out.getParentFile().mkdirs();
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    byte[] buffer = new byte[10240];
                    for (int len = 0; (len = is.read(buffer)) > 0 ; ) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
                // The entry time is applied after the stream is closed, so it isn't replaced by
                // the write's own modification time.
                out.setLastModified(ze.getTime());
            }
        } finally {
            is.close();
        }
    }
    
    /**
     * Returns the first .apk in listFiles order, which is not sorted, or null when dest is missing
     * or can't be listed.
     */
    public static File getApk(File dest) {
        if (dest != null && dest.exists()) {
            File[] files = dest.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".apk")) {
                        return f;
                    }
                }
            }
        }
        return null;
    }
    
    public static File getZip(File dest) {
        if (dest != null && dest.exists()) {
            File[] files = dest.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".zip")) {
                        return f;
                    }
                }
            }
        }
        return null;
    }
    
    public static void deleteZip(File dest) {
        File f = getZip(dest);
        if (f != null) {
            f.delete();
        }
    }

    /**
     * Deletes every non-.zip entry. A directory that still has contents is not removed, and
     * delete's false result is ignored.
     */
    public static void deleteNonZip(File dest) {
        if (dest != null && dest.exists()) {
            File[] files = dest.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().endsWith(".zip")) {
                        f.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Deletes depth-first and stops at the first child that can't be deleted, leaving what was
     * already removed gone. A plain file goes straight to delete.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(children[i]);
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Compares five numeric parts, with missing or non-numeric parts read as 0. "1.2" against
     * "1.10" gives -1, "2.0" against "2" gives 0, and parts after the fifth are ignored.
     */
    public static int compareVersions(String v1, String v2) {
        int[] version1 = getVersion(v1);
        int[] version2 = getVersion(v2);
        
        for (int i = 0; i < version1.length; i++) {
            if (version1[i] > version2[i]) {
                return 1;
            } else if (version1[i] < version2[i]) {
                return -1;
            }
        }
        return 0;
    }
    
    private static int[] getVersion(String v) {
        int[] numbers = new int[5];
        StringTokenizer st = new StringTokenizer(v, ".", false);
        for (int j = 0; j < numbers.length; j++) {
            try {
                numbers[j] = Integer.parseInt(st.nextToken());
            } catch (Exception ignored) {
                numbers[j] = 0;
            }
        }
        return numbers;
    }

    /**
     * Follows Location headers one hop at a time with automatic redirects turned off and returns
     * the last URL that had none. The client is shut down on every exit.
     */
    public static String followRedirects(String pathToThePage) throws ClientProtocolException,
    IOException {
// Let's create the client with redirect disabled
        HttpParams httpParams = new BasicHttpParams();
        HttpClientParams.setRedirecting(httpParams, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
  
// Let's build our first request
        String currentUrl = pathToThePage;
        String newUrl = currentUrl;

// Let's ask to the server
        HttpResponse httpResponse;
        int redirects = 0;

        do {
           // The counter is tested before it is incremented, so up to 21 requests are sent and the
           // 22nd iteration throws.
           if (redirects++ > 20) {
               httpClient.getConnectionManager().shutdown();
               throw new ClientProtocolException("Too many redirects: " + pathToThePage);
           }
           currentUrl = newUrl;
           HttpGet httpGet = new HttpGet(currentUrl);
           httpResponse = httpClient.execute(httpGet);
           if (httpResponse == null) {
               httpClient.getConnectionManager().shutdown();
               return currentUrl;
           }
// Let's get the possible new target of redirection.
// Redirection comes from the Location header of the response, relative to the current URL
           Header[] h = httpResponse.getAllHeaders();
           newUrl = null;
           for (Header head : h) {
               // The header name is matched case-insensitively and its value is resolved against
               // the current URL. Any response carrying a Location header is followed, whatever
               // its status.
               if (head.getName().toLowerCase().equals("location")) {
                   newUrl = new URL(new URL(currentUrl), head.getValue()).toString();
                   break;
               }
           }
           // Consumes the body so the connection is released before the next request reuses the
           // client.
           EntityUtils.consume(httpResponse.getEntity());
        } while (null != newUrl);

        httpClient.getConnectionManager().shutdown();
        return currentUrl;
    }

}
