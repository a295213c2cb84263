/*
 * Builds three NumberPickers in a horizontal row, each with zero width and weight 1, so they share
 * the width equally. Values are plain ints that setTime and the getters pass straight through:
 * hour 0..23, minute and second 0..59. 12-hour mode changes only how the hour is shown, never its
 * value.
 */
package com.ralrodex.birdlasser.common.customtimepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * A time picker with seconds: hour, minute and second spinners side by side. In 12-hour mode the
 * hour spinner still runs 0..23 and shows it as "1 AM".."11 PM".
 */
public class TimePicker extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public TimePicker(Context context, boolean is24HourView) {
        super(context);
        setOrientation(HORIZONTAL);
        // Created in this order, so the row reads hour, minute, second from left to right.
        hourPicker = addPicker(context, 23);
        minutePicker = addPicker(context, 59);
        secondPicker = addPicker(context, 59);
        if (!is24HourView) {
            // Replaces the zero-padding formatter that addPicker set on the hour spinner.
            hourPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int hour) {
                    // (hour + 11) % 12 + 1 maps 0 to 12 AM, 1 to 1 AM, 12 to 12 PM, 13 to 1 PM and
                    // 23 to 11 PM. For 0: 11 % 12 + 1 = 12.
                    return (hour + 11) % 12 + 1 + (hour < 12 ? " AM" : " PM");
                }
            });
        }
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, so 5 shows as "05". Locale.US keeps the digits ASCII.
                return String.format(Locale.US, "%02d", value);
            }
        });
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void setTime(int hour, int minute, int second) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
    }

    public int getHour() {
        return hourPicker.getValue();
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }
}
