/*
 * Search form screen. onCreate binds five SearchSpinner pickers to their option tables and
 * starting positions and wires the start button and the keyboard action. Tapping a spinner opens a
 * list dialog whose choice updates that spinner. The options menu shows or hides the advanced
 * section with animations and sets advancedSearch, which getSearch reads to decide whether the
 * advanced controls count. startSearch builds a Search from the current views and hands it to
 * ViewForumActivity in an Intent extra.
 */
package org.lorbevik.android.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.LorbevikActivity;
import org.lorbevik.android.forum.ViewForumActivity;

public class SearchActivity extends LorbevikActivity implements View.OnClickListener, Animation.AnimationListener,
        TextView.OnEditorActionListener {

    private MenuItem advancedMenuItem;

    private MenuItem basicMenuItem;

    /**
     * Set only by the menu handlers; while false, getSearch ignores the advanced controls even if
     * they hold changed values.
     */
    private boolean advancedSearch = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // Every clickable view, spinners included, reports to onClick, which tells the start
        // button apart from the spinners.
        findViewById(R.id.search_start_button).setOnClickListener(this);

        SearchSpinner forum = ((SearchSpinner) findViewById(R.id.search_forum));
        // Starting positions here (forum 0, within 2, sort 1 and 1, limit 0) agree with the
        // defaults in Search, so the labels shown match what a fresh Search sends.
        forum.init("Forum", Search.SpinnerValues.FORUM, 0);
        forum.setClickable(true);
        forum.setOnClickListener(this);
        SearchSpinner within = ((SearchSpinner) findViewById(R.id.search_within_spinner));
        within.init("Search within", Search.SpinnerValues.WITHIN, 2);
        within.setOnClickListener(this);
        SearchSpinner sort1 = ((SearchSpinner) findViewById(R.id.search_sort_spinner1));
        sort1.init("Sort results by", Search.SpinnerValues.SORT1, 1);
        sort1.setOnClickListener(this);
        SearchSpinner sort2 = ((SearchSpinner) findViewById(R.id.search_sort_spinner2));
        sort2.init("Sort results", Search.SpinnerValues.SORT2, 1);
        sort2.setOnClickListener(this);
        SearchSpinner limit = ((SearchSpinner) findViewById(R.id.search_limit_spinner));
        limit.init("Limit", Search.SpinnerValues.LIMIT, 0);
        limit.setOnClickListener(this);

        EditText keyWord = ((EditText) findViewById(R.id.search_keyword));
        keyWord.setOnEditorActionListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in fields so onOptionsItemSelected can enable exactly one of the two items, the one
        // that switches to the other mode.
        advancedMenuItem = menu.add(0, Constants.MENU_ADVANCED_SEARCH, 0, R.string.menu_advanced_search);
        basicMenuItem = menu.add(0, Constants.MENU_BASIC_SEARCH, 0, R.string.menu_basic_search);

        // default is basic search
        basicMenuItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case Constants.MENU_ADVANCED_SEARCH: {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.advanced_search_show);
                View v = findViewById(R.id.search_advanced_layout);
                v.startAnimation(animation);
                // Made visible at once so the show animation plays on a visible view.
                v.setVisibility(View.VISIBLE);

                advancedMenuItem.setEnabled(false);
                basicMenuItem.setEnabled(true);
                advancedSearch = true;
                break;
            }
            case Constants.MENU_BASIC_SEARCH: {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.advanced_search_hide);
                // Registering this activity as the listener makes onAnimationEnd set GONE after
                // the hide animation; hiding straight away would cut the animation short.
                animation.setAnimationListener(this);
                View v = findViewById(R.id.search_advanced_layout);
                v.startAnimation(animation);

                advancedMenuItem.setEnabled(true);
                basicMenuItem.setEnabled(false);
                advancedSearch = false;
                break;
            }
        }
        return true;
    }

    /**
     * Always reads the keyword and forum. In basic mode the other fields keep their Search
     * defaults: sort "d", within "titleonly", sortBy "t", subforums YES, days 0, no author.
     */
    private Search getSearch() {

        String keyword = ((EditText) findViewById(R.id.search_keyword)).getText().toString();
        Search search = new Search();
        search.setKeyWord(keyword);
        search.setSort(Search.SpinnerValues.SORT2_VALUES[1].queryValues[0]);
        search.setWithin(Search.SpinnerValues.WITHIN_VALUES[2].queryValues[0]);

        Search.SpinnerValue forum = ((SearchSpinner) findViewById(R.id.search_forum)).getSelectedValue();
        search.setForum(forum.queryValues);

        if (advancedSearch) {
            final String author = ((EditText) findViewById(R.id.search_author_edittext)).getText().toString();
            final boolean checked = ((CheckBox) findViewById(R.id.search_subforums_checkbox)).isChecked();
            final Search.SpinnerValue within = ((SearchSpinner) findViewById(R.id.search_within_spinner)).getSelectedValue();
            final Search.SpinnerValue sort1 = ((SearchSpinner) findViewById(R.id.search_sort_spinner1)).getSelectedValue();
            final Search.SpinnerValue sort2 = ((SearchSpinner) findViewById(R.id.search_sort_spinner2)).getSelectedValue();
            final Search.SpinnerValue limit = ((SearchSpinner) findViewById(R.id.search_limit_spinner)).getSelectedValue();

            // An empty field leaves the author at "", which toURL then leaves out of the query.
            if (author.length() != 0) {
                search.setAuthor(author);
            }
            search.setSortBy(sort1.queryValues[0]);
            search.setSort(sort2.queryValues[0]);
            search.setWithin(within.queryValues[0]);
            search.setSubForums(checked ? Search.YES : Search.NO);
            // Limit values are numeric strings, e.g. "30" gives days 30 and the query gets t=30.
            search.setDays(Integer.parseInt(limit.queryValues[0]));
        }
        return search;
    }

    private void startSearch() {
        final Intent i = new Intent(this, ViewForumActivity.class);
        // Works because Search is Serializable; the receiving activity reads it under the same
        // KEY_SEARCH key.
        i.putExtra(ViewForumActivity.KEY_SEARCH, getSearch());
        startActivity(i);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the hide animation has this listener, so this runs only after hiding and takes the
        // section out of the layout.
        findViewById(R.id.search_advanced_layout).setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean ret = false;
        // IME_NULL is the action reported for the Enter key. The keyboard is hidden before leaving
        // the screen; other actions return false and get the default handling.
        if (actionId == EditorInfo.IME_NULL) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            startSearch();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case (R.id.search_start_button):
                startSearch();
                break;

            default: {
                // Any other clicked view is handled only if it is a picker. The dialog lists the
                // names in table order, so the tapped index which is passed straight to
                // setSelectedValue.
                if (v instanceof SearchSpinner) {
                    final SearchSpinner ms = (SearchSpinner) v;
                    final String[] names = ms.getValues().listNames(getResources());
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(ms.getName());
                    b.setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ms.setSelectedValue(which);
                        }
                    });
                    b.create().show();
                }
            }
        }

    }

}
