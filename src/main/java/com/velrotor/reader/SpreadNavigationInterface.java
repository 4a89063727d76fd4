package com.velrotor.reader;

import com.velrotor.reader.model.content.Spread;

/**
 * Interface defining non-generic spread navigation.
 *
 */
public interface SpreadNavigationInterface {

    /**
     * Get the current spread to display.
     *
     * @return The current spread to display.
     */
    Spread getSpread();

    /**
     * Get the current spread index.
     * @return The current spread index.
     */
    public int getSpreadIndex();

    /**
     * Checks if the provided index is valid
     *
     * @param spreadIndex an index which is tested for being a valid index
     * @return true if the provided index is valid
     */
    public boolean isSpreadIndexValid(int spreadIndex);
}
