/*
 * Shows the app's preference screen and gives other code static accessors for the same default
 * SharedPreferences. onCreate inflates the XML screen and fills the summaries: masked "set"/"not
 * set" text, the app version, and phone and cell identifiers. It also wires click handlers that
 * confirm destructive actions in dialogs, share telephony values through a chooser, or write an
 * APN row into the telephony carriers provider. A change listener, registered only between
 * onResume and onPause, keeps the masked summaries current and switches which launcher component
 * is enabled. The static getters and setters wrap keys such as the session id, CSRF token and
 * caches, and prefixed values are decrypted through PasswordPreference.desCrypt on read.
 */
package org.branelor.yunasoft.keion.mio;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
import android.widget.Toast;

public class Settings extends DelegatePreferenceActivity
{
        private static final String TAG = Settings.class.getSimpleName();

        /**
         * Base URI of the system telephony carriers table. The SetMioApn handler queries it for
         * existing APN rows, and it is also the target of that handler's insert and update.
         */
        private static final Uri carriersUri = Uri.parse("content://telephony/carriers/");
        /**
         * URI whose apn_id column selects the preferred APN. The SetMioApn handler writes the
         * chosen row id here after adding or updating the APN row.
         */
        private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

        /**
         * Held in a field so the same instance is passed to register in onResume and to unregister
         * in onPause. It fires only while the screen is in the foreground, so onCreate has to set
         * the initial summaries itself.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
                {
                        // The "set" / "not set" summaries follow each change of their fields.
                        if (key.equals("IntentPassword") || key.equals("GmailAccount") || key.equals("GmailPassword")
                                        || key.equals("Recipient") || key.equals("ProducerName"))
                        {
                                // The cast expects each of these five keys to be an
                                // EditTextPreference in the settings XML. The key set matches the
                                // five updateSummary calls in onCreate, so a key added there also
                                // needs adding here to stay current after edits.
                                updateSummary((EditTextPreference)getPreferenceScreen().findPreference(key));
                        }

                        if (key.equals("UseMioIcon"))
                        {
                                // Switch the launcher entry between the default icon and the Mio icon
                                Boolean disableComponent = sharedPreferences.getBoolean("UseMioIcon", false);
                                PackageManager pm = getApplicationContext().getPackageManager();
                                // Exactly one of the two launcher components is enabled at a time.
                                // With the flag true the MioActivity component is disabled and
                                // MioActivity-MioIcon enabled, and with false the reverse.
                                // DONT_KILL_APP asks the package manager not to kill the running
                                // process, so this settings screen stays open after the switch.
                                pm.setComponentEnabledSetting(new ComponentName("org.branelor.yunasoft.keion.mio", "org.branelor.yunasoft.keion.mio.MioActivity"), disableComponent ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                pm.setComponentEnabledSetting(new ComponentName("org.branelor.yunasoft.keion.mio", "org.branelor.yunasoft.keion.mio.MioActivity-MioIcon"), disableComponent ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                }
        };

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                // The up arrow enabled here is handled in onOptionsItemSelected, which maps
                // android.R.id.home to onBackPressed.
                super.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // Default result for this visit. Only the ClearCache confirmation replaces it,
                // with RESULT_FIRST_USER, so the returned result differs only when the caches were
                // wiped.
                setResult(RESULT_CANCELED);
                // The home icon is explicitly enabled in the action bar only when the UseMioIcon
                // flag is on. With the flag off, only the up arrow set above is requested.
                if (isUseMioIcon(this))
                {
                        super.getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
                // The preferences must be inflated before any findPreference call below. Otherwise
                // each lookup returns null, and the casts and listener wiring that follow would
                // fail.
                addPreferencesFromResource(R.xml.settings);
                // Masked summaries: each of these fields shows a fixed "set" or "not set" string
                // from updateSummary and never its stored text, so passwords and account names
                // stay off the screen.
                updateSummary((EditTextPreference)getPreferenceScreen().findPreference("IntentPassword"));
                updateSummary((EditTextPreference)getPreferenceScreen().findPreference("GmailAccount"));
                updateSummary((EditTextPreference)getPreferenceScreen().findPreference("GmailPassword"));
                updateSummary((EditTextPreference)getPreferenceScreen().findPreference("Recipient"));
                updateSummary((EditTextPreference)getPreferenceScreen().findPreference("ProducerName"));

                // Clearing the mail settings asks for confirmation first. Only the Yes button
                // changes anything, and the No button just dismisses the dialog. This dialog
                // always uses the default launcher icon, while the other dialogs pick their icon
                // from isUseMioIcon.
                getPreferenceScreen().findPreference("ClearGmail").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                builder.setTitle(R.string.confirm_dialog);
                                builder.setIcon(R.drawable.ic_launcher);
                                builder.setMessage(getString(R.string.confirm_message));
                                builder.setPositiveButton(getString(R.string.buttoncaption_yes), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                                // Each field is cleared in its widget and its
                                                // summary refreshed, so the open screen shows "not
                                                // set" at once. IntentPassword is not part of this
                                                // action and keeps its value.
                                                EditTextPreference preference = (EditTextPreference)getPreferenceScreen().findPreference("GmailAccount");
                                                preference.setText(null);
                                                updateSummary(preference);
                                                preference = (EditTextPreference)getPreferenceScreen().findPreference("GmailPassword");
                                                preference.setText(null);
                                                updateSummary(preference);
                                                preference = (EditTextPreference)getPreferenceScreen().findPreference("Recipient");
                                                preference.setText(null);
                                                updateSummary(preference);
                                                preference = (EditTextPreference)getPreferenceScreen().findPreference("ProducerName");
                                                preference.setText(null);
                                                updateSummary(preference);

                                                // The keys are then removed from storage as well, so
                                                // readers of these keys get their defaults. Each
                                                // removal is its own editor and commit, written
                                                // synchronously one after another.
                                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Settings.this);
                                                pref.edit().remove("GmailAccount").commit();
                                                pref.edit().remove("GmailPassword").commit();
                                                pref.edit().remove("Recipient").commit();
                                                pref.edit().remove("ProducerName").commit();

                                                Toast.makeText(Settings.this, R.string.settings_done, Toast.LENGTH_LONG).show();
                                        }
                                });
                                builder.setNegativeButton(getString(R.string.buttoncaption_no), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                });
                                builder.create().show();
                                return true;
                        }
                });

                // Forgetting the login removes the Account and Password keys and the stored
                // session id, the same keys that clearAccount and clearSessionId touch. The CSRF
                // token, caches and mail settings are left in place.
                getPreferenceScreen().findPreference("Clear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                builder.setTitle(R.string.confirm_dialog);
                                if (isUseMioIcon(Settings.this))
                                {
                                        builder.setIcon(R.drawable.icon_mio);
                                }
                                else
                                {
                                        builder.setIcon(R.drawable.ic_launcher);
                                }
                                builder.setMessage(getString(R.string.confirm_message));
                                builder.setPositiveButton(getString(R.string.buttoncaption_yes), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Settings.this);
                                                pref.edit().remove("Account").commit();
                                                pref.edit().remove("Password").commit();
                                                // Only the SessionId key is removed here. The
                                                // CsrfToken key written by setCsrfToken stays
                                                // stored.
                                                clearSessionId(Settings.this);

                                                Toast.makeText(Settings.this, R.string.settings_done, Toast.LENGTH_LONG).show();
                                        }
                                });
                                builder.setNegativeButton(getString(R.string.buttoncaption_no), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                });
                                builder.create().show();
                                return true;
                        }
                });

                // Wiping cached data asks for confirmation, then clears both cache strings, resets
                // both timestamps to 0 and deletes usage.html from app-private storage.
                getPreferenceScreen().findPreference("ClearCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                builder.setTitle(R.string.confirm_dialog);
                                if (isUseMioIcon(Settings.this))
                                {
                                        builder.setIcon(R.drawable.icon_mio);
                                }
                                else
                                {
                                        builder.setIcon(R.drawable.ic_launcher);
                                }
                                builder.setMessage(getString(R.string.confirm_message));
                                builder.setPositiveButton(getString(R.string.buttoncaption_yes), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                                // Replaces the RESULT_CANCELED set in onCreate. The
                                                // activity then returns RESULT_FIRST_USER whether
                                                // the user leaves by Back or by the up arrow, since
                                                // both end in onBackPressed.
                                                setResult(RESULT_FIRST_USER);
                                                // After these removals getCouponCache and
                                                // getPacketCache return empty strings, the same as
                                                // on a device where nothing was ever cached.
                                                clearCouponCache(Settings.this);
                                                clearPacketCache(Settings.this);
                                                // Zero equals the default that
                                                // getCouponCacheTimeStamp and
                                                // getPacketCacheTimeStamp return for a missing key,
                                                // so these two keys read as if never written.
                                                setCouponCacheTimeStamp(Settings.this, 0);
                                                setPacketCacheTimeStamp(Settings.this, 0);
                                                // deleteFile works in the app's private files
                                                // directory and returns false when the file is
                                                // absent, so repeating the wipe does not fail.
                                                deleteFile("usage.html");

                                                Toast.makeText(Settings.this, R.string.settings_done, Toast.LENGTH_LONG).show();
                                        }
                                });
                                builder.setNegativeButton(getString(R.string.buttoncaption_no), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                });
                                builder.create().show();
                                return true;
                        }
                });

                // Adds the fixed APN entry to the telephony carriers provider, or rewrites the
                // existing matching row, and then selects that row as the preferred APN.
                getPreferenceScreen().findPreference("SetMioApn").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference)
                        {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                // isIcsSupported is true on API level 14 and above. There the
                                // handler only shows an informational dialog and returns before
                                // any provider access, so the confirm-and-write path below runs
                                // only on older releases.
                                if (isIcsSupported())
                                {
                                        builder.setTitle(R.string.app_name);
                                        if (isUseMioIcon(Settings.this))
                                        {
                                                builder.setIcon(R.drawable.icon_mio);
                                        }
                                        else
                                        {
                                                builder.setIcon(R.drawable.ic_launcher);
                                        }
                                        builder.setMessage(getString(R.string.app_ics_not_supported));
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public final void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                        });
                                        builder.create().show();
                                        return true;
                                }
                                // On older releases a confirm dialog is shown, and nothing is read
                                // or written until Yes is pressed.
                                builder.setTitle(R.string.confirm_dialog);
                                if (isUseMioIcon(Settings.this))
                                {
                                        builder.setIcon(R.drawable.icon_mio);
                                }
                                else
                                {
                                        builder.setIcon(R.drawable.ic_launcher);
                                }
                                builder.setMessage(getString(R.string.confirm_message));
                                builder.setPositiveButton(getString(R.string.buttoncaption_yes), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                                // Add or update the IIJmio APN and make it the preferred one
                                                short selectedId = -1;
                                                // Scans every carrier row and keeps the _id of a row
                                                // whose apn column equals the fixed APN value.
                                                // selectedId stays -1 when no row matches or the
                                                // query returns null or an empty cursor.
                                                ContentResolver resolver = getContentResolver();
                                                Cursor cursor = resolver.query(carriersUri, null, null, null, null);
                                                if (cursor != null && cursor.moveToFirst())
                                                {
                                                        do
                                                        {
                                                                if (cursor.getString(cursor.getColumnIndex("apn")).equals("iijmio.jp"))
                                                                {
                                                                        // Later matches overwrite earlier ones, so with
                                                                        // several matching rows the last one in cursor order
                                                                        // is the one updated and preferred.
                                                                        selectedId = cursor.getShort(cursor.getColumnIndex("_id"));
                                                                }
                                                        }
                                                        while (cursor.moveToNext());
                                                        cursor.close();
                                                }

                                                // All columns of the row are fixed strings. Only the
                                                // protocol column depends on a preference.
                                                ContentValues values = new ContentValues();
                                                values.put("name", "IIJmio");
                                                values.put("apn", "iijmio.jp");
                                                values.put("user", "mio@iij");
                                                values.put("password", "iij");
                                                values.put("mcc", "440");
                                                values.put("mnc", "10");
                                                values.put("numeric", "44010");
                                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Settings.this);
                                                // When UseProtocolIPV4V6 is off, the protocol column
                                                // is left out of the values. An update then keeps
                                                // whatever protocol the matched row already has.
                                                boolean preferIpv6 = pref.getBoolean("UseProtocolIPV4V6", false);
                                                if (preferIpv6)
                                                {
                                                        values.put("protocol", "IPV4V6");
                                                }

                                                try
                                                {
                                                        // A matched id takes the update path with an _id
                                                        // selection; for example, id 5 gives the clause
                                                        // _id='5'. Otherwise a new row is inserted and its
                                                        // id is read back by querying the row URI that
                                                        // insert returns.
                                                        if (selectedId >= 0)
                                                        {
                                                                resolver.update(carriersUri, values, "_id='" + (int)selectedId + "'", null);
                                                        }
                                                        else
                                                        {
                                                                Uri resultId = resolver.insert(carriersUri, values);
                                                                if (resultId != null)
                                                                {
                                                                        // The URI returned by insert names the new row, so
                                                                        // the first row of this cursor carries its _id. If
                                                                        // insert returns null, selectedId stays -1.
                                                                        cursor = resolver.query(resultId, null, null, null, null);
                                                                        int columnIndex = cursor.getColumnIndex("_id");
                                                                        cursor.moveToFirst();
                                                                        selectedId = cursor.getShort(columnIndex);
                                                                }
                                                        }
                                                }
                                                catch (Exception e)
                                                {
                                                }

                                                if (cursor != null)
                                                {
                                                        cursor.close();
                                                }

                                                // A fresh ContentValues, so only apn_id is written
                                                // to the preferred-APN URI. The short id is widened
                                                // to an Integer; for example, 5 is written as 5 and
                                                // the no-match case as -1.
                                                values = new ContentValues();
                                                values.put("apn_id", Integer.valueOf(selectedId));
                                                try
                                                {
                                                        // Any exception from this update is caught and
                                                        // dropped, as in the block above. The confirmation
                                                        // toast that follows is shown in either case.
                                                        resolver.update(preferApnUri, values, null, null);
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                                Toast.makeText(Settings.this, R.string.settings_apn_done, Toast.LENGTH_LONG).show();
                                        }
                                });
                                builder.setNegativeButton(getString(R.string.buttoncaption_no), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                });
                                builder.create().show();
                                return true;
                        }
                });

                getPreferenceScreen().findPreference("License").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                builder.setTitle(R.string.app_name);
                                if (isUseMioIcon(Settings.this))
                                {
                                        builder.setIcon(R.drawable.icon_mio);
                                }
                                else
                                {
                                        builder.setIcon(R.drawable.ic_launcher);
                                }
                                builder.setMessage(getString(R.string.app_copyright));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                });
                                builder.create().show();
                                return true;
                        }
                });

                // Opens the privacy page through an ACTION_VIEW intent for the parsed URI, leaving
                // this screen on the back stack.
                getPreferenceScreen().findPreference("Privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                Uri uri = Uri.parse("http://developer.example/");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                return true;
                        }
                });

                // Shows the open-source license text from resources in an information dialog with
                // a single dismissing OK button.
                getPreferenceScreen().findPreference("OSSLicense").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                                builder.setTitle(R.string.osslicense_edittext_title);
                                if (isUseMioIcon(Settings.this))
                                {
                                        builder.setIcon(R.drawable.icon_mio);
                                }
                                else
                                {
                                        builder.setIcon(R.drawable.ic_launcher);
                                }
                                builder.setMessage(getString(R.string.oss_license_message));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                });
                                builder.create().show();
                                return true;
                        }
                });

                // Shares the line number as plain text through the system chooser. The number is
                // read again at click time rather than taken from the summary set in onCreate.
                getPreferenceScreen().findPreference("Telno").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // getLine1Number returns null when the number is unavailable, and
                                // the extra then carries null.
                                intent.putExtra(Intent.EXTRA_TEXT, manager.getLine1Number());
                                try
                                {
                                        // If no app can receive the share,
                                        // ActivityNotFoundException is caught and the click just
                                        // returns.
                                        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                }
                                return true;
                        }
                });

                // Same share flow as the Telno handler, carrying the SIM serial number read at
                // click time.
                getPreferenceScreen().findPreference("IccId").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, manager.getSimSerialNumber());
                                try
                                {
                                        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                }
                                return true;
                        }
                });

                // Same share flow, carrying the subscriber id read at click time.
                getPreferenceScreen().findPreference("Imsi").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, manager.getSubscriberId());
                                try
                                {
                                        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                }
                                return true;
                        }
                });

                // Shares the location area code. An empty string is shared when the phone type is
                // not GSM or the phone reports no cell location.
                getPreferenceScreen().findPreference("Lac").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                GsmCellLocation location = null;
                                // The cast to GsmCellLocation is made only for GSM phones, since
                                // other phone types return a different CellLocation subclass and
                                // the cast would fail.
                                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
                                {
                                        location = (GsmCellLocation)manager.getCellLocation();
                                }
                                String lacString = "";
                                if (location != null)
                                {
                                        int lac = location.getLac();
                                        // -1 is the value GsmCellLocation reports for an unknown
                                        // code, so it is shared as the word unknown rather than as
                                        // a number.
                                        if (lac == -1)
                                        {
                                                lacString = "unknown";
                                        }
                                        else
                                        {
                                                // Decimal followed by hex in parentheses; for
                                                // example, 4660 becomes 4660(0x1234).
                                                lacString = Integer.toString(lac) + "(0x" + Integer.toHexString(lac) + ")";
                                        }
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, lacString);
                                try
                                {
                                        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                }
                                return true;
                        }
                });

                // Same flow as the Lac handler, applied to the cell id. For example, 255 is shared
                // as 255(0xff), -1 as unknown, and a non-GSM phone shares an empty string.
                getPreferenceScreen().findPreference("Cid").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public final boolean onPreferenceClick(Preference arg0)
                        {
                                TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                GsmCellLocation location = null;
                                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
                                {
                                        location = (GsmCellLocation)manager.getCellLocation();
                                }
                                String cidString = "";
                                if (location != null)
                                {
                                        int cid = location.getCid();
                                        if (cid == -1)
                                        {
                                                cidString = "unknown";
                                        }
                                        else
                                        {
                                                cidString = Integer.toString(cid) + "(0x" + Integer.toHexString(cid) + ")";
                                        }
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, cidString);
                                try
                                {
                                        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                }
                                return true;
                        }
                });

                // Stays an empty string if the package lookup throws NameNotFoundException, so the
                // Version summary is then blank.
                String versionName = "";
                try
                {
                        String packageName = getPackageName();
                        versionName = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                getPreferenceScreen().findPreference("Version").setSummary(versionName);

                // The telephony summaries are read once, here. A null value leaves the summary
                // from the XML unchanged, and none of them is refreshed while the screen stays
                // open.
                TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                Preference preference = getPreferenceScreen().findPreference("Telno");
                String telNo = manager.getLine1Number();
                if (telNo != null)
                {
                        preference.setSummary(telNo);
                }
                preference = getPreferenceScreen().findPreference("IccId");
                String iccid = manager.getSimSerialNumber();
                if (iccid != null)
                {
                        preference.setSummary(iccid);
                }
                preference = getPreferenceScreen().findPreference("Imsi");
                String imsi = manager.getSubscriberId();
                if (imsi != null)
                {
                        preference.setSummary(imsi);
                }
                // The Lac and Cid summaries are set only for a GSM phone with a known location,
                // and otherwise both keep their XML summaries. Their format matches the click
                // handlers; for example, lac 4660 shows 4660(0x1234).
                GsmCellLocation location = null;
                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
                {
                        location = (GsmCellLocation)manager.getCellLocation();
                }
                if (location != null)
                {
                        int lac = location.getLac();
                        int cid = location.getCid();
                        String str = "";
                        preference = getPreferenceScreen().findPreference("Lac");
                        if (lac == -1)
                        {
                                preference.setSummary("unknown");
                        }
                        else
                        {
                                str = Integer.toString(lac) + "(0x" + Integer.toHexString(lac) + ")";
                                preference.setSummary(str);
                        }
                        preference = getPreferenceScreen().findPreference("Cid");
                        if (cid == -1)
                        {
                                preference.setSummary("unknown");
                        }
                        else
                        {
                                str = Integer.toString(cid) + "(0x" + Integer.toHexString(cid) + ")";
                                preference.setSummary(str);
                        }
                }
        }

        /**
         * Returns true on API level 14 and later. The SetMioApn handler checks it to skip the APN
         * write on those releases.
         */
        public static boolean isIcsSupported()
        {
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        }

        /**
         * Removes the stored login but not the session id. The Clear dialog removes the same two
         * keys and also calls clearSessionId.
         */
        public static void clearAccount(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().remove("Account").commit();
                pref.edit().remove("Password").commit();
        }

        // Encrypted values are stored with the "tehepero" prefix
        public static void setSessionId(Context context, String sessionId)
        {
                // A null id is stored as null, and putString with null acts as a removal, so
                // setSessionId(context, null) has the same effect as clearSessionId.
                String cryptedSessionId = null;
                if (sessionId != null)
                {
                        cryptedSessionId = "tehepero" + PasswordPreference.desCrypt(sessionId, true);
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putString("SessionId", cryptedSessionId).commit();
        }

        public static void clearSessionId(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().remove("SessionId").commit();
        }

        /**
         * Returns the decrypted id when the stored value is longer than eight characters and
         * starts with the prefix. Other values come back unchanged, and a missing key yields an
         * empty string. For example, a stored value of the prefix followed by X returns
         * desCrypt(X, false).
         */
        public static String getSessionId(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String sessionId = pref.getString("SessionId", "");
                // The strict greater-than keeps substring(0, 8) in range and leaves text after the
                // prefix to decrypt. A value exactly eight characters long is returned as it is.
                if ((sessionId != null) && (sessionId.length() > 8))
                {
                        if (sessionId.substring(0, 8).equals("tehepero"))
                        {
                                sessionId = sessionId.substring(8);
                                sessionId = PasswordPreference.desCrypt(sessionId, false);
                        }
                }
                return sessionId;
        }

        /**
         * Same storage rule as setSessionId, applied to the CsrfToken key. A non-null token gets
         * the prefix plus its encrypted form, and null removes the key.
         */
        public static void setCsrfToken(Context context, String csrfToken)
        {
                String cryptedCsrfToken = null;
                if (csrfToken != null)
                {
                        cryptedCsrfToken = "tehepero" + PasswordPreference.desCrypt(csrfToken, true);
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putString("CsrfToken", cryptedCsrfToken).commit();
        }

        /**
         * Mirror of getSessionId for the CsrfToken key: prefixed values are decrypted, others
         * returned unchanged, and a missing key gives an empty string.
         */
        public static String getCsrfToken(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String csrfToken = pref.getString("CsrfToken", "");
                if ((csrfToken != null) && (csrfToken.length() > 8))
                {
                        if (csrfToken.substring(0, 8).equals("tehepero"))
                        {
                                csrfToken = csrfToken.substring(8);
                                csrfToken = PasswordPreference.desCrypt(csrfToken, false);
                        }
                }
                return csrfToken;
        }

        /**
         * The coupon cache is stored exactly as given, with no prefix or encryption. Its timestamp
         * is kept separately through setCouponCacheTimeStamp.
         */
        public static void setCouponCache(Context context, String coupons)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putString("CouponCache", coupons).commit();
        }

        public static void clearCouponCache(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().remove("CouponCache").commit();
        }

        /**
         * A value longer than eight characters that starts with the prefix is not decrypted but
         * replaced by an empty string, the same result as a missing key. Plain values are returned
         * unchanged.
         */
        public static String getCouponCache(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String couponCache = pref.getString("CouponCache", "");
                // The && order makes the length test run first, so substring(0, 8) never runs on a
                // string of eight characters or fewer.
                if ((couponCache != null) && (couponCache.length() > 8) && (couponCache.substring(0, 8).equals("tehepero")))
                {
                        couponCache = "";
                }
                return couponCache;
        }

        /**
         * Stored as given, like setCouponCache. ClearCache removes it through clearPacketCache.
         */
        public static void setPacketCache(Context context, String packets)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putString("PacketCache", packets).commit();
        }

        public static void clearPacketCache(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().remove("PacketCache").commit();
        }

        /**
         * Same rule as getCouponCache: a prefixed value longer than eight characters reads as
         * empty, and any other value is returned unchanged.
         */
        public static String getPacketCache(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String packetCache = pref.getString("PacketCache", "");
                if ((packetCache != null) && (packetCache.length() > 8) && (packetCache.substring(0, 8).equals("tehepero")))
                {
                        packetCache = "";
                }
                return packetCache;
        }

        /**
         * Returns 0 when the key was never written or after the ClearCache wipe reset it.
         */
        public static long getCouponCacheTimeStamp(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getLong("CouponCacheTimeStamp", 0);
        }

        public static void setCouponCacheTimeStamp(Context context, long timeStamp)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putLong("CouponCacheTimeStamp", timeStamp).commit();
        }

        /**
         * Packet counterpart of the coupon timestamp getter. ClearCache resets this value to 0 as
         * well.
         */
        public static long getPacketCacheTimeStamp(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getLong("PacketCacheTimeStamp", 0);
        }

        public static void setPacketCacheTimeStamp(Context context, long timeStamp)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putLong("PacketCacheTimeStamp", timeStamp).commit();
        }

        /**
         * Each boolean getter in this class passes false as its default, so an unset key always
         * reads as off.
         */
        public static boolean isDisableAds(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("DisableAds", false);
        }

        public static boolean isDisableHardwareAcceleration(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("DisableHardwareAcceleration", false);
        }

        /**
         * Read by onCreate and the dialog handlers to pick icons. The change listener switches the
         * launcher components from the same key.
         */
        public static boolean isUseMioIcon(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("UseMioIcon", false);
        }

        /**
         * Same prefix rule as getSessionId: prefixed values are decrypted, others returned
         * unchanged, and a missing key gives an empty string.
         */
        public static String getAccount(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String account = pref.getString("Account", "");
                if ((account != null) && (account.length() > 8))
                {
                        if (account.substring(0, 8).equals("tehepero"))
                        {
                                account = account.substring(8);
                                account = PasswordPreference.desCrypt(account, false);
                        }
                }
                return account;
        }

        /**
         * Same prefix rule, applied to the Password key that clearAccount and the Clear dialog
         * remove.
         */
        public static String getPassword(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String password = pref.getString("Password", "");
                if ((password != null) && (password.length() > 8))
                {
                        if (password.substring(0, 8).equals("tehepero"))
                        {
                                password = password.substring(8);
                                password = PasswordPreference.desCrypt(password, false);
                        }
                }
                return password;
        }

        /**
         * Parses the ReadTimeout string preference. The default 30 is kept for a missing, empty or
         * non-numeric value; for example, "45" gives 45 and "4 5" gives 30. No range is enforced,
         * so "0" or "-1" are returned as parsed.
         */
        public static int getReadTimeout(Context context)
        {
                int readTimeout = 30;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String readTimeoutS = pref.getString("ReadTimeout", "");
                if ((readTimeoutS != null) && (!readTimeoutS.equals("")))
                {
                        try
                        {
                                readTimeout = Integer.parseInt(readTimeoutS);
                        }
                        catch (NumberFormatException e)
                        {
                        }
                }
                return readTimeout;
        }

        public static boolean isUseIntent(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("UseIntent", false);
        }

        /**
         * Same prefix rule for IntentPassword. This screen masks its summary with set or not set,
         * and ClearGmail leaves it alone.
         */
        public static String getIntentPassword(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String password = pref.getString("IntentPassword", "");
                if ((password != null) && (password.length() > 8))
                {
                        if (password.substring(0, 8).equals("tehepero"))
                        {
                                password = password.substring(8);
                                password = PasswordPreference.desCrypt(password, false);
                        }
                }
                return password;
        }

        /**
         * The notification getters that follow read plain keys with fixed defaults; a missing time
         * falls back to the string 08:00.
         */
        public static boolean isUseNotification(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("UseNotification", false);
        }

        /**
         * The time of the daily alarm as HH:mm, kept by the TimePickerPreference.
         */
        public static String getNotificationTime(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getString("NotificationTime", "08:00");
        }

        public static boolean isNotificationWakeup(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("NotificationWakeup", false);
        }

        public static boolean isNotificationVibrate(Context context)
        {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean("NotificationVibrate", false);
        }

        /**
         * The summary reflects only whether the text is non-empty: null and the empty string both
         * show not set, and any other text shows set.
         */
        private void updateSummary(EditTextPreference preference)
        {
                String value = preference.getText();
                if ((value != null) && (!value.equals("")))
                {
                        preference.setSummary(getString(R.string.settings_set));
                }
                else
                {
                        preference.setSummary(getString(R.string.settings_notset));
                }
        }

        /**
         * Registering here and unregistering in onPause pairs each registration with one removal,
         * so the listener is attached only while the screen is in the foreground.
         */
        @Override
        protected void onResume()
        {
                super.onResume();
                SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
                prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        }

        @Override
        protected void onPause()
        {
                super.onPause();
                SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
                prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }

        /**
         * The up arrow enabled in onCreate reports android.R.id.home and is treated like Back, so
         * whatever result was set so far is returned.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                switch (item.getItemId())
                {
                case android.R.id.home:
                        onBackPressed();
                        return true;
                default:
                        return super.onOptionsItemSelected(item);
                }
        }
}
