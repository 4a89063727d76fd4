/*
 * Ties each kind of locally stored page file to the string resource that formats its name, and
 * maps a resource id back to its constant by checking five constants in turn.
 */
package com.velrotor.reader.model;

import com.velrotor.reader.R;

public enum FileType {
    BACKGROUND(R.string.local_no_text_page),
    BACKGROUND_WEBP(R.string.local_no_text_page_webp),

    @Deprecated
    SMALL_THUMBNAIL_PAGE(R.string.local_thumbnail_page_small),

    @Deprecated
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page_large),

    THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    VECTOR_FORMAT(R.string.local_vector_format),
    ARCHIVE_LARGE(R.string.local_archive_large);

    /**
     * Resource id of the file name pattern, fixed at construction.
     */
    private final int resId;

    FileType(int resId) {
        this.resId = resId;
    }

    /**
     * Returns null for the ids of SMALL_THUMBNAIL_PAGE and LARGE_THUMBNAIL_PAGE, and for any id
     * that no constant holds.
     */
    public static FileType fromResId(int resId) {
        if (BACKGROUND.resId == resId) {
            return BACKGROUND;
        }
        if (BACKGROUND_WEBP.resId == resId) {
            return BACKGROUND_WEBP;
        }
        if (THUMBNAIL_PAGE.resId == resId) {
            return THUMBNAIL_PAGE;
        }
        if (VECTOR_FORMAT.resId == resId) {
            return VECTOR_FORMAT;
        }
        if (ARCHIVE_LARGE.resId == resId) {
            return ARCHIVE_LARGE;
        }

        return null;
    }

    public int getResId() {
        return resId;
    }
}
