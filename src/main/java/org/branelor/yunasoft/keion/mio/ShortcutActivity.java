/*
 * Answers a create-shortcut request by offering an ON entry and an OFF entry for each phone number
 * in the cached coupon data. It then returns a shortcut that starts MainActivity with the chosen
 * number and state. The cache JSON is parsed by Gson into MioponData, and three parallel arrays
 * hold, at each index, the extra value, the list label and the shortcut name. Every path ends in
 * finish, and RESULT_OK is set only when an entry is picked.
 */
package org.branelor.yunasoft.keion.mio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ShortcutActivity extends Activity {
    private static final String TAG = ShortcutActivity.class
            .getSimpleName();

	private String dataJson = "undefined";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout stays behind whichever dialog is shown next.
        setContentView(R.layout.appwidget_config);

		dataJson = Settings.getCouponCache(this);

        final ArrayList<String> arrayItemsTelNo = new ArrayList<String>();
        final ArrayList<String> arrayItemsTitle = new ArrayList<String>();
        final ArrayList<String> arrayItemsCompactLabel = new ArrayList<String>();

        Gson gson = new Gson();
        // JSON文字列をオブジェクトに変換する
        MioponData cachedData = gson.fromJson(dataJson, MioponData.class);
        // Gson returns null for a null or empty JSON string, so a missing cache ends here with a
        // notice. Pressing OK finishes the activity without setting a result.
        if (cachedData == null) {
            new AlertDialog.Builder(ShortcutActivity.this)
            .setTitle(getString(R.string.appwidget_shortcut_title))
            .setIcon(R.drawable.ic_launcher)
            .setMessage(R.string.appwidget_shortcut_datanotfound)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ShortcutActivity.this.finish();
                }
            }).create().show();
        } else {
            // Each HdoInfo adds two entries to all three lists in the same order, which keeps them
            // aligned. Numbers A and B give labels "AをON", "AをOFF", "BをON", "BをOFF" and extras
            // "A:true", "A:false", "B:true", "B:false", so tapping item 2 sends "B:true".
            for (CouponInfo couponInfo : cachedData.getCouponInfo()) {
                for (HdoInfo hdoInfo : couponInfo.getHdoInfo()) {
                    String telNo = hdoInfo.getNumber();

                    arrayItemsTelNo.add(hdoInfo.getNumber()+":true");
                    arrayItemsCompactLabel.add(telNo+"をON");
                    arrayItemsTitle.add("クーポンON");
                    arrayItemsTelNo.add(hdoInfo.getNumber()+":false");
                    arrayItemsCompactLabel.add(telNo+"をOFF");
                    arrayItemsTitle.add("クーポンOFF");
                }
            }
            final String[] strItemsTelNo = arrayItemsTelNo.toArray(new String[arrayItemsTelNo.size()]);
            final String[] strItemsTitle = arrayItemsTitle.toArray(new String[arrayItemsTitle.size()]);
            final String[] strItemsCompactLabel = arrayItemsCompactLabel.toArray(new String[arrayItemsCompactLabel.size()]);
            // Read once here and captured by the click listener. Only a non-empty value is
            // attached to the shortcut as the "password" extra.
            final String  intentPassword = Settings.getIntentPassword(this);
            final Activity activity = this;

            new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(getString(R.string.appwidget_shortcut_title))
            .setItems(strItemsCompactLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // ショートカットが実行された時に呼び出されるインテントを作成する
                    Intent shortcutIntent = new Intent(activity, MainActivity.class);
                    shortcutIntent.putExtra("couponUse", strItemsTelNo[which]);
                    if (!intentPassword.equals("")) {
                        shortcutIntent.putExtra("password", intentPassword);
                    }
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    // ランチャーに登録するショートカットを作成
                    Intent launcherIntent = new Intent();
                    launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
                    // The name comes from the title list ("クーポンON" or "クーポンOFF"), not from the
                    // label, so shortcuts for different numbers share the same name.
                    launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strItemsTitle[which]);
                    // ショートカットを登録（ランチャーアイコンを作成）
                    setResult(RESULT_OK, launcherIntent);
                    // 処理完了
                    ShortcutActivity.this.finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Backing out finishes without setResult, so the caller receives the default
                // RESULT_CANCELED and no shortcut is created.
                @Override
                public void onCancel(final DialogInterface dialog) {
                    ShortcutActivity.this.finish();
                }
            }
            ).show();
        }

    }
}
