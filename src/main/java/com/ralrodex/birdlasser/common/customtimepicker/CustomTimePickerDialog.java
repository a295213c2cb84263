package com.ralrodex.birdlasser.common.customtimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Like the platform TimePickerDialog, with seconds. OK reports the picked time to the listener;
 * Cancel reports nothing.
 */
public class CustomTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final TimePicker timePicker;
    private final OnTimeSetListener listener;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
                                  int minute, int second, boolean is24HourView) {
        super(context);
        this.listener = listener;
        timePicker = new TimePicker(context, is24HourView);
        timePicker.setTime(hourOfDay, minute, second);
        setView(timePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ends any typing in a spinner so its value is taken.
        timePicker.clearFocus();
        listener.onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute(), timePicker.getSecond());
    }
}
