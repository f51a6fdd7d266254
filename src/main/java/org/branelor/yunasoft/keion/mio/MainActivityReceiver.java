/*
 * Receives the daily alarm broadcast scheduled by MainActivity and starts MainActivity with
 * couponInfo "true", which applyIntent treats as a refresh request.
 */
package org.branelor.yunasoft.keion.mio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Miopon情報表示装置BroadcastReceive.
 */
public class MainActivityReceiver extends BroadcastReceiver {
    private static final String TAG = MainActivityReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing actionType reads as -1, so only intents carrying the 0 set by MainActivity
        // pass.
        if (intent.getAction().equals("org.branelor.yunasoft.keion.mio.MainActivity.ACTION_START_MY_ALARM")
                 && intent.getIntExtra("actionType", -1) == 0) {


            Intent startmain = new Intent(context, MainActivity.class);
            startmain.putExtra("couponInfo", "true");
            // Receiverのコンテキストから起動するため新しいタスクで開く
            startmain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startmain);
        }
    }
}
