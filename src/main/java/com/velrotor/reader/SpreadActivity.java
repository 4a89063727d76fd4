package com.velrotor.reader;

/**
 * The page reader of a downloaded edition, opened with the Serializable catalog in the extra
 * "com.velrotor.reader.catalog" (the download notification's content intent). The reader screen
 * itself is not yet here.
 */
public class SpreadActivity extends BaseActivity {
}
