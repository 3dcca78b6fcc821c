package org.lorbevik.android.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class URLReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the data URI of the broadcast is passed on; its extras are dropped.
        Intent i = new Intent(context, PremiumActivity.class);
        i.setData(intent.getData());
        context.startActivity(i);
    }

}
