// Stand-in for the Bluesky chat service (chat.bsky.convo, reached through the PDS with Atproto-Proxy: did:web:api.bsky.chat#bsky_chat).
package com.fennoria.stubs.bluesky;

import com.fennoria.stubs.bluesky.BlueskyServer.Handler;
import com.fennoria.stubs.bluesky.Store.Account;
import com.fennoria.stubs.bluesky.Store.Convo;
import com.fennoria.stubs.bluesky.Store.LogEntry;
import com.fennoria.stubs.bluesky.Store.Message;
import com.fennoria.stubs.bluesky.Store.Rec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class ChatApi {
    private static final int MAX_TEXT = 1000;

    private final Store store;
    private final Views views;

    ChatApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    void register(Map<String, Handler> h) {
        h.put("chat.bsky.convo.getConvo", c -> convoAnswer(convo(c, c.required("convoId")), c.me()));
        h.put("chat.bsky.convo.getConvoForMembers", this::getConvoForMembers);
        h.put("chat.bsky.convo.listConvos", this::getListConvos);
        h.put("chat.bsky.convo.getMessages", this::getMessages);
        h.put("chat.bsky.convo.sendMessage", this::sendMessage);
        h.put("chat.bsky.convo.updateRead", this::updateRead);
        h.put("chat.bsky.convo.muteConvo", c -> mute(c, true));
        h.put("chat.bsky.convo.unmuteConvo", c -> mute(c, false));
        h.put("chat.bsky.convo.deleteMessageForSelf", this::deleteMessageForSelf);
        h.put("chat.bsky.convo.getLog", this::getLog);
    }

    private Convo convo(Call c, String id) {
        Convo convo = store.convos.get(id);
        if (convo == null || !convo.members.contains(c.me())) throw Call.invalid("Convo not found");
        return convo;
    }

    private JsonObject convoAnswer(Convo convo, String me) {
        JsonObject o = new JsonObject();
        o.add("convo", convoView(convo, me));
        return o;
    }

    private JsonObject convoView(Convo convo, String me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", convo.id);
        o.addProperty("rev", convo.rev);
        JsonArray members = new JsonArray();
        for (String did : convo.members) members.add(views.profileBasic(store.accounts.get(did), me));
        o.add("members", members);
        if (!convo.messages.isEmpty()) o.add("lastMessage", messageView(convo.messages.get(convo.messages.size() - 1), me));
        o.addProperty("muted", convo.mutedBy.contains(me));
        String read = convo.lastReadRev.get(me);
        int unread = 0;
        for (Message m : convo.messages) {
            if (!m.sender.equals(me) && !m.deletedFor.contains(me) && (read == null || m.rev.compareTo(read) > 0)) unread++;
        }
        o.addProperty("unreadCount", unread);
        return o;
    }

    private JsonObject messageView(Message m, String me) {
        boolean deleted = m.deletedFor.contains(me);
        JsonObject o = Views.typed(deleted ? "chat.bsky.convo.defs#deletedMessageView" : "chat.bsky.convo.defs#messageView");
        o.addProperty("id", m.id);
        o.addProperty("rev", m.rev);
        if (!deleted) {
            o.addProperty("text", Views.str(m.input, "text"));
            if (m.input.has("facets")) o.add("facets", m.input.get("facets"));
            if (m.input.has("embed")) {
                JsonObject embed = views.embedView(m.input.getAsJsonObject("embed"), m.sender, me, true);
                if (embed != null) o.add("embed", embed);
            }
        }
        JsonObject sender = new JsonObject();
        sender.addProperty("did", m.sender);
        o.add("sender", sender);
        o.addProperty("sentAt", Store.time(m.sentAt));
        return o;
    }

    /** The conversation of the signed-in account with the given members; started here when there is none yet. */
    private Object getConvoForMembers(Call c) {
        String me = c.me();
        TreeSet<String> dids = new TreeSet<>();
        dids.add(me);
        // Neither an empty members list nor more than ten members is rejected here. The chat
        // service's getConvoForMembers accepts 1 to 10 members and answers an InvalidRequest error
        // otherwise.
        for (String m : c.params("members")) {
            Account a = store.account(m);
            if (a == null) throw Call.invalid("Account not found: " + m);
            dids.add(a.did);
        }
        List<String> members = new ArrayList<>(dids);
        for (Convo convo : store.convos.values()) {
            if (new TreeSet<>(convo.members).equals(dids)) return convoAnswer(convo, me);
        }
        for (String did : members) {
            if (!did.equals(me) && !acceptsFrom(did, me)) throw Call.invalid("recipient has disabled incoming messages");
        }
        String rev = Ids.tid();
        Convo convo = new Convo(Ids.tid(), members, rev);
        store.convos.put(convo.id, convo);
        store.chatLog.add(new LogEntry(rev, "chat.bsky.convo.defs#logBeginConvo", convo.id, null, null));
        return convoAnswer(convo, me);
    }

    /** The recipient's chat.bsky.actor.declaration: "all", "none", or (the default) "following". */
    private boolean acceptsFrom(String recipient, String sender) {
        if (views.hidden(recipient, sender)) return false;
        Rec declaration = store.find(recipient, "chat.bsky.actor.declaration", "self");
        String allow = declaration == null || declaration.str("allowIncoming") == null ? "following" : declaration.str("allowIncoming");
        if (allow.equals("all")) return true;
        return allow.equals("following") && store.follows(recipient, sender);
    }

    private Object getListConvos(Call c) {
        String me = c.me();
        JsonArray out = new JsonArray();
        String cursor = AppViewApi.page(store.convosOf(me), convo -> convo.rev, c, 50, convo -> convoView(convo, me), out);
        JsonObject o = new JsonObject();
        if (cursor != null) o.addProperty("cursor", cursor);
        o.add("convos", out);
        return o;
    }

    private Object getMessages(Call c) {
        String me = c.me();
        Convo convo = convo(c, c.required("convoId"));
        List<Message> newestFirst = new ArrayList<>(convo.messages);
        Collections.reverse(newestFirst);
        JsonArray out = new JsonArray();
        String cursor = AppViewApi.page(newestFirst, m -> m.rev, c, 50, m -> messageView(m, me), out);
        JsonObject o = new JsonObject();
        if (cursor != null) o.addProperty("cursor", cursor);
        o.add("messages", out);
        return o;
    }

    private Object sendMessage(Call c) {
        String me = c.me();
        Convo convo = convo(c, c.bodyString("convoId"));
        JsonElement message = c.body().get("message");
        if (message == null || !message.isJsonObject() || Views.str(message.getAsJsonObject(), "text") == null) {
            throw Call.invalid("Input/message must have the property \"text\"");
        }
        JsonObject input = message.getAsJsonObject().deepCopy();
        // This stub counts Unicode code points, so an emoji built from several code points counts
        // as several. The Bluesky chat service limits message text to 1000 graphemes, where such
        // an emoji counts once.
        if (Views.str(input, "text").codePointCount(0, Views.str(input, "text").length()) > MAX_TEXT) {
            throw Call.invalid("Input/message/text must not be longer than " + MAX_TEXT + " graphemes");
        }
        for (String did : convo.members) {
            if (!did.equals(me) && views.hidden(did, me)) throw Call.invalid("block between recipient and sender");
        }
        String rev = Ids.tid();
        Message m = new Message(Ids.tid(), rev, me, input, store.now());
        convo.messages.add(m);
        convo.rev = rev;
        convo.lastReadRev.put(me, rev);
        store.chatLog.add(new LogEntry(rev, "chat.bsky.convo.defs#logCreateMessage", convo.id, m, null));
        return messageView(m, me);
    }

    /** Marks the conversation read up to the given message (or all of it). */
    private Object updateRead(Call c) {
        String me = c.me();
        Convo convo = convo(c, c.bodyString("convoId"));
        String rev = convo.rev;
        JsonElement messageId = c.body().get("messageId");
        if (messageId != null && !messageId.isJsonNull()) {
            rev = null;
            for (Message m : convo.messages) if (m.id.equals(messageId.getAsString())) rev = m.rev;
            if (rev == null) throw Call.invalid("Message not found");
        }
        convo.lastReadRev.put(me, rev);
        return convoAnswer(convo, me);
    }

    private Object mute(Call c, boolean mute) {
        String me = c.me();
        Convo convo = convo(c, c.bodyString("convoId"));
        if (mute) convo.mutedBy.add(me);
        else convo.mutedBy.remove(me);
        return convoAnswer(convo, me);
    }

    private Object deleteMessageForSelf(Call c) {
        String me = c.me();
        Convo convo = convo(c, c.bodyString("convoId"));
        String id = c.bodyString("messageId");
        for (Message m : convo.messages) {
            if (m.id.equals(id)) {
                m.deletedFor.add(me);
                store.chatLog.add(new LogEntry(Ids.tid(), "chat.bsky.convo.defs#logDeleteMessage", convo.id, m, me));
                return messageView(m, me);
            }
        }
        throw Call.invalid("Message not found");
    }

    /** What happened in the signed-in account's conversations after the cursor (a rev), oldest first. */
    private Object getLog(Call c) {
        String me = c.me();
        String cursor = c.param("cursor");
        JsonArray logs = new JsonArray();
        String last = cursor;
        for (LogEntry e : store.chatLog) {
            Convo convo = store.convos.get(e.convoId);
            if (!convo.members.contains(me) || (e.forDid != null && !e.forDid.equals(me))) continue;
            if (cursor != null && !cursor.isEmpty() && e.rev.compareTo(cursor) <= 0) continue;
            JsonObject o = Views.typed(e.type);
            o.addProperty("rev", e.rev);
            o.addProperty("convoId", e.convoId);
            if (e.message != null) o.add("message", messageView(e.message, me));
            logs.add(o);
            last = e.rev;
        }
        JsonObject o = new JsonObject();
        if (last != null) o.addProperty("cursor", last);
        o.add("logs", logs);
        return o;
    }
}
