/*
 * Stand-in for the app's backend servers (licences, purchases, conditions, users, backups,
 * orders, shares, reports, OAuth and GraphQL): the logic behind BackendStandIn, on an in-memory
 * store. It reads the bodies as the app sends them ({"<key>": AesCrypto.encrypt(json)} with Basic
 * auth, or plain JSON for OAuth and GraphQL) and answers in the shapes the app parses; every
 * answer comes from what was stored or sent. Licences always refuse (none available, every
 * catalogue licence missing); purchases (Gold, smart ring, backup) answer unpaid unless a test
 * calls setPaid.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.analysis.AesCrypto;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class BackendStore extends Dispatcher {

    /** Purchases a test may set paid with setPaid. */
    public static final String GOLD = "GOLD";
    public static final String SMART_RING = "SMART_RING";
    public static final String BACKUP = "BACKUP";

    /** Backup records answered per /gb batch. */
    static final int BATCH_SIZE = 5;

    /** The catalogue /c3 answers, shipped as a data file next to this class. */
    static final String CATALOGUE_FILE = "stubs/server/catalogue.json";

    static final class Account {
        String id, username, password, firstName, lastName, email, role;
    }

    static final class BackupRecord {
        long token;
        String uuid, data;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Long>> paid = new HashMap<>();
    private final Map<String, List<JsonObject>> conditions = new HashMap<>();
    private final Map<String, String> countries = new HashMap<>();
    private final Map<String, String> uuids = new HashMap<>();
    private final List<BackupRecord> backups = new ArrayList<>();
    private final Map<String, List<String>> cloudUploads = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private long nextToken = 1;
    private int nextOrder = 1;

    // ---------------------------------------------------------------------------------------
    // what tests set and read
    // ---------------------------------------------------------------------------------------

    /** A user who can sign in (OAuth + CheckUserLogin) with this password. */
    public synchronized void addUser(String username, String password, String firstName, String lastName, String email) {
        Account account = newAccount(username, firstName, lastName, email, "user");
        account.password = password;
    }

    /** The password the users service gave a user registered through RegisterUser ("mailed" to the user). */
    public synchronized String passwordOf(String username) {
        return passwords.get(username);
    }

    /** Sets one purchase (GOLD, SMART_RING or BACKUP) of a user paid for a year; only tests call this. */
    public synchronized void setPaid(String username, String service) {
        if (!GOLD.equals(service) && !SMART_RING.equals(service) && !BACKUP.equals(service)) {
            throw new IllegalArgumentException("Unknown purchase " + service);
        }
        paid.computeIfAbsent(username, k -> new HashMap<>()).put(service, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
    }

    /** The decrypted payloads the app sent to a path (for instance "/o", "/r", "/dd", "/r1"), oldest first. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    /** Every request that reached the stand-in, oldest first. */
    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The accepted conditions stored for a user (as sent with /utc). */
    public synchronized List<JsonObject> acceptedConditions(String username) {
        return new ArrayList<>(conditions.getOrDefault(username, Collections.emptyList()));
    }

    /** The country stored for a user (/uc, /nu), or null. */
    public synchronized String country(String username) {
        return countries.get(username);
    }

    /** The backup records stored for the uuid of this e-mail, decrypted, oldest first. */
    public synchronized List<String> backupRecords(String email) {
        List<String> records = new ArrayList<>();
        for (BackupRecord record : backups) {
            if (record.uuid.equals(uuids.get(email))) {
                records.add(AesCrypto.decrypt(new String(Base64.getDecoder().decode(record.data), StandardCharsets.UTF_8)));
            }
        }
        return records;
    }

    /** The cloud upload mutations stored for a user (the GraphQL query text as sent). */
    public synchronized List<String> cloudUploads(String username) {
        return new ArrayList<>(cloudUploads.getOrDefault(username, Collections.emptyList()));
    }

    // ---------------------------------------------------------------------------------------
    // requests
    // ---------------------------------------------------------------------------------------

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath() == null ? "" : request.getPath().split("\\?")[0];
        try {
            String body = request.getBody().readUtf8();
            if ("/oauth".equals(path)) {
                return oauth(JsonParser.parseString(body).getAsJsonObject());
            }
            if (path.startsWith("/graphql")) {
                return graphql(JsonParser.parseString(body).getAsJsonObject(), request.getHeader("Authorization"));
            }
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Basic ")
                    || !new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).contains(":")) {
                return new MockResponse().setResponseCode(401).setStatus("HTTP/1.1 401 Unauthorized");
            }
            JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
            if (envelope.size() != 1) {
                return error(400, "Bad Request");
            }
            String key = envelope.keySet().iterator().next();
            String payload = AesCrypto.decrypt(envelope.get(key).getAsString());
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(payload);
            return encrypted(path, key, payload);
        } catch (RuntimeException e) {
            return error(400, "Bad Request");
        }
    }

    private MockResponse encrypted(String path, String key, String payload) {
        switch (path) {
            case "/gc":
                return ok(conditionsOf(username(payload)));
            case "/utc":
                return storeConditions(payload);
            case "/lb":
                return ok(licences(username(payload)).toString());
            case "/gvs":
                return ok(statusArray("vip_status", "vip", GOLD, "GOLD", username(payload)).toString());
            case "/gsr":
                return ok(statusArray("smart_ring_status", "smart_ring", SMART_RING, "WINE", username(payload)).toString());
            case "/gb":
                return "r".equals(key) ? backupBatch(JsonParser.parseString(payload).getAsJsonObject()) : backupStatus(username(payload));
            case "/uc":
            case "/nu":
                return storeCountry(JsonParser.parseString(payload).getAsJsonObject());
            case "/gu":
                return ok(countryOf(username(payload)));
            case "/gt":
                return uuid(JsonParser.parseString(payload).getAsJsonObject().get("email").getAsString());
            case "/gbn":
                return backupCount(JsonParser.parseString(payload).getAsJsonObject());
            case "/pb":
                return putBackup(JsonParser.parseString(payload).getAsJsonObject());
            case "/eb":
                return editBackup(JsonParser.parseString(payload).getAsJsonObject());
            case "/db":
                return deleteBackups(JsonParser.parseString(payload).getAsJsonObject());
            case "/c3":
                return catalogue();
            case "/o":
                return order(JsonParser.parseString(payload).getAsJsonObject());
            case "/r":
                return share(JsonParser.parseString(payload).getAsJsonObject());
            case "/dd":
                return deleteData(JsonParser.parseString(payload).getAsJsonObject());
            case "/ua":
            case "/ud":
            case "/utc-clock":
            case "/r1": case "/r2": case "/r3": case "/r4": case "/r5": case "/r6": case "/r7": case "/r8":
                // app and serial updates, device clock and diagnostics reports: stored as sent
                return ok("{\"stored\":" + received.get(path).size() + "}");
            default:
                return error(404, "Not Found");
        }
    }

    // ---- accepted conditions ----

    private String conditionsOf(String username) {
        JsonArray accepted = new JsonArray();
        for (JsonObject stored : conditions.getOrDefault(username, Collections.emptyList())) {
            JsonObject entry = new JsonObject();
            entry.addProperty("kind", stored.get("kind").getAsString());
            entry.addProperty("version", stored.get("version").getAsString());
            entry.addProperty("date", stored.has("date") ? stored.get("date").getAsString() : "");
            accepted.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("accepted_conditions", accepted);
        return answer.toString();
    }

    private MockResponse storeConditions(String payload) {
        JsonObject sent = JsonParser.parseString(payload).getAsJsonObject();
        // conditions kept while offline come wrapped: {"acceptedConditions": "<conditions json>"}
        if (sent.has("acceptedConditions")) {
            sent = JsonParser.parseString(sent.get("acceptedConditions").getAsString()).getAsJsonObject();
        }
        if (!sent.has("username") || !sent.has("kind") || !sent.has("version")) {
            return error(422, "Unprocessable Entity");
        }
        String username = sent.get("username").getAsString();
        conditions.computeIfAbsent(username, k -> new ArrayList<>()).add(sent);
        return ok(conditionsOf(username));
    }

    // ---- licences and purchases ----

    private JsonObject licences(String username) {
        JsonArray missing = new JsonArray();
        for (JsonElement element : readCatalogue().getAsJsonArray(app.analysis.AppConstants.KEY_LICENSES)) {
            JsonObject product = element.getAsJsonObject();
            JsonObject licence = new JsonObject();
            licence.addProperty("license_id", product.get(app.analysis.AppConstants.KEY_ID).getAsString());
            licence.addProperty("license_name", nameOf(product));
            licence.addProperty("license_kind", "wine");
            missing.add(licence);
        }
        JsonObject answer = new JsonObject();
        answer.add("availableLicenses", new JsonArray());
        answer.add("missingLicenses", missing);
        answer.addProperty("backupStatus", statusObject("backup", BACKUP, "WINE", username).toString());
        return answer;
    }

    private String nameOf(JsonObject product) {
        for (JsonElement field : product.getAsJsonArray("international")) {
            if (field.getAsJsonObject().has(app.analysis.AppConstants.KEY_NAME)) {
                return field.getAsJsonObject().get(app.analysis.AppConstants.KEY_NAME).getAsString();
            }
        }
        return "";
    }

    private JsonObject statusObject(String listName, String service, String kind, String username) {
        Long until = paid.getOrDefault(username, Collections.emptyMap()).get(service);
        JsonObject entry = new JsonObject();
        entry.addProperty("kind", kind);
        entry.addProperty("active", String.valueOf(until != null && until > System.currentTimeMillis()));
        entry.addProperty("date", until != null ? until : 0L);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject status = new JsonObject();
        status.add(listName, list);
        return status;
    }

    private JsonArray statusArray(String statusName, String listName, String service, String kind, String username) {
        JsonObject status = new JsonObject();
        status.addProperty(statusName, statusObject(listName, service, kind, username).toString());
        JsonArray answer = new JsonArray();
        answer.add(status);
        return answer;
    }

    private MockResponse backupStatus(String username) {
        JsonArray answer = statusArray("backup_status", "backup", BACKUP, "WINE", username);
        JsonObject upload = new JsonObject();
        upload.addProperty("upload_disabled", false);
        answer.add(upload);
        return ok(answer.toString());
    }

    // ---- users ----

    private Account newAccount(String username, String firstName, String lastName, String email, String role) {
        Account account = new Account();
        account.id = String.valueOf(accounts.size() + 1);
        account.username = username;
        account.firstName = firstName;
        account.lastName = lastName;
        account.email = email;
        account.role = role;
        accounts.put(username, account);
        return account;
    }

    private MockResponse oauth(JsonObject sent) {
        Account account = accounts.get(sent.has("username") ? sent.get("username").getAsString() : "");
        if (account == null || account.password == null || !sent.has("password")
                || !account.password.equals(sent.get("password").getAsString()) || !"password".equals(sent.get("grant_type").getAsString())) {
            return new MockResponse().setResponseCode(401).setStatus("HTTP/1.1 401 Unauthorized")
                    .setBody("{\"error\":\"invalid_grant\"}");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.username);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", "3600");
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("scope", "app");
        answer.addProperty("refresh_token", UUID.randomUUID().toString());
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    private MockResponse graphql(JsonObject sent, String authorization) {
        String query = sent.has("query") ? sent.get("query").getAsString() : "";
        String operation = sent.has("operationName") && !sent.get("operationName").isJsonNull() ? sent.get("operationName").getAsString() : "";
        JsonObject variables = sent.has("variables") && sent.get("variables").isJsonObject() ? sent.getAsJsonObject("variables") : new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        if ("RegisterUser".equals(operation)) {
            String username = variables.get("username").getAsString();
            String email = variables.get("email").getAsString();
            for (Account account : accounts.values()) {
                if (account.username.equals(username) || account.email.equalsIgnoreCase(email)) {
                    data.add("insertUser", null);
                    answer.add("errors", errors(account.username.equals(username) ? "username already taken" : "email already registered"));
                    return json(answer);
                }
            }
            Account account = newAccount(username, variables.get("firstName").getAsString(), variables.get("lastName").getAsString(),
                    email, variables.get("role").getAsString());
            account.password = UUID.randomUUID().toString().substring(0, 8);
            passwords.put(username, account.password);
            data.add("insertUser", userJson(account));
            return json(answer);
        }
        String user = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        if (user == null) {
            return new MockResponse().setResponseCode(401).setStatus("HTTP/1.1 401 Unauthorized");
        }
        if ("CheckUserLogin".equals(operation)) {
            JsonArray users = new JsonArray();
            Account account = accounts.get(variables.get("username").getAsString());
            if (account != null) {
                users.add(userJson(account));
            }
            data.add("users", users);
            return json(answer);
        }
        if (query.contains("insertSession(")) {
            List<String> uploads = cloudUploads.computeIfAbsent(user, k -> new ArrayList<>());
            uploads.add(query);
            JsonObject session = new JsonObject();
            session.addProperty("__typename", "Session");
            session.addProperty("id", user + "-" + uploads.size());
            data.add("insertSession", session);
            return json(answer);
        }
        return new MockResponse().setResponseCode(400).setBody("{\"errors\":[{\"message\":\"Unknown operation\"}]}");
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("__typename", "User");
        user.addProperty("id", account.id);
        user.addProperty("firstName", account.firstName);
        user.addProperty("lastName", account.lastName);
        user.addProperty("username", account.username);
        user.addProperty("email", account.email);
        user.addProperty("role", account.role);
        return user;
    }

    private JsonArray errors(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return errors;
    }

    private MockResponse storeCountry(JsonObject sent) {
        if (!sent.has("username") || !sent.has("userCountry")) {
            return error(422, "Unprocessable Entity");
        }
        countries.put(sent.get("username").getAsString(), sent.get("userCountry").getAsString());
        return ok(sent.toString());
    }

    private String countryOf(String username) {
        JsonObject answer = new JsonObject();
        answer.addProperty("username", username);
        answer.addProperty("userCountry", countries.getOrDefault(username, ""));
        return answer.toString();
    }

    // ---- backups ----

    private MockResponse uuid(String email) {
        JsonObject answer = new JsonObject();
        answer.addProperty("uuid", uuids.computeIfAbsent(email, k -> UUID.randomUUID().toString()));
        return ok(answer.toString());
    }

    private List<BackupRecord> recordsAfter(JsonObject sent) {
        String uuid = sent.get("uuid").getAsString();
        long last;
        try {
            last = Long.parseLong(sent.get("lastOwnedId").getAsString());
        } catch (RuntimeException e) {
            last = -1;
        }
        List<BackupRecord> after = new ArrayList<>();
        for (BackupRecord record : backups) {
            if (record.uuid.equals(uuid) && record.token > last) {
                after.add(record);
            }
        }
        return after;
    }

    private MockResponse backupCount(JsonObject sent) {
        return ok("{\"number\":" + recordsAfter(sent).size() + "}");
    }

    private MockResponse backupBatch(JsonObject sent) {
        JsonArray batch = new JsonArray();
        for (BackupRecord record : recordsAfter(sent)) {
            if (batch.size() == BATCH_SIZE) {
                break;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("record_token", String.valueOf(record.token));
            entry.addProperty("data", record.data);
            batch.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("md5", md5(batch.toString()));
        answer.add("backup", batch);
        return ok(answer.toString());
    }

    private MockResponse putBackup(JsonObject sent) {
        if (!uuids.containsValue(sent.get("uuid").getAsString()) || !md5(sent.get("backup").getAsString()).equals(sent.get("md5").getAsString())) {
            return error(422, "Unprocessable Entity");
        }
        BackupRecord record = new BackupRecord();
        record.token = nextToken++;
        record.uuid = sent.get("uuid").getAsString();
        record.data = sent.get("backup").getAsString();
        backups.add(record);
        return ok("{\"uuid\":\"" + record.token + "\"}");
    }

    private MockResponse editBackup(JsonObject sent) {
        if (!md5(sent.get("backup").getAsString()).equals(sent.get("md5").getAsString())) {
            return error(422, "Unprocessable Entity");
        }
        for (BackupRecord record : backups) {
            if (String.valueOf(record.token).equals(sent.get("recordToken").getAsString()) && record.uuid.equals(sent.get("uuid").getAsString())) {
                record.data = sent.get("backup").getAsString();
                return ok("{\"recordToken\":\"" + record.token + "\"}");
            }
        }
        return error(404, "Not Found");
    }

    private MockResponse deleteBackups(JsonObject sent) {
        String uuid = sent.get("uuid").getAsString();
        List<String> tokens = new ArrayList<>();
        sent.getAsJsonArray("recordTokens").forEach(token -> tokens.add(token.getAsString()));
        int before = backups.size();
        backups.removeIf(record -> record.uuid.equals(uuid) && tokens.contains(String.valueOf(record.token)));
        return ok("{\"deleted\":" + (before - backups.size()) + "}");
    }

    // ---- catalogue, orders, shares, deleting data ----

    static JsonObject readCatalogue() {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(CATALOGUE_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE_FILE + " (run from the project folder)", e);
        }
    }

    private MockResponse catalogue() {
        return ok(readCatalogue().toString());
    }

    private MockResponse order(JsonObject sent) {
        JsonObject order = JsonParser.parseString(sent.get("order").getAsString()).getAsJsonObject();
        if (!sent.has("username") || !order.has("content") || order.getAsJsonArray("content").size() == 0) {
            return error(422, "Unprocessable Entity");
        }
        return ok("{\"order_id\":" + nextOrder++ + "}");
    }

    private MockResponse share(JsonObject sent) {
        String email = sent.has("friendEmail") ? sent.get("friendEmail").getAsString() : "";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(422, "Unprocessable Entity");
        }
        return ok("{\"shared\":\"" + email + "\"}");
    }

    private MockResponse deleteData(JsonObject sent) {
        String username = sent.get("username").getAsString();
        conditions.remove(username);
        countries.remove(username);
        cloudUploads.remove(username);
        String uuid = sent.has("userEmail") ? uuids.get(sent.get("userEmail").getAsString()) : null;
        backups.removeIf(record -> record.uuid.equals(uuid));
        return ok("{\"deleted\":\"" + username + "\"}");
    }

    // ---- helpers ----

    private static String username(String payload) {
        return JsonParser.parseString(payload).getAsJsonObject().get("username").getAsString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse ok(String json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(AesCrypto.encrypt(json));
    }

    private static MockResponse json(JsonObject answer) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    private static MockResponse error(int code, String message) {
        return new MockResponse().setResponseCode(code).setStatus("HTTP/1.1 " + code + " " + message);
    }
}
