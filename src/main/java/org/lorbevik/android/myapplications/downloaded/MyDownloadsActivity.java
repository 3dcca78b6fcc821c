/*
 * Shows downloaded items in a list page: each time the page resumes it queues a listing task, and
 * the task's callback rebuilds the adapter while keeping the scroll position. A tap opens the
 * item, and a long press offers a menu whose entries depend on whether the item's directory holds
 * an APK or a compressed file. Opening goes to the app detail screen for an APK, or to a chooser
 * for the archive or the directory. Deleting asks for confirmation, removes the directory, clears
 * the list and queues a new listing.
 */
package org.lorbevik.android.myapplications.downloaded;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.callbacks.ListDownloadsCallback;
import org.lorbevik.android.common.data.DownloadedItem;
import org.lorbevik.android.common.tasks.ListDownloadsTask;
import org.lorbevik.android.common.tasks.TaskQueue;
import org.lorbevik.android.myapplications.ViewApplicationActivity;

public class MyDownloadsActivity extends Fragment implements ListDownloadsCallback,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Scroll position saved from the previous adapter, as the first visible row and its top offset
	 * in pixels; both stay -1 until a listing has replaced an existing adapter.
	 */
	private int index = -1;
	private int top = -1;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.downloads, container, false);
		
        FragmentActivity activity = getActivity();
        
		ListView list = (ListView)content.findViewById(R.id.downloads_list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		
		LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.list_animation_controller);
		list.setLayoutAnimation(animation);
		return content;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The listing runs on every resume, so files added or removed while the page was away show
		// up.
		ListDownloadsTask task = new ListDownloadsTask(getActivity(), this);
		TaskQueue.getInstance().execute(task);
	}

	@Override
	public void listDownloadsFinished(List<DownloadedItem> items) {
		FragmentActivity activity = getActivity();
		// Left before the listing arrived: onResume lists again when the page returns.
		if (activity == null) {
			return;
		}
		ListView list = (ListView)activity.findViewById(R.id.downloads_list);
		
		// Only a list that already had an adapter has a position worth keeping; on the first
		// listing both fields stay -1 and no scroll is restored. Example: row 5 first visible with
		// its top at -12 pixels gives setSelectionFromTop(5, -12), which puts that row back partly
		// scrolled off.
		if (list.getAdapter() != null) {
			index = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			// An empty list has no child view, so the offset falls back to 0.
			top = (v == null) ? 0 : v.getTop();
		}
		DownloadsAdapter adapter = new DownloadsAdapter(activity, items);
		list.setAdapter(adapter);
		if (index != -1 && top != -1) {
			list.setSelectionFromTop(index, top);
		}
		
	}

	@Override
	public void onError(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.error);
		builder.setMessage(errorMessage);
		
		builder.create().show();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		DownloadsAdapter adapter = (DownloadsAdapter) parent.getAdapter();
		final DownloadedItem item = adapter.getItem(position);
		
		openItem(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		DownloadsAdapter adapter = (DownloadsAdapter) parent.getAdapter();
		final DownloadedItem item = adapter.getItem(position);
		
		File apk = Util.getApk(item.getDirectory());
		File compressedFile = Util.getCompressedFile(item.getFiles());

		// Entry positions shift with the item: with an APK or archive the menu is directory,
		// install or open archive, delete; with neither it is directory, delete, which is why the
		// click handler checks the array length for position 1.
		List<String> itemList = new ArrayList<String>(); 
		itemList.add("Open directory");
		if (apk != null) {
			itemList.add("Install");
		} else if (compressedFile != null) {
			itemList.add("Open archive");
		}
		itemList.add("Delete");
		final String[] items = itemList.toArray(new String[itemList.size()]);
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
				//directory
				case 0:
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.fromFile(item.getDirectory()));
					Intent chooser = Intent.createChooser(intent, null);
					if (chooser != null) {
						startActivity(chooser);
					}
					break;
				case 1:
					// with only two entries the second one is "Delete"
					if (items.length == 2) {
						deleteItem(item);
					} else {
						openItem(item);	
					}
					break;
				case 2:
					deleteItem(item);
					break;
				}
			}
		});
		b.create().show();
		
		return true;
	}


	
	/**
	 * Picks the target in the same order as the row icon: an APK opens the detail screen with the
	 * package info parsed from the archive, while a compressed file, or failing that the directory
	 * itself, is offered to other apps through a chooser.
	 */
	private void openItem(DownloadedItem item) {
		FragmentActivity activity = getActivity();
		
		File apk = Util.getApk(item.getDirectory());
		File compressedFile = Util.getCompressedFile(item.getFiles());
		
		Intent intent;
		if (apk != null) {
			PackageInfo pi = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
			intent = new Intent(activity, ViewApplicationActivity.class);
			intent.putExtra(ViewApplicationActivity.KEY_PACKAGEINFO, pi);
		} else if (compressedFile != null){
			Intent target = new Intent();
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.setData(Uri.fromFile(compressedFile));
			intent = Intent.createChooser(target, null);
		} else {
			Intent target = new Intent();
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.setData(Uri.fromFile(item.getDirectory()));
			intent = Intent.createChooser(target, null);
		}
		
 		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation before anything is removed; only the Yes button touches the files.
	 */
	private void deleteItem(final DownloadedItem item) {
		final FragmentActivity activity = getActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(item.getFullName());
		b.setMessage(R.string.confirm_delete);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.deleteDir(item.getDirectory());
				ListView list = (ListView) activity.findViewById(R.id.downloads_list);
				// Clearing the adapter first means the next listing finds no adapter, skips saving
				// a scroll position and restores the last one saved, if any.
				list.setAdapter(null);
				
				// The list is rebuilt through the same task and callback as onResume.
				ListDownloadsTask task = new ListDownloadsTask(getActivity(), MyDownloadsActivity.this);
				TaskQueue.getInstance().execute(task);
				
			}
		});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		b.create().show();
	}
}
