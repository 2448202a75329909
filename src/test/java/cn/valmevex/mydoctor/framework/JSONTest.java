/*
 * Checks how JSON turns server response text into app models. A "data" object or array is built
 * into the model that its "_type" names, including nested typed objects, string lists and
 * timestamps. An "error" object becomes an APIError, and any other text comes back unchanged. It
 * also checks the class-directed helpers, which fill a given model class without needing "_type".
 */
package cn.valmevex.mydoctor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;

import cn.valmevex.mydoctor.model.YGComment;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;

/** JSON reads the server's envelopes into models named by "_type". */
public class JSONTest {

    /**
     * One hospital record is reused by both parse cases. Its nested sale and comment carry their
     * own "_type", so the parser has to build typed objects below the top level too.
     */
    private static final String HOSPITAL = "{\"_type\":\"Hospital\",\"id\":\"@h1\",\"name\":\"Ruijin\",\"star\":4.5,"
            + "\"images\":[\"a.jpg\"],\"sales\":[{\"_type\":\"Sale\",\"name\":\"Card\",\"colorHEX\":\"FF6600\"}],"
            + "\"comments\":[{\"_type\":\"Comment\",\"id\":\"@c1\",\"star\":5,\"createdAt\":\"2015-03-04 10:20:30\"}]}";

    @Test
    public void dataObjectAndArrayBecomeModels() throws Exception {
        YGHospital h = (YGHospital) JSON.parse("{\"data\":" + HOSPITAL + "}");
        assertEquals("@h1", h.id);
        assertEquals(4.5f, h.star, 0f);
        assertEquals("a.jpg", h.images.get(0));
        assertEquals("FF6600", h.sales.get(0).colorHEX);
        YGComment c = h.comments.get(0);
        assertEquals(5, c.star);
        // Formatting the Date back with the same pattern gives the original string, so the
        // timestamp was read in this pattern.
        assertEquals("2015-03-04 10:20:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.createdAt));

        // unknown "_type"s are dropped, plain values kept
        List<?> list = (List<?>) JSON.parse("{\"data\":[" + HOSPITAL + ",{\"_type\":\"Nothing\"},3]}");
        // Three elements go in and two come out: the hospital and the number 3 are kept, and the
        // element with the unknown type is left out.
        assertEquals(2, list.size());
        assertTrue(list.get(0) instanceof YGHospital);
        assertEquals(3, list.get(1));

        YGDoctor d = (YGDoctor) JSON.parse("{\"data\":{\"_type\":\"Doctor\",\"professional\":{\"_type\":\"Professional\",\"name\":\"ENT\"}}}");
        assertEquals("ENT", d.professional.name);
    }

    @Test
    public void errorBecomesAPIErrorAndOtherJsonStaysText() {
        APIError e = (APIError) JSON.parse("{\"error\":{\"code\":-4,\"message\":\"no dates\"}}");
        assertEquals(-4, e.code);
        assertEquals("no dates", e.message);
        // A null "data" yields no model; the whole input text is returned unchanged, just as for
        // text that is not JSON at all.
        assertEquals("{\"data\":null}", JSON.parse("{\"data\":null}"));
        assertEquals("not json", JSON.parse("not json"));
    }

    @Test
    public void arraysAndEnvelopesParseIntoTheGivenClass() {
        // as TimelineDataSource and HospitalDetailCell call them: no "_type" needed
        List<YGComment> comments = JSON.parseArrayWithTime("[{\"id\":\"@c1\",\"star\":4},{\"id\":\"@c2\"}]", YGComment.class);
        assertEquals(4, comments.get(0).star);
        assertEquals("@c2", comments.get(1).id);
        // An object where an array is expected yields null, not an empty list.
        assertNull(JSON.parseArray("{}", YGComment.class));
        assertEquals("Ruijin", JSON.parseWithTime("{\"data\":" + HOSPITAL + "}", YGHospital.class).name);
    }
}
