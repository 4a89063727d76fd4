/*
 * Tests that AutoDelete removes stored catalogs older than the auto_delete setting while keeping
 * starred and recent ones. It stores three catalogs, stars the second, and puts one far in the
 * future. After the test the setting is removed and the database helper closed.
 */
package com.velrotor.reader.activityhelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {

    @After
    public void forgetDatabaseAndSetting() throws Exception {
        ReaderPreferenceUtilities.remove("auto_delete");
        DatabaseHelperTest.closeDatabaseHelper();
    }

    /**
     * Reads the row back so the caller gets the stored catalog, which updateStar can then update.
     */
    private static Catalog store(final DatabaseHelper dbh, final int number, final String published) {
        dbh.insertContainer(new Catalog(-1, "reader", null, published, number, 4, 1, 1024, 1448, 0, "Reader North", "north",
                false, false, null, null, null));
        return dbh.findCatalog("reader", number);
    }

    @Test
    public void deletesOldFullCatalogsButKeepsStarredAndRecentOnes() {
        final DatabaseHelper dbh = DatabaseHelper.getInstance();
        store(dbh, 1001, "2016-09-01");
        final Catalog starred = store(dbh, 1002, "2016-09-02");
        // Setting the archive flag and saving it through updateStar marks the catalog as starred.
        starred.setArchive(true);
        dbh.updateStar(starred);
        // A publish date far in the future keeps this catalog inside any age limit.
        store(dbh, 1003, "2999-01-01");
        ReaderPreferenceUtilities.putString("auto_delete", "7");

        new AutoDelete().run();

        assertNull(dbh.findCatalog("reader", 1001));
        assertNotNull(dbh.findCatalog("reader", 1002));
        assertNotNull(dbh.findCatalog("reader", 1003));
    }
}
