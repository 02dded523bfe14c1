package com.veldavik.mobile.classes;

/**
 * One spinner entry: the name the user sees and the value it stands for.
 */
public class CustomSpinnerItem<N, V> {

    private final N name;
    private final V value;

    public CustomSpinnerItem(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }

    /**
     * A spinner's default adapter shows toString, so the row shows the name; a null name shows
     * "null".
     */
    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
