/*
 * Home-screen widget provider that, on each update, downloads two release listings (apps, then
 * games), parses them, and writes the first three topic titles of each into the widget layout.
 * Tapping the title opens the latest-releases screen. A footer shows the refresh time. Each widget
 * instance is built and pushed separately; if any step throws for one instance, the error is
 * logged and that instance is not updated.
 */
package org.lorbevik.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Downloader;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.xml.Parser;
import org.lorbevik.android.latest.LatestReleasesActivity;
import org.xml.sax.SAXException;

public class LatestReleasesWidget extends AppWidgetProvider{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for(int i=0;i<appWidgetIds.length;i++){

			Intent myIntent = new Intent(context, LatestReleasesActivity.class);
			PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);

			try{
				RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.latest_releases_widget);

				v.setOnClickPendingIntent(R.id.latest_releases_widget_title, myPendingIntent);

				// Apps fill first, then games; each call makes its own download, so N widget ids
				// cause 2N downloads.
				update(v, false);
				update(v, true);

				v.setTextViewText(R.id.latest_releases_widget_last_update, "Last refresh: " + Util.formatDate(System.currentTimeMillis()));

				appWidgetManager.updateAppWidget(appWidgetIds[i], v);
			}
			catch(Exception e){
				Log.e("releases.example", e.getMessage(), e);
			}
		}

		Log.d("releases.example", "widgets updated");
	}

	/**
	 * The games flag selects both the URL suffix and which three item views receive titles.
	 */
	private void update(RemoteViews v, boolean games) throws IOException,
	ParserConfigurationException, SAXException {
		String url = Util.createURL(
				"http://forum.releases.example/releasesapp.php", games ? Constants.LatestReleaseURL.ANDROID_GAMES
						.getSuffix() : Constants.LatestReleaseURL.ANDROID_APPS
						.getSuffix());

		byte[] result = Downloader.download(url);
		// A null download leaves the three item views with their layout defaults, since each
		// RemoteViews starts fresh.
		if (result != null) {
			ForumPage page = Parser.parseForumPage(result);
			Topic[] topics = page.getTopics();
			// Reads topics 0 to 2, so a page with fewer than three topics throws here; onUpdate
			// catches it and skips that widget.
			for (int i = 0; i < 3; i++) {
				int id = -1;
				switch (i) {
				case 0:
					id = games ? R.id.latest_releases_widget_game_item1 : R.id.latest_releases_widget_app_item1;
					break;
				case 1:
					id = games ? R.id.latest_releases_widget_game_item2 : R.id.latest_releases_widget_app_item2;
					break;
				case 2:
					id = games ? R.id.latest_releases_widget_game_item3 : R.id.latest_releases_widget_app_item3;
					break;
				}

				if(id != -1){
					v.setTextViewText(id, topics[i].getTitle());
				}
			}
		}
	}
}
