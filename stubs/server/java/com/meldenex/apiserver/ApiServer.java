// Stand-in for the app's API server (the real backend can't be had here): it serves the catalogue
// in stubs/server/data (selectors, foils, cars, news, markers, blobs), checks the app's x-mint-*
// HMAC-SHA1 signature and Basic auth, and keeps what the app posts (accounts, account updates,
// receipts, forgotten-password requests, feedback) as JSON files in a store folder. Sizes,
// checksums, versions and purchase states are computed from the data, blob bytes and store.
package com.meldenex.apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {
    /**
     * Used both as the JSON response type and as the second line of the signed string in
     * verifySignature, so changing it changes every signature the server expects.
     */
    static final String JSON_TYPE = "application/json; charset=UTF-8";
    /**
     * Answered under this path, under "/api" plus this path, and under /api/markers, all before
     * any signature or login check.
     */
    static final String MARKERS_PATH = "/wp-content/themes/wrapshop/rest-api.json";
    /**
     * The first character can't be a dot, so names such as ".." or ".x" never match, and no '/' is
     * allowed, so a matching key always names a file directly inside the blobs folder.
     */
    static final Pattern BLOB_KEY = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    /**
     * Car fields holding one blob key each; CAR_BLOB_LISTS holds the fields whose values are
     * arrays of blob keys, and carBlobs reads both plus every value of "models".
     */
    static final String[] CAR_BLOB_FIELDS = {"icon", "brandLogoBlobKey"};
    static final String[] CAR_BLOB_LISTS = {"bigThumbnails", "smallThumbnails"};

    /** An answer other than 2xx: status plus a short text that the app shows as the error message. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The HTTP status that handle sends, with the exception message as a plain-text body.
         */
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /** The catalogue as last read, with the figures derived from it and from the blobs. */
    static final class Snapshot {
        /**
         * The change stamp computed in catalogue(); a new Snapshot is built only when the freshly
         * computed stamp differs from this one.
         */
        long stamp;
        JsonObject data;
        /**
         * Keyed by blob file name: lower-case hex SHA-1 of the file's bytes here, byte count in
         * blobSize.
         */
        final Map<String, String> blobSha1 = new HashMap<String, String>();
        final Map<String, Long> blobSize = new HashMap<String, Long>();
        /**
         * Keyed "selector:<id>" or "car:<id>"; the version number catalogue() settled for that
         * item.
         */
        final Map<String, Long> versions = new HashMap<String, Long>();
        /**
         * API key to HMAC secret, from api-keys.json.
         */
        Map<String, String> secrets;
    }

    /**
     * Pretty printing only affects store files written by writeStore; responses go through
     * JsonElement.toString and come out compact.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private final File dataDir;
    private final File storeDir;
    /**
     * Guards snapshot and every store file; catalogue() and the body of route both synchronize on
     * it, and Java monitors are re-entrant, so catalogue() may be called while it is held.
     */
    private final Object lock = new Object();
    private final HttpServer http;
    private final ExecutorService pool;
    /**
     * Replaced whole by catalogue(); a published Snapshot is not changed afterwards, so callers
     * can keep using one after the lock is released.
     */
    private Snapshot snapshot;

    private ApiServer(int port, File dataDir, File storeDir) throws IOException {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        // The store folder must exist before catalogue() writes versions.json into it.
        if (!storeDir.isDirectory() && !storeDir.mkdirs()) throw new IOException("Can't create " + storeDir);
        catalogue(); // fails fast on a broken catalogue
        // Bound to the loopback address only; port 0 makes the system pick a free port, which
        // getPort then reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Up to four exchanges run at once, but everything touching the store still runs one at a
        // time under lock; daemon threads.
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port, File dataDir, File storeDir) throws IOException {
        return new ApiServer(port, dataDir, storeDir);
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress; shutdownNow
        // then interrupts the pool threads.
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        // Port defaults to 8181 and the store to target/api-store; the data folder is always
        // stubs/server/data, resolved against the working directory, so a missing catalogue there
        // ends the process with status 2.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        File store = new File(args.length > 1 ? args[1] : "target/api-store");
        File data = new File("stubs/server/data");
        if (!new File(data, "catalogue.json").isFile()) {
            System.err.println("No catalogue at " + data.getAbsolutePath() + ": start this from the repository root");
            System.exit(2);
        }
        ApiServer server = start(port, data, store);
        System.out.println("API server stand-in on http://127.0.0.1:" + server.getPort() + "/api");
    }

    // ---- dispatch -------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        // Every request ends here: an HttpError becomes its own status and text, any other
        // exception is printed and becomes a 500 with the exception's text, and the exchange is
        // closed in all cases.
        try {
            route(ex);
        } catch (HttpError e) {
            sendText(ex, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendText(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // The raw path keeps percent-escapes, so an escaped id such as "%31" fails id() and gives
        // a 404.
        String path = ex.getRequestURI().getRawPath();
        if (path.equals(MARKERS_PATH) || path.equals("/api" + MARKERS_PATH) || path.equals("/api/markers")) {
            requireMethod(method, "GET");
            sendJson(ex, 200, catalogue().data.get("markers"));
            return;
        }
        if (!path.startsWith("/api/")) throw new HttpError(404, "Not found: " + path);
        // Drops the leading "/api/" and splits the rest; "/api/selectors/3/foils/7" gives
        // [selectors, 3, foils, 7]. Trailing empty segments are dropped by split, so "/api/cars/"
        // is the same as "/api/cars".
        String[] seg = path.substring(5).split("/");
        String res = seg[0];
        // Blob downloads need neither a signature nor credentials; every other /api/ call, account
        // creation included, must pass verifySignature first.
        if (res.equals("blobs") && seg.length == 2 && method.equals("GET")) {
            sendBlob(ex, seg[1]);
            return;
        }
        verifySignature(ex);
        Snapshot cat = catalogue();
        synchronized (lock) {
            JsonArray accounts = readStore("accounts.json");
            // Credentials are ignored for account creation (POST /api/accounts); elsewhere a
            // request without an Authorization header gets a null caller, and wrong credentials
            // end in a 401.
            JsonObject caller = authenticate(ex, accounts, !(res.equals("accounts") && seg.length == 1 && method.equals("POST")));
            if (res.equals("selectors") && seg.length <= 4) {
                requireMethod(method, "GET");
                if (seg.length == 1) {
                    JsonArray out = new JsonArray();
                    // The list endpoint returns every selector without foils but with computed
                    // version, size and purchaseStatus for this caller.
                    for (JsonElement s : cat.data.getAsJsonArray("selectors")) out.add(selectorJson(cat, s.getAsJsonObject(), caller));
                    sendJson(ex, 200, out);
                    return;
                }
                JsonObject sel = find(cat.data.getAsJsonArray("selectors"), id(seg[1]), "selector");
                if (seg.length == 2) { sendJson(ex, 200, selectorJson(cat, sel, caller)); return; }
                if (!seg[2].equals("foils")) throw new HttpError(404, "Not found: " + path);
                // A selector with a positive "price" has its foils served only to a caller whose
                // ownedSelectorIds holds it; no price or price 0 means free to anyone, logged in
                // or not.
                if (sel.has("price") && sel.get("price").getAsInt() > 0 && !owns(caller, "ownedSelectorIds", sel.get("id").getAsLong()))
                    throw new HttpError(403, "Selector " + sel.get("id") + " is not purchased by this account");
                JsonArray out = new JsonArray();
                for (JsonElement f : sel.getAsJsonArray("foils")) {
                    // With a fourth segment only the foil with that id is kept, yet the answer is
                    // still an array of one element.
                    if (seg.length == 4 && f.getAsJsonObject().get("id").getAsLong() != id(seg[3])) continue;
                    out.add(foilJson(cat, f.getAsJsonObject()));
                }
                // A missing foil is a 404 only when one was asked for; a selector with no foils
                // answers an empty array.
                if (seg.length == 4 && out.size() == 0) throw new HttpError(404, "No foil " + seg[3] + " in this selector");
                sendJson(ex, 200, out);
            } else if (res.equals("cars") && seg.length <= 2) {
                requireMethod(method, "GET");
                JsonArray out = new JsonArray();
                for (JsonElement c : cat.data.getAsJsonArray("cars")) out.add(carJson(cat, c.getAsJsonObject(), caller));
                // The car is looked up in the converted list, so a single car also carries
                // checksums, version, size and purchaseStatus.
                sendJson(ex, 200, seg.length == 1 ? out : find(out, id(seg[1]), "car"));
            } else if (res.equals("ads") && seg.length == 1) {
                requireMethod(method, "GET");
                // The raw query string is passed on so news() can read updated_after.
                sendJson(ex, 200, news(cat, ex.getRequestURI().getRawQuery()));
            } else if (res.equals("accounts") && seg.length <= 2) {
                accounts(ex, method, seg, accounts, caller);
            } else if (res.equals("forgotten_password") && seg.length == 1) {
                requireMethod(method, "POST");
                String email = optString(bodyObject(ex), "email");
                if (email.isEmpty()) throw new HttpError(400, "An e-mail is needed");
                // The e-mail is matched as byEmail does: trimmed, reduced to ASCII and compared
                // without regard to case.
                JsonObject known = byEmail(accounts, email);
                JsonObject entry = new JsonObject();
                entry.addProperty("time", System.currentTimeMillis());
                entry.addProperty("email", email);
                entry.addProperty("accountId", known == null ? null : known.get("id").getAsLong());
                // Logged before the lookup result is acted on, so a request for an unknown e-mail
                // is still stored in forgotten.json and then answered with a 404.
                append("forgotten.json", entry);
                if (known == null) throw new HttpError(404, "No account with this e-mail");
                sendJson(ex, 200, message("Password reset requested for " + email));
            } else if (res.equals("feedbacks") && seg.length == 1) {
                requireMethod(method, "POST");
                String text = optString(bodyObject(ex), "message");
                // Blank-only text is refused, but an accepted message is stored untrimmed.
                if (text.trim().isEmpty()) throw new HttpError(400, "Feedback must have a non-empty message");
                JsonObject entry = new JsonObject();
                entry.addProperty("time", System.currentTimeMillis());
                // Feedback without credentials is accepted and stored with a null accountId.
                entry.addProperty("accountId", caller == null ? null : caller.get("id").getAsLong());
                entry.addProperty("message", text);
                append("feedback.json", entry);
                sendJson(ex, 201, message("Thank you for the feedback"));
            } else {
                throw new HttpError(404, "Not found: " + path);
            }
        }
    }

    // ---- accounts -------------------------------------------------------------------------

    private void accounts(HttpExchange ex, String method, String[] seg, JsonArray accounts, JsonObject caller) throws IOException {
        // Account creation: the only account call that needs no login.
        if (seg.length == 1 && method.equals("POST")) {
            // The app sends no body when the e-mail or the password is empty.
            JsonElement raw = body(ex);
            JsonObject body = raw.isJsonObject() ? raw.getAsJsonObject() : new JsonObject();
            // The e-mail is trimmed before the checks and before storing; the password is kept
            // exactly as sent.
            String email = optString(body, "email").trim(), password = optString(body, "password");
            // The only e-mail check is the presence of '@'; with no body, both fields read as
            // empty and this gives the 400.
            if (!email.contains("@") || password.isEmpty()) throw new HttpError(400, "An e-mail and a password are needed");
            if (byEmail(accounts, email) != null) throw new HttpError(409, "An account with this e-mail exists");
            long id = 1;
            // The new id is one above the largest stored id, or 1 for an empty store; ids 1 and 4
            // give 5, so ids are never reused while the highest account remains.
            for (JsonElement a : accounts) id = Math.max(id, a.getAsJsonObject().get("id").getAsLong() + 1);
            JsonObject acc = new JsonObject();
            acc.addProperty("id", id);
            acc.addProperty("email", email);
            acc.addProperty("password", password);
            // An absent flag counts as false; a present one must be something Gson can read as a
            // boolean.
            acc.addProperty("agreedWithGDPR", body.has("agreedWithGDPR") && body.get("agreedWithGDPR").getAsBoolean());
            acc.addProperty("region", optString(body, "region"));
            acc.addProperty("externalEmailAccount", optString(body, "externalEmailAccount"));
            acc.addProperty("registrationTime", System.currentTimeMillis());
            acc.addProperty("premiumAccountUntil", 0L);
            // Creates the four lists that accountJson, owns and the PUT updates later read without
            // checking for them.
            for (String list : new String[] {"favoritesSelectors", "distributors", "ownedSelectorIds", "ownedCarIds"})
                acc.add(list, new JsonArray());
            accounts.add(acc);
            writeStore("accounts.json", accounts);
            sendJson(ex, 201, accountJson(acc, "Account created"));
            return;
        }
        // Every other account call needs valid credentials.
        if (caller == null) throw new HttpError(401, "Log in with the account's e-mail and password");
        // Asking for another account's id gives a 404 when no such account exists and a 403 when
        // it does, because find throws before the 403 is reached.
        if (seg.length == 2 && caller.get("id").getAsLong() != id(seg[1])) {
            find(accounts, id(seg[1]), "account");
            throw new HttpError(403, "These credentials belong to another account");
        }
        // GET answers the caller's own account for both /accounts and /accounts/<own id>.
        if (method.equals("GET")) {
            sendJson(ex, 200, accountJson(caller, ""));
        } else if (method.equals("POST") && seg.length == 2) {
            JsonElement raw = body(ex);
            // A POST body that is not a JSON object leaves the account unchanged and is still
            // answered with 200 and the account.
            if (raw.isJsonObject()) {
                JsonObject body = raw.getAsJsonObject();
                if (body.has("agreedWithGDPR")) caller.addProperty("agreedWithGDPR", body.get("agreedWithGDPR").getAsBoolean());
                if (body.has("region")) caller.addProperty("region", optString(body, "region"));
                writeStore("accounts.json", accounts);
            }
            sendJson(ex, 200, accountJson(caller, ""));
        } else if (method.equals("PUT") && seg.length == 2) {
            JsonObject body = bodyObject(ex);
            // Only the first key found in this order is applied: password, favoritesSelectors,
            // distributors, then purchaseToken or subscriptionReceipt; other keys in the same body
            // are ignored.
            if (body.has("password")) {
                String pw = optString(body, "password");
                if (pw.isEmpty()) throw new HttpError(400, "The new password is empty");
                caller.addProperty("password", pw);
            } else if (body.has("favoritesSelectors")) {
                JsonArray ids = new JsonArray();
                // Each element must read as a long; the stored list is replaced, not merged.
                for (JsonElement e : body.getAsJsonArray("favoritesSelectors")) ids.add(e.getAsLong());
                caller.add("favoritesSelectors", ids);
            } else if (body.has("distributors")) {
                JsonArray out = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("distributors")) {
                    JsonObject d = e.getAsJsonObject(), s = new JsonObject();
                    for (String k : new String[] {"name", "company", "email", "phone"}) s.addProperty(k, optString(d, k));
                    // Each distributor keeps only these four text fields and a "favorited" flag
                    // stored as 1 or 0 after truthy().
                    s.addProperty("favorited", truthy(d.get("favorited")) ? 1 : 0);
                    out.add(s);
                }
                caller.add("distributors", out);
            } else if (body.has("purchaseToken") || body.has("subscriptionReceipt")) {
                // When both keys are present, the purchaseToken and purchaseSignature pair is the
                // one recorded.
                boolean token = body.has("purchaseToken");
                JsonObject entry = new JsonObject();
                entry.addProperty("time", System.currentTimeMillis());
                entry.addProperty("accountId", caller.get("id").getAsLong());
                entry.addProperty("kind", token ? "purchaseToken" : "subscriptionReceipt");
                entry.addProperty("receipt", optString(body, token ? "purchaseToken" : "subscriptionReceipt"));
                entry.addProperty("signature", optString(body, token ? "purchaseSignature" : "subscriptionSignature"));
                try {
                    // The product id is taken from the receipt when it parses as a JSON object
                    // with "productId"; anything else records an empty product id.
                    entry.addProperty("productId", optString(new JsonParser().parse(entry.get("receipt").getAsString()).getAsJsonObject(), "productId"));
                } catch (RuntimeException notJson) {
                    entry.addProperty("productId", "");
                }
                append("receipts.json", entry);
                // Ends the request after the receipt is logged, so the accounts file is not
                // rewritten and no owned id or premium time is granted.
                throw new HttpError(402, "Receipt stored, but purchases can't be verified by this server: nothing was granted");
            } else {
                throw new HttpError(400, "Unknown account update: expected password, favoritesSelectors, distributors, purchaseToken or subscriptionReceipt");
            }
            // Reached only by the password, favourites and distributors updates, which changed the
            // caller object inside accounts in place.
            writeStore("accounts.json", accounts);
            sendJson(ex, 200, accountJson(caller, "Account updated"));
        } else {
            // Any other method, and PUT or POST on /accounts without an id, comes here.
            throw new HttpError(405, "Method not allowed");
        }
    }

    /**
     * Builds the account answer from deep copies, so later edits to the stored account don't
     * change an answer object; owned lists go out under the restore names and the message is ""
     * unless the caller passes one.
     */
    private JsonObject accountJson(JsonObject acc, String message) {
        JsonObject out = new JsonObject();
        for (String k : new String[] {"id", "email", "password", "premiumAccountUntil", "registrationTime", "distributors", "favoritesSelectors"})
            out.add(k, acc.get(k).deepCopy());
        out.add("restoreSelectorIds", acc.getAsJsonArray("ownedSelectorIds").deepCopy());
        out.add("restoreCarIds", acc.getAsJsonArray("ownedCarIds").deepCopy());
        out.addProperty("message", message);
        return out;
    }

    /** The account named by Basic auth, null without an Authorization header; wrong credentials are a 401. */
    private JsonObject authenticate(HttpExchange ex, JsonArray accounts, boolean check) {
        // Returns null when there is no header or when check is false, so callers treat both as an
        // anonymous request.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !check) return null;
        if (!auth.regionMatches(true, 0, "Basic ", 0, 6)) throw new HttpError(401, "Only Basic authorization is accepted");
        String pair;
        try {
            // Text after "Basic " must be valid Base64; a decoding failure becomes a 401 instead
            // of a 500.
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Malformed Basic authorization");
        }
        int colon = pair.indexOf(':');
        if (colon < 0) throw new HttpError(401, "Malformed Basic authorization");
        // The e-mail is everything before the first colon, so the password part may itself contain
        // colons.
        JsonObject acc = byEmail(accounts, pair.substring(0, colon));
        // The stored password goes through asciiOnly before comparing, matching what the app
        // sends; the sent password is compared as is and with case.
        if (acc == null || !asciiOnly(acc.get("password").getAsString()).equals(pair.substring(colon + 1)))
            throw new HttpError(401, "Wrong e-mail or password");
        return acc;
    }

    private static JsonObject byEmail(JsonArray accounts, String email) {
        for (JsonElement a : accounts)
            if (asciiOnly(a.getAsJsonObject().get("email").getAsString()).equalsIgnoreCase(asciiOnly(email.trim()))) return a.getAsJsonObject();
        return null;
    }

    /** What the app does to credentials before Base64: NFD, then every non-ASCII character dropped. */
    static String asciiOnly(String s) {
        // Decomposes accented letters and removes the non-ASCII marks, so "é" becomes "e";
        // characters with no ASCII base, such as CJK letters, disappear entirely.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    private static boolean owns(JsonObject caller, String list, long id) {
        // An anonymous caller owns nothing, so purchaseStatus is false and paid foils are refused.
        if (caller == null) return false;
        for (JsonElement e : caller.getAsJsonArray(list)) if (e.getAsLong() == id) return true;
        return false;
    }

    // ---- signature ------------------------------------------------------------------------

    /** Rebuilds the string the app signs (Api.setupHeaders) and checks its HMAC-SHA1; any failure is a 401. */
    private void verifySignature(HttpExchange ex) throws IOException {
        Headers h = ex.getRequestHeaders();
        String key = h.getFirst("x-mint-api-key"), nonce = h.getFirst("x-mint-nonce"), date = h.getFirst("date");
        String sig = h.getFirst("x-mint-signature"), host = h.getFirst("Host");
        // An unknown or absent API key is reported before the other headers are checked.
        String secret = key == null ? null : catalogue().secrets.get(key);
        if (secret == null) throw new HttpError(401, "Unknown API key");
        if (nonce == null || date == null || sig == null || sig.isEmpty() || host == null)
            throw new HttpError(401, "Missing signature headers");
        URI uri = ex.getRequestURI();
        String url = uri.isAbsolute() ? uri.toString() : "http://" + host + uri.toString();
        StringBuilder s = new StringBuilder();
        s.append(ex.getRequestMethod()).append('\n').append(JSON_TYPE).append('\n').append(nonce).append('\n')
                .append(date).append('\n').append(url);
        // The pro and iap headers add a line each only when present, in this order, so sending one
        // changes the expected signature.
        if (h.containsKey("x-mint-pro")) s.append('\n').append(h.getFirst("x-mint-pro"));
        if (h.containsKey("x-mint-iap")) s.append('\n').append(h.getFirst("x-mint-iap"));
        // Compares the Base64 text of the computed MAC with the header's bytes.
        if (!MessageDigest.isEqual(hmacSha1(secret, s.toString()).getBytes(StandardCharsets.US_ASCII), sig.getBytes(StandardCharsets.US_ASCII)))
            throw new HttpError(401, "Bad request signature");
    }

    /**
     * Returns the Base64 of the 20-byte HMAC-SHA1, a 28-character string; the secret and data are
     * both encoded as UTF-8.
     */
    static String hmacSha1(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- catalogue ------------------------------------------------------------------------

    private JsonObject selectorJson(Snapshot cat, JsonObject sel, JsonObject caller) {
        // The copy loses "foils", so the list and single-selector answers never carry foil data;
        // foils come only from the /foils endpoint.
        JsonObject out = sel.deepCopy();
        out.remove("foils");
        long id = sel.get("id").getAsLong();
        // A sorted set, so a texture used by several foils counts once: foils sharing blob a of
        // 100 bytes and each adding a 50-byte blob give 200, not 300.
        TreeSet<String> blobs = new TreeSet<String>();
        for (JsonElement f : sel.getAsJsonArray("foils"))
            for (Map.Entry<String, JsonElement> t : f.getAsJsonObject().getAsJsonObject("textures").entrySet()) blobs.add(t.getValue().getAsString());
        long size = 0;
        // Every texture key is known to blobSize because catalogue() fails through blobHash on any
        // missing texture blob.
        for (String b : blobs) size += cat.blobSize.get(b);
        out.addProperty("version", cat.versions.get("selector:" + id));
        out.addProperty("size", size);
        out.addProperty("purchaseStatus", owns(caller, "ownedSelectorIds", id));
        return out;
    }

    private JsonObject foilJson(Snapshot cat, JsonObject foil) {
        JsonObject out = foil.deepCopy(), sums = new JsonObject();
        // Maps each texture's blob key to its SHA-1; two textures naming the same blob give one
        // entry.
        for (Map.Entry<String, JsonElement> t : foil.getAsJsonObject("textures").entrySet())
            sums.addProperty(t.getValue().getAsString(), cat.blobSha1.get(t.getValue().getAsString()));
        out.add("checksums", sums);
        return out;
    }

    private JsonObject carJson(Snapshot cat, JsonObject car, JsonObject caller) {
        JsonObject out = car.deepCopy(), sums = new JsonObject();
        for (String b : carBlobs(car)) sums.addProperty(b, cat.blobSha1.get(b));
        long id = car.get("id").getAsLong();
        out.add("checksums", sums);
        out.addProperty("version", cat.versions.get("car:" + id));
        // Size is the byte count of the "main" model blob only, not of the icons, thumbnails or
        // other models.
        out.addProperty("size", cat.blobSize.get(car.getAsJsonObject("models").get("main").getAsString()));
        out.addProperty("purchaseStatus", owns(caller, "ownedCarIds", id));
        return out;
    }

    /**
     * Lists the single fields first, then the list fields, then every model; blobs named twice
     * appear twice, and catalogue() hashes them in this order.
     */
    private static List<String> carBlobs(JsonObject car) {
        List<String> out = new ArrayList<String>();
        for (String f : CAR_BLOB_FIELDS) if (car.has(f)) out.add(car.get(f).getAsString());
        for (String f : CAR_BLOB_LISTS) if (car.has(f)) for (JsonElement e : car.getAsJsonArray(f)) out.add(e.getAsString());
        for (Map.Entry<String, JsonElement> m : car.getAsJsonObject("models").entrySet()) out.add(m.getValue().getAsString());
        return out;
    }

    private static JsonArray news(Snapshot cat, String query) {
        // Without updated_after every item passes; with several, the last one in the query wins.
        long after = Long.MIN_VALUE;
        if (query != null) for (String p : query.split("&")) {
            if (!p.startsWith("updated_after=")) continue;
            try {
                after = Long.parseLong(p.substring(14));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "updated_after must be epoch milliseconds");
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.data.getAsJsonArray("ads")) {
            JsonObject item = e.getAsJsonObject();
            // An item's own "updated" time takes precedence over its publishDate for the filter.
            String updated = item.has("updated") ? item.get("updated").getAsString() : item.get("publishDate").getAsString();
            // Strictly later only: an item updated exactly at updated_after is left out.
            if (parseDate(updated) <= after) continue;
            JsonObject copy = item.deepCopy();
            // "updated" is used for filtering only and is not sent to the app.
            copy.remove("updated");
            out.add(copy);
        }
        return out;
    }

    static long parseDate(String s) {
        // Expects milliseconds and an ISO-8601 zone such as Z or +02:00; a fresh formatter is made
        // per call because SimpleDateFormat instances are not safe to share between threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            // A bad date reaches the app as a 500, since this is not an HttpError.
            throw new IllegalStateException("Bad date in the catalogue: " + s);
        }
    }

    /**
     * The catalogue, read again whenever catalogue.json, api-keys.json or a blob changes. Versions
     * live in the store (versions.json): one starts at 1 and goes up by one each time the content
     * hash of its selector (with foils and texture bytes) or car (with blob bytes) changes.
     */
    private Snapshot catalogue() throws IOException {
        synchronized (lock) {
            File blobDir = new File(dataDir, "blobs");
            File[] blobFiles = blobDir.listFiles();
            if (blobFiles == null) throw new IOException("No blobs folder in " + dataDir);
            // Folds modification time and length of both JSON files, and name, time and length of
            // each blob, into one long; the arithmetic wraps silently on overflow. A missing file
            // counts as 0 for both time and length.
            long stamp = 17;
            for (File f : new File[] {new File(dataDir, "catalogue.json"), new File(dataDir, "api-keys.json")})
                stamp = stamp * 31 + f.lastModified() * 7 + f.length();
            // Blob names are hashed too, so renaming a blob changes the stamp even when its size
            // and time are unchanged.
            for (File f : blobFiles) stamp = stamp * 31 + f.getName().hashCode() + f.lastModified() * 7 + f.length();
            // Unchanged files return the cached Snapshot without reading any blob.
            if (snapshot != null && snapshot.stamp == stamp) return snapshot;
            Snapshot s = new Snapshot();
            s.stamp = stamp;
            s.data = parseFile(new File(dataDir, "catalogue.json")).getAsJsonObject();
            s.secrets = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> e : parseFile(new File(dataDir, "api-keys.json")).getAsJsonObject().entrySet())
                s.secrets.put(e.getKey(), e.getValue().getAsString());
            // Every blob is read fully on each reload to get its size and SHA-1.
            for (File f : blobFiles) {
                byte[] bytes = Files.readAllBytes(f.toPath());
                s.blobSize.put(f.getName(), (long) bytes.length);
                s.blobSha1.put(f.getName(), hex(digest(bytes)));
            }
            JsonObject versions = storeFile("versions.json").isFile() ? parseFile(storeFile("versions.json")).getAsJsonObject() : new JsonObject();
            for (JsonElement e : s.data.getAsJsonArray("selectors")) {
                JsonObject sel = e.getAsJsonObject();
                // A selector's content is its JSON text plus key=sha pairs of each texture and its
                // imageLogo, so editing the catalogue entry or any of those blob files bumps its
                // version.
                StringBuilder h = new StringBuilder(sel.toString());
                for (JsonElement f : sel.getAsJsonArray("foils"))
                    for (Map.Entry<String, JsonElement> t : f.getAsJsonObject().getAsJsonObject("textures").entrySet())
                        h.append(blobHash(s, t.getValue().getAsString()));
                h.append(blobHash(s, sel.get("imageLogo").getAsString()));
                version(s, versions, "selector:" + sel.get("id").getAsLong(), h.toString());
            }
            for (JsonElement e : s.data.getAsJsonArray("cars")) {
                StringBuilder h = new StringBuilder(e.toString());
                for (String b : carBlobs(e.getAsJsonObject())) h.append(blobHash(s, b));
                version(s, versions, "car:" + e.getAsJsonObject().get("id").getAsLong(), h.toString());
            }
            // Ads get no version; this loop only makes the reload fail on an unparsable
            // publishDate or a thumbnail or picture naming a missing blob.
            for (JsonElement e : s.data.getAsJsonArray("ads")) {
                JsonObject item = e.getAsJsonObject();
                parseDate(item.get("publishDate").getAsString());
                for (String k : new String[] {"thumbnail", "picture"}) if (item.has(k)) blobHash(s, item.get(k).getAsString());
            }
            // Rewritten on every reload; entries for selectors or cars no longer in the catalogue
            // stay in the file.
            writeStore("versions.json", versions);
            // Published only after every check passed, so a failed reload leaves the previous
            // snapshot in use.
            snapshot = s;
            return s;
        }
    }

    private static String blobHash(Snapshot s, String key) {
        // A missing blob throws IllegalStateException, which aborts the whole reload.
        String sha = s.blobSha1.get(key);
        if (sha == null) throw new IllegalStateException("The catalogue names a missing blob: " + key);
        return key + "=" + sha;
    }

    /**
     * An item seen for the first time gets version 1 with its hash; a changed hash stores version
     * + 1, so a car at 2 whose content changes becomes 3, and an unchanged hash keeps its number.
     */
    private static void version(Snapshot s, JsonObject versions, String key, String content) {
        String hash = hex(digest(content.getBytes(StandardCharsets.UTF_8)));
        JsonObject v = versions.has(key) ? versions.getAsJsonObject(key) : null;
        if (v == null || !v.get("hash").getAsString().equals(hash)) {
            JsonObject nv = new JsonObject();
            nv.addProperty("hash", hash);
            nv.addProperty("version", v == null ? 1 : v.get("version").getAsLong() + 1);
            versions.add(key, nv);
            v = nv;
        }
        s.versions.put(key, v.get("version").getAsLong());
    }

    // ---- store and I/O helpers ------------------------------------------------------------

    private File storeFile(String name) { return new File(storeDir, name); }

    private JsonArray readStore(String name) throws IOException {
        File f = storeFile(name);
        // A store file that doesn't exist yet reads as an empty array.
        return f.isFile() ? parseFile(f).getAsJsonArray() : new JsonArray();
    }

    private void append(String name, JsonObject entry) throws IOException {
        // Each append rereads and rewrites the whole file; callers hold lock so no two appends
        // lose an entry.
        JsonArray all = readStore(name);
        all.add(entry);
        writeStore(name, all);
    }

    /** Writes through a temporary file and a rename, so a reader never sees half a file. Callers hold lock. */
    private void writeStore(String name, JsonElement value) throws IOException {
        // The temporary file sits beside the target, so the rename stays within one folder.
        File tmp = storeFile(name + ".tmp");
        Files.write(tmp.toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), storeFile(name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static JsonElement parseFile(File f) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private void sendBlob(HttpExchange ex, String key) throws IOException {
        File f = new File(new File(dataDir, "blobs"), key);
        // Keys failing BLOB_KEY and keys with no file get the same 404.
        if (!BLOB_KEY.matcher(key).matches() || !f.isFile()) throw new HttpError(404, "No blob " + key);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // PNG files carry the letters "PNG" at bytes 1 to 3, so those files are sent as image/png
        // and all others as raw bytes.
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/octet-stream");
        send(ex, 200, bytes);
    }

    private static JsonElement body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads until the stream signals its end, so the whole body is held in memory.
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // An empty or blank body is JsonNull, which callers treat as "no object" rather than a
        // parse error.
        if (text.trim().isEmpty()) return JsonNull.INSTANCE;
        try {
            return new JsonParser().parse(text);
        } catch (RuntimeException e) {
            throw new HttpError(400, "The body is not JSON");
        }
    }

    private static JsonObject bodyObject(HttpExchange ex) throws IOException {
        JsonElement b = body(ex);
        if (!b.isJsonObject()) throw new HttpError(400, "The body must be a JSON object");
        return b.getAsJsonObject();
    }

    private static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Absent and JSON-null values both read as ""; numbers and booleans come back as their
        // text.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * True for true, any non-zero number, the string "true" in any case, and the string "1";
     * "yes", objects and arrays count as false.
     */
    private static boolean truthy(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        return p.getAsString().equalsIgnoreCase("true") || p.getAsString().equals("1");
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static JsonObject find(JsonArray items, long id, String what) {
        // Returns the live element from the array, so changes to it are changes to the stored
        // data; no match is a 404.
        for (JsonElement e : items) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new HttpError(404, "No " + what + " " + id);
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Non-numeric ids answer 404, the same status as an unknown id.
            throw new HttpError(404, "Not an id: " + s);
        }
    }

    private static void requireMethod(String method, String allowed) {
        if (!method.equals(allowed)) throw new HttpError(405, "Method not allowed");
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // The mask turns a negative byte into 0..255, so -1 prints as "ff".
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Responses are compact JSON because toString is used, not the pretty-printing gson.
     */
    private void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        try {
            send(ex, status, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length, so an empty answer must not use it.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
