// Part of the Twitter stand-in server: media/upload.json (simple upload and INIT/APPEND/FINALIZE/STATUS) and serving the stored media, profile images and banners.
package com.fennoria.stubs.twitter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Locale;

import static com.fennoria.stubs.twitter.Render.obj;

final class MediaApi {

    /** Media that is not attached within a day expires. */
    private static final long EXPIRES_AFTER_SECS = 86400;

    private final Store store;

    MediaApi(Store store) {
        this.store = store;
    }

    /** POST (or GET for STATUS) media/upload.json. Returns null for an empty 204 answer. */
    JsonElement upload(Req req) {
        Store.User me = req.me;
        if (me == null) {
            throw ApiException.unauthorized();
        }
        String command = req.param("command");
        long now = System.currentTimeMillis();
        if (command == null) {
            byte[] data = mediaBytes(req);
            Store.Media m = new Store.Media(store.nextId(), me.id, sniff(data, null), req.param("media_category", "tweet_image"), data.length);
            m.segments.put(0, data);
            finalizeMedia(m, now);
            store.media.put(m.id, m);
            return describe(m, now);
        }
        switch (command.toUpperCase(Locale.ROOT)) {
            case "INIT": {
                long total = req.longParam("total_bytes", -1);
                if (total <= 0) {
                    throw ApiException.missing("total_bytes");
                }
                String type = req.param("media_type");
                if (type == null) {
                    throw ApiException.missing("media_type");
                }
                Store.Media m = new Store.Media(store.nextId(), me.id, type, req.param("media_category", "tweet_image"), total);
                store.media.put(m.id, m);
                return obj("media_id", m.id, "media_id_string", String.valueOf(m.id), "media_key", m.key(), "expires_after_secs", EXPIRES_AFTER_SECS);
            }
            case "APPEND": {
                Store.Media m = ownMedia(req, me);
                if (m.finalizedAt >= 0) {
                    throw new ApiException(400, 324, "Media is already finalized.");
                }
                int index = req.intParam("segment_index", -1);
                if (index < 0 || index > 999) {
                    throw new ApiException(400, 324, "Segment index must be between 0 and 999.");
                }
                m.segments.put(index, mediaBytes(req));
                return null;
            }
            case "FINALIZE": {
                Store.Media m = ownMedia(req, me);
                long size = 0;
                for (byte[] segment : m.segments.values()) {
                    size += segment.length;
                }
                if (size != m.totalBytes) {
                    throw new ApiException(400, 324, "File size mismatch: total_bytes " + m.totalBytes + ", received " + size + ".");
                }
                finalizeMedia(m, now);
                return describe(m, now);
            }
            case "STATUS": {
                Store.Media m = ownMedia(req, me);
                if (m.finalizedAt < 0) {
                    throw new ApiException(400, 324, "Media is not finalized.");
                }
                return describe(m, now);
            }
            default:
                throw new ApiException(400, 44, "command parameter is invalid.");
        }
    }

    private Store.Media ownMedia(Req req, Store.User me) {
        Store.Media m = store.media.get(req.longParam("media_id", -1));
        if (m == null || m.ownerId != me.id) {
            throw new ApiException(400, 324, "Invalid media_id.");
        }
        return m;
    }

    private static byte[] mediaBytes(Req req) {
        Req.Part part = req.files.get("media");
        if (part != null) {
            return part.data;
        }
        String base64 = req.param("media_data");
        if (base64 == null) {
            base64 = req.param("media");
        }
        if (base64 == null) {
            throw ApiException.missing("media");
        }
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * Joins the chunks and reads the picture size. Videos and animated GIFs then go through
     * processing, which fails for a video without an MP4 "ftyp" box or an image that can't be read.
     */
    private static void finalizeMedia(Store.Media m, long now) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] segment : m.segments.values()) {
            out.writeBytes(segment);
        }
        m.segments.clear();
        m.data = out.toByteArray();
        m.finalizedAt = now;
        m.needsProcessing = m.isVideo() || m.isGif();
        if (m.isVideo()) {
            // A video is checked only for the MP4 "ftyp" box at byte 4, no frame is decoded, and
            // it is always reported as 1280×720 whatever its real size. Twitter transcodes
            // uploaded videos and so rejects broken files that only begin correctly.
            if (m.data.length < 12 || !new String(m.data, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("ftyp")) {
                m.failure = "Invalid or Unsupported media";
            }
            m.width = 1280;
            m.height = 720;
            return;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(m.data));
            if (image == null && "image/webp".equals(m.mimeType)) {
                // the JDK reads no WebP: taken as is, size unknown
                return;
            }
            if (image == null) {
                m.failure = "Invalid or Unsupported media";
            } else {
                m.width = image.getWidth();
                m.height = image.getHeight();
            }
        } catch (IOException e) {
            m.failure = "Invalid or Unsupported media";
        }
        if (m.failure != null && !m.needsProcessing) {
            throw new ApiException(400, 324, "Image file is invalid.");
        }
    }

    private static JsonObject describe(Store.Media m, long now) {
        JsonObject o = obj("media_id", m.id, "media_id_string", String.valueOf(m.id), "media_key", m.key(),
                "size", m.data.length, "expires_after_secs", Math.max(0, EXPIRES_AFTER_SECS - (now - m.finalizedAt) / 1000));
        if (m.isVideo()) {
            o.add("video", obj("video_type", m.mimeType));
        } else {
            o.add("image", obj("image_type", m.mimeType, "w", m.width, "h", m.height));
        }
        if (m.needsProcessing) {
            String state = m.state(now);
            JsonObject info = obj("state", state, "progress_percent", m.progress(now));
            if ("pending".equals(state) || "in_progress".equals(state)) {
                info.addProperty("check_after_secs", 1);
            }
            if ("failed".equals(state)) {
                info.add("error", obj("code", 1, "name", "InvalidMedia", "message", m.failure));
            }
            o.add("processing_info", info);
        }
        return o;
    }

    /** Stores an image sent as the multipart file field (profile image or banner). */
    static Store.Media storeImage(Store store, Store.User me, Req req, String field) {
        Req.Part part = req.files.get(field);
        byte[] data;
        if (part != null) {
            data = part.data;
        } else if (req.param(field) != null) {
            data = Base64.getMimeDecoder().decode(req.param(field));
        } else {
            throw ApiException.missing(field);
        }
        Store.Media m = new Store.Media(store.nextId(), me.id, sniff(data, part == null ? null : part.contentType), "profile_image", data.length);
        m.segments.put(0, data);
        finalizeMedia(m, System.currentTimeMillis());
        store.media.put(m.id, m);
        return m;
    }

    /** The type from the file's first bytes; the declared type when they tell nothing. */
    static String sniff(byte[] data, String declared) {
        if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length >= 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[8] == 'W' && data[9] == 'E') {
            return "image/webp";
        }
        if (data.length >= 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            return "video/mp4";
        }
        return declared == null ? "application/octet-stream" : declared;
    }

    // ---- serving

    /** The bytes and type for a GET under /media/, /profile_images/ or /profile_banners/, or null. */
    Object[] serve(String path) {
        String[] parts = path.substring(1).split("/");
        try {
            if (parts[0].equals("media") && parts.length == 2) {
                String name = parts[1];
                if (name.endsWith("_thumb.png")) {
                    Store.Media m = store.media.get(Long.parseLong(name.substring(0, name.length() - "_thumb.png".length())));
                    // The thumbnail is a plain coloured PNG at the media's size, each side capped
                    // at 640, not a frame taken from the video as on Twitter; a media whose size
                    // is unknown (such as a WebP) gives a 1×1 picture.
                    return m == null ? null : new Object[]{placeholder(Math.min(m.width, 640), Math.min(m.height, 640), new Color(0x44, 0x66, 0x99)), "image/png"};
                }
                int dot = name.indexOf('.');
                Store.Media m = store.media.get(Long.parseLong(dot < 0 ? name : name.substring(0, dot)));
                return m == null || m.data == null ? null : new Object[]{m.data, m.mimeType};
            }
            if (parts[0].equals("profile_images") && parts.length == 3) {
                if (parts[1].equals("default")) {
                    return new Object[]{placeholder(400, 400, new Color(0x99, 0xaa, 0xbb)), "image/png"};
                }
                Store.Media m = store.media.get(Long.parseLong(parts[1]));
                return m == null || m.data == null ? null : new Object[]{m.data, m.mimeType};
            }
            if (parts[0].equals("profile_banners") && parts.length >= 3) {
                Store.User u = store.user(Long.parseLong(parts[1]));
                long mediaId = Long.parseLong(parts[2]);
                Store.Media m = store.media.get(mediaId);
                return u == null || u.bannerMediaId != mediaId || m == null ? null : new Object[]{m.data, m.mimeType};
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static byte[] placeholder(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
