package de.brametor.mailarchive.rest;

import static de.brametor.mailarchive.rest.RestTestServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The /search, /kopano, /license, /testeml, /admin and /stats routes, each on good input and on
 * one mistake, over the archive of three mails.
 */
public class BennoRestRoutesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RestTestServer.start();
    }

    private static JSONObject json(HttpResponse<String> response) {
        return new JSONObject(response.body());
    }

    @Test
    public void searchAnswersHitsAndRefusesAnEmptyQuery() throws Exception {
        HttpClient client = RestTestServer.client();
        JSONObject found = json(get(client, "/search?archive=BennoContainer&query=Sender:*@example.org"));
        assertEquals(2, found.getInt("hitCount"));
        JSONArray hits = found.getJSONArray("hits");
        assertEquals("Invoice with attachments", hits.getJSONObject(0).getString("Subject"));
        assertEquals(RestTestServer.IDS.get("Quarterly report"), hits.getJSONObject(1).getString("id"));

        assertEquals(1, json(get(client, "/search?archive=BennoContainer&query=lunch")).getInt("hitCount"));

        HttpResponse<String> empty = get(client, "/search?archive=BennoContainer&query=");
        assertEquals(400, empty.statusCode());
        assertEquals("empty query", json(empty).getString("error"));
    }

    @Test
    public void kopanoSearchIsRefusedWithoutLicence() throws Exception {
        HttpClient client = RestTestServer.client();
        HttpResponse<String> refused = get(client, "/kopano?archive=BennoContainer&query=invoice");
        assertEquals(403, refused.statusCode());
        assertFalse(refused.body().contains("hits"));
        assertEquals("container not found", json(get(client, "/kopano?archive=NoSuchContainer&query=invoice")).getString("error"));
    }

    @Test
    public void licenseAnswersTheRefusedState() throws Exception {
        HttpClient client = RestTestServer.client();
        JSONObject state = json(get(client, "/license?archive=BennoContainer"));
        assertFalse(state.getBoolean("valid"));
        assertEquals("licence key cannot be verified", state.getString("reason"));
        assertEquals("2", state.getString("containers"));
        assertEquals("container not found", json(get(client, "/license?archive=NoSuchContainer")).getString("error"));
    }

    @Test
    public void testemlReadsAnUploadedMail() throws Exception {
        HttpClient client = RestTestServer.client();
        byte[] eml = RestTestServer.class.getResourceAsStream("/mails/attach.eml").readAllBytes();
        String boundary = "----upload";
        byte[] body = concat(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"attach.eml\"\r\n"
                + "Content-Type: message/rfc822\r\n\r\n").getBytes(StandardCharsets.UTF_8), eml,
                ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> read = client.send(RestTestServer.request("/testeml")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        JSONObject mail = json(read);
        assertEquals("Invoice with attachments", mail.getJSONObject("header").getString("Subject"));
        assertEquals("data.bin", mail.getJSONArray("attachments").getJSONObject(1).getString("name"));

        HttpResponse<String> nothing = client.send(RestTestServer.request("/testeml").POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, nothing.statusCode());
        assertEquals("no eml given", json(nothing).getString("error"));
    }

    @Test
    public void adminListsTheContainers() throws Exception {
        HttpClient client = RestTestServer.client();
        JSONObject admin = json(get(client, "/admin"));
        assertEquals(2, admin.getInt("numberOfContainer"));
        JSONArray containers = admin.getJSONArray("archives").getJSONObject(0).getJSONArray("containers");
        assertEquals("SYSDATA", containers.getJSONObject(0).getString("identifier"));
        assertEquals("BennoContainer", containers.getJSONObject(1).getString("identifier"));
        assertEquals(true, json(get(client, "/admin?archive=BennoContainer")).getBoolean("readOnly"));
        assertEquals("container not found", json(get(client, "/admin?archive=NoSuchContainer")).getString("error"));
    }

    @Test
    public void statsCountsTheHits() throws Exception {
        HttpClient client = RestTestServer.client();
        JSONObject byDomain = json(get(client, "/stats?archive=BennoContainer&query=Sender:*@example.*&stats=SenderDomain&limit=1&format=ids&includeHeaders=true"));
        assertEquals(3, byDomain.getInt("hitCount"));
        assertEquals(2, byDomain.getJSONObject("stats").getInt("example.org"));
        assertEquals(1, byDomain.getJSONObject("stats").getInt("example.net"));
        assertEquals("Lunch tomorrow", byDomain.getJSONArray("hits").getJSONObject(0).getJSONObject("header").getString("Subject"));
        assertEquals(3, json(get(client, "/stats?archive=BennoContainer&query=Sender:*@example.*")).getJSONObject("stats").getInt("2026-12"));
        assertEquals("container not found", json(get(client, "/stats?archive=NoSuchContainer&query=x")).getString("error"));
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
