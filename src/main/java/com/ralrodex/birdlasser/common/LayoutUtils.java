package com.ralrodex.birdlasser.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * Grid columns for the width at hand, marker bitmaps and the pre-Lollipop date picker colours.
 */
public class LayoutUtils {

    /** A column is at least this wide, so phones get one column and tablets two or more. */
    private static final int MIN_COLUMN_WIDTH_DP = 300;

    private static int spanCountForWidth(Context context, int widthPx) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.max(1, (int) (widthPx / (MIN_COLUMN_WIDTH_DP * density)));
    }

    /**
     * Columns that fit the width of the screen.
     */
    public static int getSpanCount(Activity activity) {
        return spanCountForWidth(activity, activity.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Columns that fit the width of the view; the screen width while the view is missing or not
     * yet laid out.
     */
    public static int getSpanCountForView(Activity activity, View view) {
        if (view == null || view.getWidth() == 0) {
            return getSpanCount(activity);
        }
        return spanCountForWidth(activity, view.getWidth());
    }

    /**
     * A drop-down as wide as a column, and never wider than the screen.
     */
    public static int getSpinnerDropDownWidth(Activity activity) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.min(screenWidth, (int) (MIN_COLUMN_WIDTH_DP * density));
    }

    /**
     * Draws the drawable (vectors too) at its own size into a bitmap, e.g. for a map marker.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Colours the buttons of a shown dialog.
     */
    public static void tintDatePicker(DatePickerDialog dialog, int color) {
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(color);
    }

    /**
     * Sets the selection divider of the spinners in the dialog's date picker. NumberPicker has no
     * public setter for it before API 29, so its field is set.
     */
    public static void setDatePickerDivider(DatePickerDialog dialog, Drawable divider) {
        setNumberPickerDivider(dialog.getDatePicker(), divider);
    }

    private static void setNumberPickerDivider(View view, Drawable divider) {
        if (view instanceof NumberPicker) {
            try {
                Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
                field.setAccessible(true);
                field.set(view, divider);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Left with the platform divider.
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNumberPickerDivider(group.getChildAt(i), divider);
            }
        }
    }
}
