package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Something stored as one row: the table it goes into and the column values of its row.
 */
public interface Container {

    String getTableName();

    /**
     * Keys are column names of the table that getTableName gives.
     */
    ContentValues toContentValues();
}
