// Stand-in for bsky.social's data: accounts, their repositories of records, blobs, chat conversations and video jobs, in memory.
package com.fennoria.stubs.bluesky;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

final class Store {

    static final class Account {
        final String did;
        final String handle;
        final String email;
        final String password;
        final Instant createdAt;
        JsonArray preferences = new JsonArray();
        final Set<String> liveRefreshTokens = new LinkedHashSet<>();
        final Map<String, Long> rotatedRefreshTokens = new HashMap<>();

        Account(String did, String handle, String email, String password, Instant createdAt) {
            this.did = did;
            this.handle = handle;
            this.email = email;
            this.password = password;
            this.createdAt = createdAt;
        }
    }

    static final class Rec {
        final String uri;
        final String did;
        final String collection;
        final String rkey;
        final String cid;
        final JsonObject value;
        final long seq;
        final Instant indexedAt;

        Rec(String did, String collection, String rkey, JsonObject value, long seq, Instant indexedAt) {
            this.uri = "at://" + did + "/" + collection + "/" + rkey;
            this.did = did;
            this.collection = collection;
            this.rkey = rkey;
            this.value = value;
            // The cid here comes from the record's JSON text, whereas a real repository hashes the
            // record's DAG-CBOR encoding, so the values will not match real CIDs for the same
            // record.
            this.cid = Ids.cid(value.toString());
            this.seq = seq;
            this.indexedAt = indexedAt;
        }

        /** The uri of the record this one points at (likes, reposts), or the did (follows, blocks, list items). */
        String subject() {
            JsonElement s = value.get("subject");
            if (s == null || s.isJsonNull()) return null;
            if (s.isJsonPrimitive()) return s.getAsString();
            JsonElement uri = s.getAsJsonObject().get("uri");
            return uri == null ? null : uri.getAsString();
        }

        String str(String name) {
            JsonElement e = value.get(name);
            return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
        }
    }

    static final class Blob {
        final byte[] bytes;
        final String mimeType;

        Blob(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    static final class Message {
        final String id;
        final String rev;
        final String sender;
        final JsonObject input;
        final Instant sentAt;
        final Set<String> deletedFor = new LinkedHashSet<>();

        Message(String id, String rev, String sender, JsonObject input, Instant sentAt) {
            this.id = id;
            this.rev = rev;
            this.sender = sender;
            this.input = input;
            this.sentAt = sentAt;
        }
    }

    static final class Convo {
        final String id;
        final List<String> members;
        final List<Message> messages = new ArrayList<>();
        final Set<String> mutedBy = new LinkedHashSet<>();
        final Map<String, String> lastReadRev = new HashMap<>();
        String rev;

        Convo(String id, List<String> members, String rev) {
            this.id = id;
            this.members = members;
            this.rev = rev;
        }
    }

    /** One entry of a member's chat log (chat.bsky.convo.getLog). */
    static final class LogEntry {
        final String rev;
        final String type;
        final String convoId;
        final Message message;
        final String forDid;

        LogEntry(String rev, String type, String convoId, Message message, String forDid) {
            this.rev = rev;
            this.type = type;
            this.convoId = convoId;
            this.message = message;
            this.forDid = forDid;
        }
    }

    static final class VideoJob {
        final String jobId;
        final String did;
        final JsonObject blob;
        final Instant createdAt;

        VideoJob(String jobId, String did, JsonObject blob, Instant createdAt) {
            this.jobId = jobId;
            this.did = did;
            this.blob = blob;
            this.createdAt = createdAt;
        }
    }

    final String pdsUrl;
    final String pdsDid;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final TreeMap<Long, Rec> records = new TreeMap<>();
    final Map<String, Rec> byUri = new HashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, Convo> convos = new LinkedHashMap<>();
    final List<LogEntry> chatLog = new ArrayList<>();
    final Map<String, VideoJob> videoJobs = new LinkedHashMap<>();
    private long seq;
    private Instant clock = Instant.EPOCH;

    Store(String pdsUrl) {
        this.pdsUrl = pdsUrl;
        this.pdsDid = "did:web:" + java.net.URI.create(pdsUrl).getHost();
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Times as Bluesky writes them: UTC with milliseconds, e.g. 2024-05-01T12:34:56.789Z. */
    static String time(Instant t) {
        return TIME.format(t);
    }

    /** The time of a new entry: now (to the millisecond), but always later than the entry before, so order and time agree. */
    Instant now() {
        Instant t = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (!t.isAfter(clock)) t = clock.plusMillis(1);
        clock = t;
        return t;
    }

    Account account(String handleOrDid) {
        if (handleOrDid == null) return null;
        String key = handleOrDid.startsWith("@") ? handleOrDid.substring(1) : handleOrDid;
        Account a = accounts.get(key);
        if (a != null) return a;
        for (Account x : accounts.values()) {
            // Matching a handle ignores case, and an email is also accepted, which lets
            // createSession take an email as its identifier. ServerApi's resolveHandle uses this
            // same lookup.
            if (x.handle.equalsIgnoreCase(key) || (x.email != null && x.email.equalsIgnoreCase(key))) return x;
        }
        return null;
    }

    Account createAccount(String handle, String password, Instant createdAt) {
        Account a = new Account(Ids.plcDid(handle), handle, handle.split("\\.")[0] + "@example.com", password, createdAt);
        accounts.put(a.did, a);
        return a;
    }

    Rec put(String did, String collection, String rkey, JsonObject value) {
        if (!value.has("$type")) value.addProperty("$type", collection);
        Rec old = find(did, collection, rkey);
        if (old != null) remove(old);
        Rec r = new Rec(did, collection, rkey == null ? Ids.tid() : rkey, value, ++seq, now());
        records.put(r.seq, r);
        byUri.put(r.uri, r);
        return r;
    }

    void remove(Rec r) {
        records.remove(r.seq);
        byUri.remove(r.uri);
    }

    Rec find(String did, String collection, String rkey) {
        return byUri.get("at://" + did + "/" + collection + "/" + rkey);
    }

    Rec find(String uri) {
        if (uri == null) return null;
        Rec r = byUri.get(uri);
        if (r != null) return r;
        // at://handle/... names the same record as at://did/...
        String[] p = uri.replaceFirst("^at://", "").split("/");
        Account a = p.length == 3 ? account(p[0]) : null;
        return a == null ? null : find(a.did, p[1], p[2]);
    }

    /** Records of a collection, newest first, that pass the filter. */
    List<Rec> list(String collection, Predicate<Rec> filter) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : records.descendingMap().values()) {
            if (r.collection.equals(collection) && filter.test(r)) out.add(r);
        }
        return out;
    }

    /** The first record of a collection by did whose subject is the given uri or did. */
    Rec by(String did, String collection, String subject) {
        if (did == null) return null;
        for (Rec r : records.descendingMap().values()) {
            if (r.did.equals(did) && r.collection.equals(collection) && subject.equals(r.subject())) return r;
        }
        return null;
    }

    int count(String collection, Predicate<Rec> filter) {
        return list(collection, filter).size();
    }

    String putBlob(byte[] bytes, String mimeType) {
        String cid = Ids.cid(bytes, true);
        blobs.put(cid, new Blob(bytes, mimeType));
        return cid;
    }

    JsonObject blobRef(String cid) {
        Blob b = blobs.get(cid);
        JsonObject blob = new JsonObject();
        blob.addProperty("$type", "blob");
        JsonObject ref = new JsonObject();
        ref.addProperty("$link", cid);
        blob.add("ref", ref);
        blob.addProperty("mimeType", b.mimeType);
        blob.addProperty("size", b.bytes.length);
        return blob;
    }

    boolean blocks(String did, String other) {
        return by(did, "app.bsky.graph.block", other) != null;
    }

    boolean follows(String did, String other) {
        return by(did, "app.bsky.graph.follow", other) != null;
    }

    List<Convo> convosOf(String did) {
        List<Convo> out = new ArrayList<>();
        for (Convo c : convos.values()) if (c.members.contains(did)) out.add(c);
        out.sort(Comparator.comparing((Convo c) -> c.rev).reversed());
        return out;
    }

    // ---- seeded data ------------------------------------------------------------------------

    static final String MODERATION_DID = "did:plc:ar7c4by46qjdydhdevvrndac";

    /**
     * Two people who follow each other, with a few posts, a reply, a like and a repost; a feed
     * generator and a labeler; everyone signs in with the password "password".
     */
    void seed() {
        Instant t0 = Instant.now().minusSeconds(3600);
        Account alice = createAccount(BlueskyServer.ALICE, BlueskyServer.PASSWORD, t0);
        Account bob = createAccount(BlueskyServer.BOB, BlueskyServer.PASSWORD, t0);
        Account mod = new Account(MODERATION_DID, "moderation.bsky.app", null, null, t0);
        accounts.put(mod.did, mod);

        put(alice.did, "app.bsky.actor.profile", "self", json("{\"displayName\":\"Alice\",\"description\":\"Hello, I'm Alice.\"}"));
        put(bob.did, "app.bsky.actor.profile", "self", json("{\"displayName\":\"Bob\",\"description\":\"Bob here.\"}"));
        put(mod.did, "app.bsky.actor.profile", "self", json("{\"displayName\":\"Bluesky Moderation Service\"}"));
        put(mod.did, "app.bsky.labeler.service", "self", json("{\"policies\":{\"labelValues\":[\"!hide\",\"!warn\",\"porn\",\"sexual\",\"nudity\",\"graphic-media\"]},\"createdAt\":\"" + time(t0) + "\"}"));
        put(alice.did, "chat.bsky.actor.declaration", "self", json("{\"allowIncoming\":\"all\"}"));

        put(alice.did, "app.bsky.graph.follow", null, subject(bob.did));
        put(bob.did, "app.bsky.graph.follow", null, subject(alice.did));

        Rec a1 = put(alice.did, "app.bsky.feed.post", null, post("Good morning, Bluesky!"));
        Rec b1 = put(bob.did, "app.bsky.feed.post", null, post("First post from Bob."));
        JsonObject reply = post("Morning, Alice!");
        JsonObject ref = strongRef(a1);
        JsonObject replyRef = new JsonObject();
        replyRef.add("root", ref);
        replyRef.add("parent", ref);
        reply.add("reply", replyRef);
        put(bob.did, "app.bsky.feed.post", null, reply);
        put(bob.did, "app.bsky.feed.like", null, subjectRef(a1));
        put(alice.did, "app.bsky.feed.repost", null, subjectRef(b1));
        put(alice.did, "app.bsky.feed.post", null, post("Writing a few notes today."));

        Rec gen = put(bob.did, "app.bsky.feed.generator", "everything",
                json("{\"did\":\"" + pdsDid + "\",\"displayName\":\"Everything\",\"description\":\"Every post, newest first.\"}"));
        for (Account a : new Account[]{alice, bob}) {
            a.preferences = JsonParser.parseString("[{\"$type\":\"app.bsky.actor.defs#savedFeedsPrefV2\",\"items\":["
                    + "{\"id\":\"" + Ids.tid() + "\",\"type\":\"timeline\",\"value\":\"following\",\"pinned\":true},"
                    + "{\"id\":\"" + Ids.tid() + "\",\"type\":\"feed\",\"value\":\"" + gen.uri + "\",\"pinned\":true}]}]").getAsJsonArray();
        }
    }

    private JsonObject post(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("$type", "app.bsky.feed.post");
        o.addProperty("text", text);
        o.addProperty("createdAt", time(now()));
        JsonArray langs = new JsonArray();
        langs.add("en");
        o.add("langs", langs);
        return o;
    }

    private JsonObject subject(String did) {
        JsonObject o = new JsonObject();
        o.addProperty("subject", did);
        o.addProperty("createdAt", time(now()));
        return o;
    }

    private JsonObject subjectRef(Rec r) {
        JsonObject o = new JsonObject();
        o.add("subject", strongRef(r));
        o.addProperty("createdAt", time(now()));
        return o;
    }

    static JsonObject strongRef(Rec r) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", r.uri);
        o.addProperty("cid", r.cid);
        return o;
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
