package de.brametor.mailarchive.rest;

import static de.brametor.mailarchive.rest.RestTestServer.IDS;
import static de.brametor.mailarchive.rest.RestTestServer.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of BennoRest's /mail, /attachment and /logout routes and of its start, over an archive of three mails.
 */
public class BennoRestTest {

    private static final String ATTACHED = "Invoice with attachments";
    private static final String PLAIN = "Quarterly report";

    @BeforeClass
    public static void startServer() throws Exception {
        RestTestServer.start();
    }

    @Test
    public void everyRouteWantsTheCredentials() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        for (String route : new String[] {"/mail", "/attachment", "/logout", "/search", "/license", "/testeml", "/admin", "/stats", "/kopano"}) {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RestTestServer.port + route)).build();
            assertEquals(route, 401, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        }
        HttpRequest wrongSecret = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RestTestServer.port + "/mail"))
                .header("Authorization", "Basic YmVubm8yOndyb25nLXNlY3JldA==").build();
        assertEquals(401, client.send(wrongSecret, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void mailAnswersRawHeadersAndFullJson() throws Exception {
        HttpClient client = RestTestServer.client();
        HttpResponse<String> raw = get(client, "/mail?archive=BennoContainer&format=raw&id=" + IDS.get(PLAIN));
        assertEquals(200, raw.statusCode());
        assertTrue(raw.body().contains("Subject: Quarterly report"));
        assertTrue(raw.body().contains("the quarterly report is attached next time"));

        HttpResponse<String> headers = get(client, "/mail?archive=BennoContainer&format=headers&id=" + IDS.get(PLAIN));
        assertEquals("Alice <alice@example.org>", new JSONObject(headers.body()).getJSONObject("header").getString("From"));

        HttpResponse<String> full = client.send(RestTestServer.request("/mail")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("archive=BennoContainer&id=" + IDS.get(ATTACHED))).build(),
                HttpResponse.BodyHandlers.ofString());
        JSONObject mail = new JSONObject(full.body());
        assertEquals(ATTACHED, mail.getJSONObject("header").getString("Subject"));
        assertEquals("Please find the invoice attached.", mail.getJSONArray("body").getJSONObject(0).getString("data"));
        JSONArray attachments = mail.getJSONArray("attachments");
        assertEquals(2, attachments.length());
        assertEquals("invoice.csv", attachments.getJSONObject(0).getString("name"));
        assertEquals(1, attachments.getJSONObject(1).getInt("attachmentId"));
        assertEquals(10, attachments.getJSONObject(1).getInt("size"));
    }

    @Test
    public void mailErrors() throws Exception {
        HttpClient client = RestTestServer.client();
        String wrongId = IDS.get(PLAIN).replaceFirst("..$", "01");
        HttpResponse<String> missing = get(client, "/mail?archive=BennoContainer&id=" + wrongId);
        assertEquals(404, missing.statusCode());
        assertEquals("file not found", new JSONObject(missing.body()).getString("error"));

        HttpResponse<String> unknown = get(client, "/mail?archive=NoSuchContainer&id=" + IDS.get(PLAIN));
        assertEquals("container not found", new JSONObject(unknown.body()).getString("error"));
    }

    @Test
    public void attachmentByIdAndByName() throws Exception {
        HttpClient client = RestTestServer.client();
        HttpResponse<byte[]> byId = client.send(RestTestServer.request("/attachment?archive=BennoContainer&attachmentId=1&id=" + IDS.get(ATTACHED)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, byId.statusCode());
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, byId.body());
        assertEquals("attachment; filename=\"data.bin\"", byId.headers().firstValue("Content-Disposition").get());

        HttpResponse<String> byName = get(client, "/attachment?archive=BennoContainer&attachment=invoice.csv&id=" + IDS.get(ATTACHED));
        assertEquals("item,price\npencil,2", byName.body().replace("\r\n", "\n").trim());
        assertEquals("attachment; filename=\"invoice.csv\"", byName.headers().firstValue("Content-Disposition").get());

        HttpResponse<String> singlePart = get(client, "/attachment?archive=BennoContainer&attachmentId=0&id=" + IDS.get(PLAIN));
        assertEquals(200, singlePart.statusCode());
        assertTrue(singlePart.body().startsWith("Hello Bob, the quarterly report"));
        assertTrue(singlePart.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        assertEquals("attachment; filename=\"report.txt\"", singlePart.headers().firstValue("Content-Disposition").get());

        HttpResponse<String> missing = get(client, "/attachment?archive=BennoContainer&attachment=none.txt&id=" + IDS.get(ATTACHED));
        assertEquals(404, missing.statusCode());
        assertEquals("attachment not found", new JSONObject(missing.body()).getString("error"));

        HttpResponse<String> badId = get(client, "/attachment?archive=BennoContainer&attachmentId=x&id=" + IDS.get(ATTACHED));
        assertEquals(400, badId.statusCode());
        assertEquals("invalid attachmentId", new JSONObject(badId.body()).getString("error"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        HttpClient client = RestTestServer.client();
        get(client, "/attachment?archive=BennoContainer&attachmentId=0&id=" + IDS.get(ATTACHED));
        assertTrue(new JSONObject(get(client, "/logout").body()).getBoolean("logout"));
        assertEquals(false, new JSONObject(get(client, "/logout").body()).getBoolean("logout"));
    }

    @Test
    public void licenceIsRefusedAtStart() throws Exception {
        String log = RestTestServer.log();
        assertTrue(log, log.contains("Licence " + new File(RestTestServer.DIR, "benno.lic").getPath() + " refused"));
    }

    /** The initialization mail archived in SYSDATA gives the instance id; the start writes no new one. */
    @Test
    public void instanceIdComesFromTheSystemContainer() throws Exception {
        String log = RestTestServer.log();
        assertTrue(log, Pattern.compile("Instance info: \\d+:[0-9A-F]{32}").matcher(log).find());
        assertFalse(new File(RestTestServer.DIR, "inbox/initialization.eml").exists());
    }

    @Test
    public void instanceIdOptionPrintsTheServersId() throws Exception {
        Matcher info = Pattern.compile("Instance info: \\d+:(\\w+)").matcher(RestTestServer.log());
        assertTrue(info.find());
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                BennoRest.class.getName(), "--instance-id", "-c", new File(RestTestServer.DIR, "benno.xml").getPath()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        assertTrue(out, out.contains("Instance-ID: " + info.group(1) + "\n"));
    }
}
