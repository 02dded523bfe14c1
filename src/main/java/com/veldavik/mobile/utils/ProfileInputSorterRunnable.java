/*
 * Runnable carrying one input object set before each run; run itself does nothing.
 */
package com.veldavik.mobile.utils;

public class ProfileInputSorterRunnable implements Runnable {
    protected Object input;
    void setInput(Object object){
        this.input = object;
    }

    @Override
    public void run() {
    }
}
