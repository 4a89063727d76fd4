/*
 * Contract for fragments that report the index of their spread.
 */
package com.velrotor.reader.fragments;

public interface SpreadFragment {
    int getSpreadIndex();
}
