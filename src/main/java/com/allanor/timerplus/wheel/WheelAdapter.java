package com.allanor.timerplus.wheel;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {
    
    /**
     * Gets number of wheel items.
     * @return the items count
     */
    int getItemsCount();
    
    /**
     * Gets a wheel item by index.
     * @param index the item index
     * @return the wheel item text
     */
    String getItem(int index);
    
    /**
     * Gets maximum item length.
     * @return the maximum item length
     */
    int getMaximumLength();
}
