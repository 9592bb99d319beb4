/*
 * Supplies WheelView with centered TextViews showing minValue + index through a format string. The
 * range and format are fixed at construction.
 */
package com.allanor.timerplus.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The whole numbers from minValue to maxValue, each shown with the given format, e.g. "%02d".
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private static final int TEXT_SIZE_SP = 32;

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final DataSetObservable observers = new DataSetObservable();

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // Both ends count, so 0 to 59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView item = (TextView) getEmptyItem(convertView, parent);
        // Index 5 with minValue 0 and "%02d" shows "05".
        item.setText(String.format(format, minValue + index));
        return item;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // A convertView is reused only when it is already a TextView; otherwise a new one is made.
        // Either way gravity and size are set again.
        TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        item.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so 32 follows the user's font size setting.
        item.setTextSize(TEXT_SIZE_SP);
        // Clearing the text keeps a reused view from showing its old number in an empty slot.
        item.setText("");
        return item;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
