package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.activityhelper.StandardValidationProvider;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.network.StandardAuthenticationProvider;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own fetches and parsers against the running content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerAppTest {

    @Before
    public void startServer() {
        ContentServer.start();
    }

    @Test
    public void kioskEditionsAreDatedFromToday() throws IOException {
        final Provisional newest = Provisional.fetchProvisionals("reader", "north", "", Bias.EMPTY).get(0);
        assertEquals(1003, newest.getCatalog());
        assertEquals(LocalDate.now().toString(), newest.getPublished());
        assertEquals(2, newest.getProducts().size());

        final List<Provisional> ofYesterday = Provisional.fetchProvisionals("reader", "south", LocalDate.now().minusDays(1).toString(), Bias.EMPTY);
        assertEquals(1, ofYesterday.size());
        assertEquals(2001, ofYesterday.get(0).getCatalog());
    }

    @Test
    public void structureParserGetsTheServedRegions() throws IOException {
        final List<Edition> top = StructureParser.fetchEdition("").getEditions();
        assertEquals(1, top.size());
        final List<String> codes = new ArrayList<>();
        for (Edition region : top.get(0).getEditions()) {
            assertEquals("reader", region.getLabel());
            codes.add(region.getCode());
        }
        assertEquals(2, codes.size());
        assertTrue(codes.contains("north") && codes.contains("south"));
    }

    @Test
    public void authenticationAnswersTheUsersFile() throws IOException {
        final StandardAuthenticationProvider provider = new StandardAuthenticationProvider();
        final AuthenticateResponse wrong = provider.authenticate("reader", 1003, "reader@example.org", "wrong", "device", "", "", "high");
        assertFalse(wrong.isSuccess());
        assertEquals("Wrong user name or password.", wrong.getMessage());

        final AuthenticateResponse right = provider.authenticate("reader", 1003, "reader@example.org", "harbour42", "device", "", "&forcenew=true", "high");
        assertTrue(right.isSuccess());
        assertEquals("subscription", right.getReason());
        assertTrue(right.getVectorUrl().contains("/pages/reader/1003/vector/"));

        final StandardValidationProvider validation = new StandardValidationProvider();
        assertFalse(validation.validate("reader", "tv%40example.org", "wrong", "device", "").isValid());
        assertTrue(validation.validate("reader", "tv%40example.org", "valley7", "device", "").isValid());
    }
}
