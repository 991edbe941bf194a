// Stand-in for bsky.social's PDS (com.atproto.server/identity/repo/sync), the video service (app.bsky.video) and the PLC directory's DID documents.
package com.fennoria.stubs.bluesky;

import com.fennoria.stubs.bluesky.BlueskyServer.Handler;
import com.fennoria.stubs.bluesky.Call.Failure;
import com.fennoria.stubs.bluesky.Store.Account;
import com.fennoria.stubs.bluesky.Store.Rec;
import com.fennoria.stubs.bluesky.Store.VideoJob;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the account, identity, repository, blob and video calls by method name: register maps
 * each name to a handler, and the handlers read and change the shared Store and sign or check
 * tokens through Tokens. All state lives in that Store in memory, so it lasts only as long as the
 * process. A video upload finishes at once, and every job reports itself as completed.
 */
final class ServerApi {
    static final String VIDEO_SERVICE_DID = "did:web:video.bsky.app";
    private static final int MAX_BLOB = 1_000_000;
    private static final int MAX_VIDEO = 100_000_000;
    private static final int DAILY_VIDEOS = 25;
    private static final long DAILY_VIDEO_BYTES = 10_000_000_000L;

    /** Fields each known record type must have (the lexicons' "required"). */
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "app.bsky.feed.post", List.of("text", "createdAt"),
            "app.bsky.feed.like", List.of("subject", "createdAt"),
            "app.bsky.feed.repost", List.of("subject", "createdAt"),
            "app.bsky.graph.follow", List.of("subject", "createdAt"),
            "app.bsky.graph.block", List.of("subject", "createdAt"),
            "app.bsky.graph.list", List.of("name", "purpose", "createdAt"),
            "app.bsky.graph.listitem", List.of("subject", "list", "createdAt"),
            "app.bsky.feed.threadgate", List.of("post", "createdAt"),
            "app.bsky.feed.postgate", List.of("post", "createdAt"));

    private final Store store;
    private final Tokens tokens;
    int accessLifetimeSeconds = 2 * 3600;

    ServerApi(Store store, Tokens tokens) {
        this.store = store;
        this.tokens = tokens;
    }

    void register(Map<String, Handler> h) {
        h.put("com.atproto.server.createSession", this::createSession);
        h.put("com.atproto.server.refreshSession", this::refreshSession);
        h.put("com.atproto.server.getServiceAuth", this::getServiceAuth);
        h.put("com.atproto.identity.resolveHandle", c -> {
            // store.account also matches an email or a handle with a leading @, so this stub
            // resolves those too, unlike the real resolveHandle, which takes only a handle.
            Account a = store.account(c.required("handle"));
            if (a == null) throw Call.invalid("Unable to resolve handle");
            JsonObject o = new JsonObject();
            o.addProperty("did", a.did);
            return o;
        });
        h.put("com.atproto.repo.createRecord", c -> write(c, true));
        h.put("com.atproto.repo.putRecord", c -> write(c, false));
        h.put("com.atproto.repo.deleteRecord", this::deleteRecord);
        h.put("com.atproto.repo.getRecord", this::getRecord);
        h.put("com.atproto.repo.listRecords", this::listRecords);
        h.put("com.atproto.repo.describeRepo", this::describeRepo);
        h.put("com.atproto.repo.uploadBlob", this::uploadBlob);
        h.put("com.atproto.sync.getBlob", c -> {
            Store.Blob b = store.blobs.get(c.required("cid"));
            if (b == null) throw new Failure(400, "BlobNotFound", "Blob not found");
            return b;
        });
        h.put("app.bsky.video.getUploadLimits", this::getUploadLimits);
        h.put("app.bsky.video.uploadVideo", this::uploadVideo);
        h.put("app.bsky.video.getJobStatus", this::getJobStatus);
    }

    // ---- sessions ---------------------------------------------------------------------------

    private Object createSession(Call c) {
        Account a = store.account(c.bodyString("identifier"));
        if (a == null || a.password == null || !a.password.equals(c.bodyString("password"))) {
            throw new Failure(401, "AuthenticationRequired", "Invalid identifier or password");
        }
        return session(a);
    }

    private Object refreshSession(Call c) {
        JsonObject t = c.token(Tokens.REFRESH, true);
        Account a = account(t.get("sub").getAsString());
        String jti = Views.str(t, "jti");
        long now = System.currentTimeMillis();
        if (a.liveRefreshTokens.remove(jti)) {
            a.rotatedRefreshTokens.put(jti, now);
        } else {
            // as on Bluesky's PDS, a just-replaced refresh token still works for a grace period
            Long rotatedAt = a.rotatedRefreshTokens.get(jti);
            if (rotatedAt == null || now - rotatedAt > REFRESH_GRACE_MILLIS) {
                throw new Failure(400, "ExpiredToken", "Token has been revoked");
            }
        }
        return session(a);
    }

    private static final long REFRESH_GRACE_MILLIS = 2 * 60 * 60 * 1000L;

    /** A new session: access and refresh tokens (the refresh token is replaced on use) and the account. */
    private JsonObject session(Account a) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject access = new JsonObject();
        access.addProperty("scope", Tokens.ACCESS);
        access.addProperty("sub", a.did);
        access.addProperty("aud", store.pdsDid);
        access.addProperty("iat", now);
        access.addProperty("exp", now + accessLifetimeSeconds);
        JsonObject refresh = new JsonObject();
        String jti = UUID.randomUUID().toString();
        refresh.addProperty("scope", Tokens.REFRESH);
        refresh.addProperty("sub", a.did);
        refresh.addProperty("aud", store.pdsDid);
        refresh.addProperty("jti", jti);
        refresh.addProperty("iat", now);
        refresh.addProperty("exp", now + 90L * 24 * 3600);
        a.liveRefreshTokens.add(jti);
        JsonObject o = new JsonObject();
        o.addProperty("accessJwt", tokens.sign(access));
        o.addProperty("refreshJwt", tokens.sign(refresh));
        o.addProperty("handle", a.handle);
        o.addProperty("did", a.did);
        o.addProperty("email", a.email);
        // These are fixed values here: the email is always reported as confirmed, email two-factor
        // as off and the account as active, while the real server reports each account's actual
        // state.
        o.addProperty("emailConfirmed", true);
        o.addProperty("emailAuthFactor", false);
        o.add("didDoc", didDoc(a));
        o.addProperty("active", true);
        return o;
    }

    /** The DID document: the handle and this server as the account's PDS (#atproto_pds). */
    JsonObject didDoc(Account a) {
        JsonObject doc = new JsonObject();
        JsonArray context = new JsonArray();
        context.add("https://www.w3.org/ns/did/v1");
        doc.add("@context", context);
        doc.addProperty("id", a.did);
        JsonArray aka = new JsonArray();
        aka.add("at://" + a.handle);
        doc.add("alsoKnownAs", aka);
        JsonArray services = new JsonArray();
        JsonObject pds = new JsonObject();
        pds.addProperty("id", "#atproto_pds");
        pds.addProperty("type", "AtprotoPersonalDataServer");
        pds.addProperty("serviceEndpoint", store.pdsUrl);
        services.add(pds);
        doc.add("service", services);
        return doc;
    }

    /** A short-lived token for another service (the video service), naming the method it may call. */
    private Object getServiceAuth(Call c) {
        String did = c.me();
        long now = System.currentTimeMillis() / 1000;
        long exp = c.param("exp") == null ? now + 60 : Long.parseLong(c.param("exp"));
        if (exp - now > 3600) throw new Failure(400, "BadExpiration", "expiration is too far in the future");
        JsonObject p = new JsonObject();
        p.addProperty("iss", did);
        p.addProperty("aud", c.required("aud"));
        if (c.param("lxm") != null) p.addProperty("lxm", c.param("lxm"));
        p.addProperty("iat", now);
        p.addProperty("exp", exp);
        p.addProperty("jti", UUID.randomUUID().toString());
        JsonObject o = new JsonObject();
        o.addProperty("token", tokens.sign(p));
        return o;
    }

    // ---- repositories -----------------------------------------------------------------------

    private Object write(Call c, boolean create) {
        String me = c.me();
        Account a = store.account(c.bodyString("repo"));
        if (a == null || !a.did.equals(me)) throw Call.invalid("Can only write to your own repo");
        String collection = c.bodyString("collection");
        JsonElement rkeyEl = c.body().get("rkey");
        String rkey = rkeyEl == null || rkeyEl.isJsonNull() ? null : rkeyEl.getAsString();
        if (!create && rkey == null) throw Call.invalid("Input must have the property \"rkey\"");
        JsonElement record = c.body().get("record");
        if (record == null || !record.isJsonObject()) throw Call.invalid("Input must have the property \"record\"");
        JsonObject value = record.getAsJsonObject().deepCopy();
        for (String field : REQUIRED.getOrDefault(collection, List.of())) {
            if (!value.has(field) || value.get(field).isJsonNull()) {
                throw Call.invalid("Invalid " + collection + " record: Record must have the property \"" + field + "\"");
            }
        }
        if (create && rkey != null && store.find(me, collection, rkey) != null) {
            throw Call.invalid("Record already exists: at://" + me + "/" + collection + "/" + rkey);
        }
        Rec r = store.put(me, collection, rkey, value);
        JsonObject o = new JsonObject();
        o.addProperty("uri", r.uri);
        o.addProperty("cid", r.cid);
        JsonObject commit = new JsonObject();
        commit.addProperty("cid", Ids.cid("commit:" + r.uri + r.cid));
        commit.addProperty("rev", Ids.tid());
        o.add("commit", commit);
        // The only check is that the required fields in REQUIRED are present, for those nine
        // collections alone, whereas the real server validates records against their full
        // lexicons. So a well-formed record of any other collection, such as
        // app.bsky.actor.profile, is reported "unknown" here.
        o.addProperty("validationStatus", REQUIRED.containsKey(collection) ? "valid" : "unknown");
        return o;
    }

    private Object deleteRecord(Call c) {
        String me = c.me();
        Account a = store.account(c.bodyString("repo"));
        if (a == null || !a.did.equals(me)) throw Call.invalid("Can only write to your own repo");
        Rec r = store.find(me, c.bodyString("collection"), c.bodyString("rkey"));
        if (r != null) store.remove(r);
        return new JsonObject();
    }

    private Object getRecord(Call c) {
        Account a = repo(c);
        Rec r = store.find(a.did, c.required("collection"), c.required("rkey"));
        if (r == null || (c.param("cid") != null && !c.param("cid").equals(r.cid))) {
            throw new Failure(400, "RecordNotFound", "Could not locate record: at://" + a.did + "/" + c.param("collection") + "/" + c.param("rkey"));
        }
        return recordJson(r);
    }

    /** Records of one collection by record key, newest first (oldest first with reverse=true). */
    private Object listRecords(Call c) {
        Account a = repo(c);
        String collection = c.required("collection");
        boolean reverse = "true".equals(c.param("reverse"));
        String cursor = c.param("cursor");
        int limit = c.limit(50, 100);
        List<Rec> all = store.list(collection, r -> r.did.equals(a.did));
        all.sort((x, y) -> reverse ? x.rkey.compareTo(y.rkey) : y.rkey.compareTo(x.rkey));
        JsonArray records = new JsonArray();
        String last = null;
        boolean more = false;
        for (Rec r : all) {
            if (cursor != null && (reverse ? r.rkey.compareTo(cursor) <= 0 : r.rkey.compareTo(cursor) >= 0)) continue;
            if (records.size() == limit) {
                more = true;
                break;
            }
            records.add(recordJson(r));
            last = r.rkey;
        }
        JsonObject o = new JsonObject();
        if (more) o.addProperty("cursor", last);
        o.add("records", records);
        return o;
    }

    private Object describeRepo(Call c) {
        Account a = repo(c);
        Set<String> collections = new LinkedHashSet<>();
        for (Rec r : store.records.values()) if (r.did.equals(a.did)) collections.add(r.collection);
        JsonObject o = new JsonObject();
        o.addProperty("handle", a.handle);
        o.addProperty("did", a.did);
        o.add("didDoc", didDoc(a));
        JsonArray list = new JsonArray();
        collections.stream().sorted().forEach(list::add);
        o.add("collections", list);
        // This is always true here, while the real server checks whether the handle actually
        // resolves back to this DID.
        o.addProperty("handleIsCorrect", true);
        return o;
    }

    private Object uploadBlob(Call c) {
        c.me();
        if (c.raw.length > MAX_BLOB) throw new Failure(400, "BlobTooLarge", "This file is too large. It is " + c.raw.length + " bytes but the maximum size is " + MAX_BLOB + " bytes.");
        String cid = store.putBlob(c.raw, contentType(c, "application/octet-stream"));
        JsonObject o = new JsonObject();
        o.add("blob", store.blobRef(cid));
        return o;
    }

    private Account repo(Call c) {
        Account a = store.account(c.required("repo"));
        if (a == null) throw Call.invalid("Could not find repo: " + c.param("repo"));
        return a;
    }

    private Account account(String did) {
        Account a = store.accounts.get(did);
        if (a == null) throw new Failure(400, "AccountNotFound", "Account not found");
        return a;
    }

    private static JsonObject recordJson(Rec r) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", r.uri);
        o.addProperty("cid", r.cid);
        o.add("value", r.value);
        return o;
    }

    private static String contentType(Call c, String def) {
        String t = c.exchange.getRequestHeaders().getFirst("Content-Type");
        return t == null || t.isEmpty() ? def : t;
    }

    // ---- video service ----------------------------------------------------------------------

    /** The caller of the video service: the issuer of a service token made for this audience and method. */
    private String serviceCaller(Call c, String aud, String lxm) {
        JsonObject t = c.token(null, true);
        if (!aud.equals(Views.str(t, "aud")) || !lxm.equals(Views.str(t, "lxm")) || Views.str(t, "iss") == null) {
            throw new Failure(401, "AuthenticationRequired", "Bad service token (aud/lxm)");
        }
        return Views.str(t, "iss");
    }

    private Object getUploadLimits(Call c) {
        String did = serviceCaller(c, VIDEO_SERVICE_DID, "app.bsky.video.getUploadLimits");
        int videos = 0;
        long bytes = 0;
        for (VideoJob j : jobsToday(did)) {
            videos++;
            bytes += store.blobs.get(Views.blobCid(j.blob)).bytes.length;
        }
        JsonObject o = new JsonObject();
        o.addProperty("canUpload", videos < DAILY_VIDEOS && bytes < DAILY_VIDEO_BYTES);
        o.addProperty("remainingDailyVideos", DAILY_VIDEOS - videos);
        o.addProperty("remainingDailyBytes", DAILY_VIDEO_BYTES - bytes);
        return o;
    }

    /** Stores the video as a blob of the caller's repo; the job is done once stored, so it answers completed. */
    private Object uploadVideo(Call c) {
        String did = serviceCaller(c, store.pdsDid, "com.atproto.repo.uploadBlob");
        if (!did.equals(c.required("did"))) throw Call.invalid("did does not match the token");
        if (c.raw.length == 0) throw Call.invalid("empty body");
        if (c.raw.length > MAX_VIDEO) throw new Failure(400, "BlobTooLarge", "video is too large");
        String cid = Ids.cid(c.raw, true);
        for (VideoJob j : store.videoJobs.values()) {
            if (j.did.equals(did) && cid.equals(Views.blobCid(j.blob))) {
                JsonObject dup = jobStatus(j);
                dup.addProperty("error", "already_exists");
                dup.addProperty("message", "Video already processed");
                throw new Failure(409, dup);
            }
        }
        if (jobsToday(did).size() >= DAILY_VIDEOS) throw Call.invalid("daily video limit reached");
        store.putBlob(c.raw, contentType(c, "video/mp4"));
        VideoJob job = new VideoJob(UUID.randomUUID().toString(), did, store.blobRef(cid), store.now());
        store.videoJobs.put(job.jobId, job);
        return jobStatus(job);
    }

    private Object getJobStatus(Call c) {
        serviceCaller(c, VIDEO_SERVICE_DID, "app.bsky.video.getJobStatus");
        VideoJob job = store.videoJobs.get(c.required("jobId"));
        if (job == null) throw new Failure(400, "NotFound", "job not found");
        JsonObject o = new JsonObject();
        o.add("jobStatus", jobStatus(job));
        return o;
    }

    private List<VideoJob> jobsToday(String did) {
        Instant since = Instant.now().minusSeconds(24 * 3600);
        List<VideoJob> out = new ArrayList<>();
        for (VideoJob j : store.videoJobs.values()) if (j.did.equals(did) && j.createdAt.isAfter(since)) out.add(j);
        return out;
    }

    private static JsonObject jobStatus(VideoJob job) {
        JsonObject o = new JsonObject();
        o.addProperty("jobId", job.jobId);
        o.addProperty("did", job.did);
        // Every job answers completed at progress 100 as soon as it is stored, whereas the real
        // video service processes uploads and reports intermediate states before it completes.
        o.addProperty("state", "JOB_STATE_COMPLETED");
        o.addProperty("progress", 100);
        o.add("blob", job.blob);
        return o;
    }
}
