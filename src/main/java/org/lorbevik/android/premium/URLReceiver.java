package org.lorbevik.android.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class URLReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the data URI of the broadcast is passed on, also as the URL extra PremiumActivity
        // reads; its extras are dropped.
        Intent i = new Intent(context, PremiumActivity.class);
        i.setData(intent.getData());
        i.putExtra(PremiumActivity.EXTRA_URL, intent.getDataString());
        // A receiver's context is no activity: the page starts in a task of its own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
