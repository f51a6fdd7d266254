/*
 * A dialog preference that stores a time of day as an "HH:mm" string. The initial value comes from
 * the persisted string or the XML default. onCreateDialogView seeds a TimePicker from it, and
 * onDialogClosed writes the picked time back. The picker field is assigned only when the dialog
 * view is built, which always happens before the dialog can close.
 */
package org.branelor.yunasoft.keion.mio;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerPreference extends DialogPreference {

    private TimePicker timePicker;
    private String time = "";

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public TimePickerPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // The default value attribute is read as a string.
        return a.getString(index);
    }
    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // On restore, the current field value, initially "", is the fallback when nothing is
        // persisted. Otherwise the XML default is adopted and saved at once.
        if(restoreValue){
            time = getPersistedString(this.time);
        }else{
            time = (String) defaultValue;
            persistString(this.time);
        }
    }
    @Override
    protected View onCreateDialogView() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.timepicker_preference, null);

        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        final Calendar calendar = Calendar.getInstance();
        // "07:30" parses to hour 7 and minute 30. A value that does not match, such as the initial
        // "", throws ParseException, and the picker keeps its own starting time.
        try {
            calendar.setTime(dateFormat.parse(time));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        } catch (final ParseException e) { /* do nothing */ }
        return view;
    }
    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            // The pattern zero-pads, so hour 7 and minute 5 become "07:05", the same form the
            // dialog parses when it opens.
            final String newTimeString = dateFormat.format(calendar.getTime());

            // A change listener can reject the value, and then neither the field nor the stored
            // string changes.
            if (callChangeListener(newTimeString)) {
                time = newTimeString;
                persistString(this.time);
            }
        }
        // Runs for both outcomes so the base class completes its own dialog-closed handling.
        super.onDialogClosed(positiveResult);
    }
}
