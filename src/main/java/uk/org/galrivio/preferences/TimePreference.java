package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.app.dmplayer.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
  public final GregorianCalendar calendar;
  public TimePicker timePicker = null;

  public TimePreference(Context ctxt) {
    this(ctxt, null);
  }

  public TimePreference(Context ctxt, AttributeSet attrs) {
    super(ctxt, attrs);
    setPositiveButtonText(R.string.prefs_set);
    setNegativeButtonText(R.string.prefs_cancel);
    calendar = new GregorianCalendar();
  }

  @Override
  public final View onCreateDialogView() {
    timePicker = new TimePicker(getContext());
    return (timePicker);
  }

  @Override
  public final void onBindDialogView(View v) {
    super.onBindDialogView(v);
    timePicker.setCurrentHour(calendar.get(GregorianCalendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(calendar.get(GregorianCalendar.MINUTE));
  }

  @Override
  public final void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      calendar.set(GregorianCalendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
      calendar.set(GregorianCalendar.MINUTE, timePicker.getCurrentMinute().intValue());
      calendar.set(GregorianCalendar.SECOND, 0);

      setSummary(getSummary());

      if (callChangeListener(calendar.getTimeInMillis())) {
        persistLong(calendar.getTimeInMillis());
        notifyChanged();
      }
    }
  }

  @Override
  public final Object onGetDefaultValue(TypedArray a, int index) {
    return (a.getString(index));
  }

  @Override
  public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    if (restoreValue) {
      if (defaultValue==null) {
        long time;
        try {
          time = getPersistedLong(System.currentTimeMillis());
        }
        catch (ClassCastException e) {
          // It may be stored as a string, so try parsing that
          try {

            time = Long.parseLong(getPreferenceManager().getSharedPreferences().getString(getKey(), System.currentTimeMillis() + ""));
          }

          // If that fails, then fall back to using the current time
          catch (NumberFormatException nfe) {
            time = System.currentTimeMillis();
          }
        }

        calendar.setTimeInMillis(time);
      }
      else {
        calendar.setTimeInMillis(Long.parseLong(getPersistedString((String)defaultValue)));
      }
    }
    else {
      if (defaultValue==null) {
        calendar.setTimeInMillis(System.currentTimeMillis());
      }
      else {
        calendar.setTimeInMillis(Long.parseLong((String)defaultValue));
      }
    }

    setSummary(getSummary());
  }

  @Override
  public final CharSequence getSummary() {
    // May be called by the superclass constructor before the calendar exists
    if (calendar == null) {
      return null;
    }

    return DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis()));
  }
}
