/*
 * A dialog preference that lets the user pick an hour and minute on a TimePicker and stores the
 * choice as an "HH:mm" string. The shared calendar holds the current choice. onSetInitialValue
 * loads it from the stored or default string, onBindDialogView copies it into the picker, and
 * onDialogClosed writes the picker back into it and persists it if the change listener accepts.
 * getSummary renders the calendar in the device locale's time format.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.app.dmplayer.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimePreference extends DialogPreference {
  public final GregorianCalendar calendar;
  /**
   * Fixed to Locale.US so the stored text keeps the same digits whatever the device locale, since
   * the same instance parses it back in onSetInitialValue.
   */
  private final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
  /**
   * Set only in onCreateDialogView, so it stays null until the dialog is first built.
   */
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
    // Relies on onCreateDialogView having already created timePicker.
    timePicker.setCurrentHour(calendar.get(GregorianCalendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(calendar.get(GregorianCalendar.MINUTE));
  }

  @Override
  public final void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      calendar.set(GregorianCalendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
      calendar.set(GregorianCalendar.MINUTE, timePicker.getCurrentMinute().intValue());
      // The format drops seconds anyway; for example, a picker at 7:05 yields "07:05".
      calendar.set(GregorianCalendar.SECOND, 0);

      setSummary(getSummary());

      // Kept as "HH:mm", the form the time windows are read in
      String time = format.format(calendar.getTime());
      // If a listener rejects the value, nothing is persisted, though the calendar already holds
      // the new time.
      if (callChangeListener(time)) {
        persistString(time);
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
    // The current time unless a time is stored or given
    calendar.setTimeInMillis(System.currentTimeMillis());
    try {
      // With restoreValue set, the stored string wins and defaultValue is only its fallback.
      String time = restoreValue ? getPersistedString((String)defaultValue) : (String)defaultValue;
      if (time != null) {
        // A parsed "HH:mm" falls on 1 January 1970, so the calendar's date changes too; only its
        // hour and minute are used.
        calendar.setTime(format.parse(time));
      }
    }
    catch (ClassCastException | ParseException e) {
      // A time stored as a long by older versions, or unreadable: the current time stays
    }

    setSummary(getSummary());
  }

  @Override
  public final CharSequence getSummary() {
    // May be called by the superclass constructor before the calendar exists
    if (calendar == null) {
      return null;
    }

    // The display follows the locale's default time style, unlike the fixed stored form.
    return DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis()));
  }
}
