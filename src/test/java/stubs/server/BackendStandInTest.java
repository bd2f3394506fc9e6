package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import codec.Base64Codec;

/**
 * Round trips with the backend stand-in, sent the way the app's request code sends them (POST of
 * {"<key>": AesCrypto.encrypt(json)} with Basic auth, answer AesCrypto-encrypted JSON) to the
 * app's own URLs; the app classes that send these requests are not in the build yet.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void licenceRequestIsRefused() throws Exception {
        JsonObject answer = JsonParser.parseString(post("http://api.example:1343/lb", "l",
                AppConstants.formatUsername("anna"))).getAsJsonObject();

        assertEquals(0, answer.getAsJsonArray("availableLicenses").size());
        JsonArray missing = answer.getAsJsonArray("missingLicenses");
        assertTrue(missing.size() > 0);
        assertEquals("TOTAL_SO2", missing.get(0).getAsJsonObject().get("license_id").getAsString());
    }

    @Test
    public void goldStatusAnswersUnpaidUntilTheTestSetsItPaid() throws Exception {
        assertEquals("false", goldActive("anna"));

        backend.setPaid("anna", BackendStandIn.GOLD);

        assertEquals("true", goldActive("anna"));
        assertEquals("false", goldActive("bruno"));
    }

    @Test
    public void acceptedConditionsSentWithUtcComeBackFromGc() throws Exception {
        String conditions = "{\"date\": 1700000000000,\"username\": \"anna\",\"kind\": \"WINE\",\"version\": 3,\"notes\": []}";
        post("http://ms.analysis-service.example:1343/utc", "utc", conditions);

        JsonObject answer = JsonParser.parseString(post("http://ms.analysis-service.example:1343/gc", "e",
                AppConstants.y("anna"))).getAsJsonObject();
        JsonObject accepted = answer.getAsJsonArray("accepted_conditions").get(0).getAsJsonObject();
        assertEquals("WINE", accepted.get("kind").getAsString());
        assertEquals("3", accepted.get("version").getAsString());
        assertEquals(0, JsonParser.parseString(post("http://ms.analysis-service.example:1343/gc", "e",
                AppConstants.y("bruno"))).getAsJsonObject().getAsJsonArray("accepted_conditions").size());
    }

    private String goldActive(String username) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        String vipStatus = JsonParser.parseString(post("http://api.service.example:1343/gvs", "u", request.toString()))
                .getAsJsonArray().get(0).getAsJsonObject().get("vip_status").getAsString();
        return JsonParser.parseString(vipStatus).getAsJsonObject().getAsJsonArray("vip").get(0).getAsJsonObject()
                .get("active").getAsString();
    }

    private static String post(String url, String key, String json) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty(key, AesCrypto.encrypt(json));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Basic " + new String(Base64Codec.encode("USERNAME:PASSWORD".getBytes())));
        conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return AesCrypto.decrypt(out.toString(StandardCharsets.UTF_8.name()));
        }
    }
}
