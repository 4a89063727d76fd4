/*
 * Marks kiosk items and makes them comparable through the raw Comparable type.
 */
package com.velrotor.reader.model;

public interface KioskSelectable extends Comparable {
}
