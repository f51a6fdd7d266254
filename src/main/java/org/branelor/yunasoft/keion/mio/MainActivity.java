/*
 * Activity with no screen of its own that turns incoming intents into background fetches. onCreate
 * and onNewIntent both go to applyIntent, which loads settings, schedules or cancels a daily alarm
 * and, when a session token exists, starts a MioponFetchTask for either a refresh or a coupon
 * switch. The task reports back through onResult, which clears couponTask, saves a fresh
 * successful response to usage.html and shows toasts. A non-null couponTask acts as a busy flag,
 * so no second fetch starts while one is running.
 */
package org.branelor.yunasoft.keion.mio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Miopon情報表示装置メイン.
 */
public class MainActivity extends Activity implements PageCallback {
    private static final String TAG = MainActivity.class.getSimpleName();

    private ProgressDialog progressDialog = null;
    private boolean pending = false;

    /**
     * Holds the latest fresh response text under the key "text".
     */
    private Bundle resultBundle;

    private int timeoutMillis = 30000;
    /**
     * An empty string means no session, and applyIntent then starts no fetch.
     */
    private String authToken = "";

    private MioponFetchTask couponTask = null;
    /**
     * Set when a switch request starts; onResult reads it to pick the confirmation toast.
     */
    private boolean couponUsePending = false;
    private boolean couponUseEnabled = false;
    private boolean couponUseAllowed = false;
    /**
     * An empty value means switch intents need no password.
     */
    private String password = "";

    /**
     * Static, so it survives across activity instances in the same process. After a process
     * restart the alarm is scheduled again, and the same PendingIntent replaces the earlier alarm.
     */
    private static boolean alarmScheduled = false;
    private boolean refreshing = false;
    private boolean wakeupEnabled = false;
    private boolean vibrateEnabled = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AsyncTaskクラスを先にロードしておく
        try {
            // Loads AsyncTask on the main thread before any task is created, so its static state
            // is set up there; a failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
            ; // classNotFound
        }

        super.onCreate(savedInstanceState);

        // Preferenceを取得してアクセスするアカウント情報をクリア
        if (Settings.getAccount(this).equals("") && Settings.getPassword(this).equals("")) {
            this.authToken = Settings.getSessionId(this);
        } else {
            Settings.clearAccount(this);
            Settings.clearSessionId(this);
            this.authToken = "";
        }

        // Must exist before applyIntent, because onResult writes into it.
        this.resultBundle = new Bundle();

        // 今のIntentを渡して何とかする
        applyIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Either way the activity does not stay in front: it finishes, or its task goes to the
        // back.
        if (MyApplication.isVisible()) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onResult(int responseCode, String responseText, boolean authFailed, boolean fromCache) {

        // Clearing this first lets the next intent start a new fetch, whatever the outcome.
        if (couponTask != null) {
            couponTask = null;
        }

        // The token is dropped both in memory and in Settings, so later intents start nothing
        // until a new token is stored. The 403 message is shown even when authFailed comes with
        // another code.
        if (responseCode == 403 || authFailed) {
            this.authToken = "";
            Settings.setSessionId(this, this.authToken);

            showErrorToast(403);

        } else {
            // Only fresh 200 text is written. MODE_PRIVATE without append overwrites usage.html,
            // and a write error is swallowed, leaving the old file in place.
            if (responseCode == 200 && !fromCache) {
                resultBundle.putString("text", responseText);

                try {
                    FileOutputStream fos = openFileOutput("usage.html", Context.MODE_PRIVATE);
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                    pw.append(resultBundle.getString("text"));
                    pw.close();
                } catch (IOException e) {
                }

                // Reloads the page in the live activity now, or sets a refresh flag for later.
                if(MyApplication.isSessionActive())
                    MyApplication.getActivity().loadCachedPage();
                else
                    MyApplication.setRefreshing(true);
            }

            // Non-200 results, cached or not, show an error toast; the coupon confirmation appears
            // only on a 200.
            if (responseCode != 200) {
                showErrorToast(responseCode);
            } else if (couponUsePending) {
                couponUsePending = false;

                if (couponUseEnabled) {
                    Toast.makeText(this, getString(R.string.couponuse_on), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.couponuse_off), Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    private void applyIntent(Intent intent) {
        // Intentを解釈して何かする
        boolean executeDataAccess = false;

        // Settings are read only on the first call and then cached in MyApplication. The timeout
        // is stored in seconds, so 30 becomes 30000 ms.
        if (MyApplication.isInitialized()) {
            this.timeoutMillis = MyApplication.getTimeoutMillis();
            this.couponUseAllowed = MyApplication.isUseIntent();
            this.password = MyApplication.getIntentPassword();
        } else {
            this.timeoutMillis = Settings.getReadTimeout(this) * 1000;
            this.couponUseAllowed = Settings.isUseIntent(this);
            this.password = Settings.getIntentPassword(this);

            MyApplication.setTimeoutMillis(this.timeoutMillis);
            MyApplication.setUseIntent(this.couponUseAllowed);
            MyApplication.setIntentPassword(this.password);
            MyApplication.markInitialized();
        }

        this.wakeupEnabled = Settings.isNotificationWakeup(this);
        this.vibrateEnabled = Settings.isNotificationVibrate(this);

        // Action, component and request code 0 are the same on every call, and extras are ignored
        // when matching, so cancel finds the alarm set earlier.
        Intent intentw = new Intent(this, MainActivityReceiver.class);
        intentw.setAction("org.branelor.yunasoft.keion.mio.MainActivity.ACTION_START_MY_ALARM");
        intentw.putExtra("actionType", 0);
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, intentw, 0);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        boolean alarm = Settings.isUseNotification(this);
        if(!alarmScheduled && alarm) {
            alarmScheduled = true;

            // 設定された時刻から毎日
            String[] time = Settings.getNotificationTime(this).split(":");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DATE, 1);
            }
            // RTC_WAKEUP wakes the device; RTC waits until it is awake.
            am.setRepeating(this.wakeupEnabled ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
        } else if(alarmScheduled && !alarm) {
            alarmScheduled = false;

            am.cancel(operation);
        }

        if (!this.authToken.equals("")) {
            // While a fetch is running, the intent is dropped.
            if (this.couponTask != null) {
                executeDataAccess = true;
            } else {
                String couponInfo = intent.getStringExtra("couponInfo");
                if (couponInfo != null) {
                    // Any value other than "true" does nothing, and couponUse is not checked when
                    // couponInfo is present.
                    if (couponInfo.equals("true")) {
                        this.couponTask = new MioponFetchTask(this);
                        this.couponTask.execute(authToken, Integer.toString(this.timeoutMillis), Boolean.toString(true), Boolean.toString(true));

                        executeDataAccess = true;

                        return;
                    }
                } else {
                    String couponUse = intent.getStringExtra("couponUse");
                    // Ignored unless switching is allowed in settings. If a password is set, the
                    // intent's password extra must match it exactly, or the intent is silently
                    // dropped.
                    if (this.couponUseAllowed && couponUse != null) {
                        if (!this.password.equals("")) {
                            String givenPassword = intent.getStringExtra("password");
                            if (givenPassword == null || !givenPassword.equals(this.password)) {
                                return;
                            }
                        }

                        // find matches anywhere in the text. "08012345678:true" gives 08012345678
                        // (11 digits) and true; a 10-digit number, or "True", is ignored.
                        Pattern p = Pattern.compile("(\\d+):(\\w+)");

                        Matcher m = p.matcher(couponUse);
                        if (m.find()) {
                            String targetHdo = m.group(1);
                            String couponOn = m.group(2);

                            if (targetHdo.length() == 11 && (couponOn.equals("true") || couponOn.equals("false"))) {
                                this.couponUsePending = true;
                                this.couponUseEnabled = Boolean.valueOf(couponOn);
                                if (couponUseEnabled) {
                                    // This toast only announces the request; onResult shows the
                                    // result.
                                    Toast.makeText(this, getString(R.string.couponuse_switching_on), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, getString(R.string.couponuse_switching_off), Toast.LENGTH_LONG).show();
                                }

                                this.couponTask = new MioponFetchTask(this);
                                this.couponTask.execute(authToken, Integer.toString(this.timeoutMillis), Boolean.toString(false), Boolean.toString(true), targetHdo, couponOn);

                                executeDataAccess = true;

                                return;
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Any code not listed, including other 4xx and 5xx codes, falls back to the 400 message.
     */
    private void showErrorToast(int code) {
        String message ;
        if (code == 403) {
            message = getString(R.string.error_message_403);
        } else if ( code == 429) {
            message = getString(R.string.error_message_429);
        } else if ( code == 503) {
            message = getString(R.string.error_message_503);
        } else if ( code == 500) {
            message = getString(R.string.error_message_500);
        } else if ( code == 998) {
            message = getString(R.string.error_message_998);
        } else if ( code == 0) {
            message = getString(R.string.error_message_0);
        } else {
            message = getString(R.string.error_message_400);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
