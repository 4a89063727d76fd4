package com.velrotor.reader.model;

public enum Bias {
    PAST("past"),
    FUTURE("future"),
    EMPTY("");

    private String label;
    /**
     * Stores the lowercase text form of each constant; toString gives it back, so a Bias passed
     * as a format argument (StringHelper.buildUserUrl) reads "past", "future" or "".
     */
    Bias(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
