/*
 * Checks the kiosk content parser, which reads a kiosk XML list into one Provisional per item,
 * carrying issue metadata, sections and purchasable products. The second item checks that the
 * parser resets its per-item state: values from the first item must not reappear in it, and fields
 * the item lacks keep their defaults.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrotor.reader.model.content.Provisional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskContentParserTest {

    @Test
    public void eachItemBecomesAProvisionalWithItsFrontPagesAndProducts() throws IOException {
        final List<Provisional> items = new KioskContentParser(getClass().getResourceAsStream("/model/kiosk.xml")).getItems();

        assertEquals(2, items.size());
        final Provisional first = items.get(0);
        assertEquals("demo", first.getCustomer());
        assertEquals("Demo Daily 2016-09-02", first.getTitle());
        // The clean title drops the date suffix that the full title carries, as the two expected
        // values show.
        assertEquals("Demo Daily", first.getCleanTitle());
        assertEquals("issue-1235", first.getPayload());
        assertEquals("2016-09-02", first.getPublished());
        assertEquals(1235, first.getCatalog());
        assertEquals(24, first.getPages());
        assertEquals(3, first.getVersion());
        assertEquals(1024, first.getWidth());
        assertEquals(2048000, first.getBytes());
        assertEquals("dd", first.getFolderId());
        assertEquals(2, first.getSections().length);
        assertEquals(2, first.getProducts().size());
        // Products keep their listed order, so index 1 is the second product, with its own id and
        // type.
        assertEquals("demo.sub.month", first.getProducts().get(1).getProductId());
        assertEquals("subscription", first.getProducts().get(1).getType());

        // Fields of the first item do not carry over; missing width and products stay unset
        final Provisional second = items.get(1);
        assertEquals(1234, second.getCatalog());
        // The defaults for missing data differ by field: the payload becomes an empty string, the
        // width 0, the sections an empty array and the products null, so callers must handle each
        // one differently.
        assertEquals("", second.getPayload());
        assertEquals(0, second.getWidth());
        assertEquals(0, second.getSections().length);
        assertNull(second.getProducts());
    }
}
