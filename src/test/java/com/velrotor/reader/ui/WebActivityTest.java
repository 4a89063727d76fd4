/*
 * Checks that WebActivity, opened for an RSS item from a bare host activity, shares that item's
 * link through its share menu entry.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void shownRssItemSharesItsLink() throws Exception {
        ContentServer.start();
        // Takes the first item of the feed that the content server serves at the default URL.
        final FullRSS item = FullRSS.loadFromDefaultUrl().getItems().get(0);
        final Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric does not launch started activities, so WebActivity is built by hand from the
        // intent that open() recorded on the host.
        WebActivity.open(kiosk, item);
        final WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();

        shadowOf(page).clickMenuItem(R.id.menu_share);

        // No share app here: the clipboard, the only target, takes the link at once
        final Intent shared = shadowOf(page).getNextStartedActivity();
        assertEquals(ShareToClipboardActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals(item.getLink(), shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
