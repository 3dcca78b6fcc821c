/*
 * Holds the criteria of one forum search and turns them into a GET query string. Each field starts
 * from a default taken from the option tables in SpinnerValues, the setters overwrite them, and
 * toURL appends every parameter in a fixed order through append, which adds the "&" separator and
 * URL-encodes the value. SpinnerValue pairs a display string resource with the values sent to the
 * server, and SpinnerValues groups one option table so list positions, resource ids and options
 * can be mapped onto each other. Everything is Serializable so a filled-in search can travel as an
 * Intent extra.
 */
package org.lorbevik.android.search;

import android.content.res.Resources;
import android.util.Log;

import java.io.Serializable;
import java.net.URLEncoder;

import org.lorbevik.android.R;

public class Search implements Serializable {
    private static final long serialVersionUID = 8032008130780319529L;

    /**
     * Numeric flags for the "sc" parameter; toURL writes them with String.valueOf, so they go out
     * as "1" or "0".
     */
    public static final int YES = 1;

    public static final int NO = 0;

    /**
     * Sent unchanged as the "terms" parameter.
     */
    public static final String TERMS_ALL = "all";

    public static final String TERMS_ANY = "any";

    private String keyWord = "";

    private String terms = TERMS_ALL;

    private String author = "";

    private int subForums = YES;

    /**
     * Defaults to the third WITHIN option ("titleonly"); the search screen also opens that spinner
     * at index 2, so the label shown matches what a fresh Search sends.
     */
    private String within = SpinnerValues.WITHIN_VALUES[2].queryValues[0];

    /**
     * Defaults to SORT1 index 1 ("t") and, below, SORT2 index 1 ("d"), matching the positions the
     * search screen opens those spinners at.
     */
    private String sortBy = SpinnerValues.SORT1_VALUES[1].queryValues[0];

    private String sort = SpinnerValues.SORT2_VALUES[1].queryValues[0];

    /**
     * Day limit sent as "t"; 0 matches the first LIMIT option, whose value is "0".
     */
    private int days = 0;

    /**
     * Result offset; toURL only writes it when nonzero, so the first page carries no "start"
     * parameter.
     */
    private int start = 0;

    /**
     * Refers to the same array object as the first FORUM entry's queryValues, so every id in that
     * entry is sent by default.
     */
    private String[] forum = SpinnerValues.FORUM_VALUES[0].queryValues;

    public Search() {
    }


    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getSubForums() {
        return subForums;
    }

    public void setSubForums(int subForums) {
        this.subForums = subForums;
    }

    public String getWithin() {
        return within;
    }

    public void setWithin(String within) {
        this.within = within;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String[] getForum() {
        return forum;
    }

    /**
     * Varargs, so the activity can pass a SpinnerValue's queryValues array directly; the array
     * itself is stored, not a copy.
     */
    public void setForum(String... forum) {
        this.forum = forum;
    }

    /**
     * Builds the query in a fixed order. For keyword "a b" with all defaults the query part reads
     * keywords=a+b&terms=all&sc=1&sf=titleonly&sk=t&sd=d&sr=topics&t=0, followed by one fid pair
     * per forum id.
     */
    public String toURL() {
        StringBuilder url = new StringBuilder("http://app2.lorbevik.org/searchapp.php");
        // Needed before the first append: append sees the trailing "?" and writes no "&" ahead of
        // the first pair.
        url.append("?");
        append(url, "keywords", keyWord);
        append(url, "terms", terms);
        // An empty or null author is left out entirely rather than sent as an empty value.
        if (!(author == null || author.length() == 0)) {
            append(url, "author", author);
        }
        append(url, "sc", String.valueOf(subForums));
        append(url, "sf", within);
        append(url, "sk", sortBy);
        append(url, "sd", sort);
        // Always asks for results as topics; no field changes this.
        append(url, "sr", "topics");
        append(url, "t", String.valueOf(days));
        if (start != 0) {
            append(url, "start", String.valueOf(start));
        }
        // append encodes only values, so this key is written exactly as given, already
        // percent-encoded; repeating it once per id sends every id of the chosen forum entry.
        for (String f : forum) {
            append(url, "fid%5B%5D", f);
        }
        // Logs the finished URL at debug level before returning it.
        Log.d("lorbevik.org", url.toString());
        return url.toString();
    }

    /**
     * Decides on the separator by checking whether the text built so far ends in "?": that holds
     * only right after the "?" is written, so every later pair gets a leading "&". The key is
     * appended raw and only the value is encoded.
     */
    private void append(final StringBuilder sb, final String key, final String value) {
        if (!sb.toString().endsWith("?")) {
            sb.append("&");
        }
        sb.append(key + "=");
        sb.append(URLEncoder.encode(value));
    }

    /**
     * One selectable option. text is a string resource id shown to the user, and queryValues holds
     * the value or values sent to the server. Forum entries carry several ids.
     */
    public final static class SpinnerValue implements Serializable {
        private static final long serialVersionUID = 4485145875476731330L;
        public final int text;

        public final String[] queryValues;

        /**
         * The varargs array becomes queryValues as passed; forum entries pass several ids, all
         * other tables pass one value.
         */
        public SpinnerValue(final int text, final String... queryValues) {
            this.text = text;
            this.queryValues = queryValues;
        }
    }

    /**
     * One option table together with a query key name. The constructor is private, so the static
     * instances below are the only tables, and the same instance is shared by every spinner bound
     * to it.
     */
    public final static class SpinnerValues implements Serializable {
        private static final long serialVersionUID = 7630722135284773599L;

        /**
         * Order matters: Search and SearchActivity pick defaults by index into this array.
         */
        public static final SpinnerValue[] WITHIN_VALUES = new SpinnerValue[] {
                new SpinnerValue(R.string.within1, "all"), new SpinnerValue(R.string.within2, "msgonly"),
                new SpinnerValue(R.string.within3, "titleonly"), new SpinnerValue(R.string.within4, "firstposts") };

        public static final SpinnerValues WITHIN = new SpinnerValues(WITHIN_VALUES, "sf");

        public static final SpinnerValue[] SORT1_VALUES = new SpinnerValue[] {
                new SpinnerValue(R.string.author, "a"), new SpinnerValue(R.string.post_time, "t"),
                new SpinnerValue(R.string.forum, "f"), new SpinnerValue(R.string.topic_title, "i"),
                new SpinnerValue(R.string.post_subject, "s") };

        public static final SpinnerValues SORT1 = new SpinnerValues(SORT1_VALUES, "sk");

        public static final SpinnerValue[] SORT2_VALUES = new SpinnerValue[] {
                new SpinnerValue(R.string.ascending, "a"), new SpinnerValue(R.string.descending, "d") };

        public static final SpinnerValues SORT2 = new SpinnerValues(SORT2_VALUES, "sk");

        /**
         * Values are day counts as strings; the activity turns the chosen one into an int with
         * Integer.parseInt, so each must stay a plain integer, for example "7" becomes days 7 and
         * is sent as t=7.
         */
        public static final SpinnerValue[] LIMIT_VALUES = new SpinnerValue[] {
                new SpinnerValue(R.string.all_results, "0"), new SpinnerValue(R.string.one_day, "1"),
                new SpinnerValue(R.string.seven_days, "7"), new SpinnerValue(R.string.two_weeks, "14"),
                new SpinnerValue(R.string.one_month, "30"), new SpinnerValue(R.string.three_months, "90"),
                new SpinnerValue(R.string.six_months, "180") };

        public static final SpinnerValues LIMIT = new SpinnerValues(LIMIT_VALUES, "t");

        /**
         * Each entry lists one or more forum ids, and every id of the chosen entry is sent. Index
         * 0 is the default for both Search.forum and the forum spinner.
         */
        public static final SpinnerValue[] FORUM_VALUES = new SpinnerValue[] {
                new SpinnerValue(R.string.android, String.valueOf(400), String.valueOf(409)),
                new SpinnerValue(R.string.blackberry, String.valueOf(1152), String.valueOf(1184)),
                new SpinnerValue(R.string.ipad, String.valueOf(952), String.valueOf(989)),
                new SpinnerValue(R.string.iphone, String.valueOf(334), String.valueOf(361)),
                new SpinnerValue(R.string.symbian, String.valueOf(1216), String.valueOf(1246), String.valueOf(1217), String.valueOf(1262)),
                new SpinnerValue(R.string.webos, String.valueOf(563), String.valueOf(568)),
                new SpinnerValue(R.string.windows_mobile, String.valueOf(3), String.valueOf(80)),
                new SpinnerValue(R.string.windows_mobile_smartphone, String.valueOf(78), String.valueOf(79)),
                new SpinnerValue(R.string.windows_phone, String.valueOf(1074), String.valueOf(1100)),
                new SpinnerValue(R.string.gps_navigation, String.valueOf(653)),
                new SpinnerValue(R.string.ebooks, String.valueOf(120)),
                new SpinnerValue(R.string.movies, String.valueOf(96)) };


        public static final SpinnerValues FORUM = new SpinnerValues(FORUM_VALUES, "fid%5B%5D");

        public final SpinnerValue[] values;

        public final String queryKey;

        private SpinnerValues(final SpinnerValue[] values, final String queryKey) {
            this.values = values;
            this.queryKey = queryKey;
        }

        /**
         * Resolves every text id to its display string, in table order, so position i in a picker
         * dialog is values[i].
         */
        public String[] listNames(final Resources res) {
            final String[] names = new String[values.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = res.getString(values[i].text);
            }
            return names;
        }

        /**
         * Returns the raw resource ids in the same order; SearchSpinner uses these to map a dialog
         * position back to an option.
         */
        public int[] listNames() {
            final int[] names = new int[values.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = values[i].text;
            }
            return names;
        }

        /**
         * Linear search for the first option whose text id matches, or null if none does. Since
         * each table's ids differ, the position, id, option round trip in SearchSpinner lands on
         * values[position].
         */
        public SpinnerValue fromName(final int name) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].text == name) {
                    return values[i];
                }
            }
            return null;
        }
    }
}
