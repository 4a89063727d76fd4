package com.velrotor.reader.model;

public enum Bias {
    PAST("past"),
    FUTURE("future"),
    EMPTY("");

    private String label;
    /**
     * Stores the lowercase text form of each constant; nothing here reads it back.
     */
    Bias(String label) {
        this.label = label;
    }

}
