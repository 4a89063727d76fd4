package com.velrotor.reader;

/**
 * The article reader of an edition, opened with the extras "extra_customer", "extra_catalog_id"
 * and "extra_type" (the download notification's content intent in dynamic article mode). The
 * reader screen itself is not yet here.
 */
public class DynamicArticleActivity extends BaseActivity {
}
