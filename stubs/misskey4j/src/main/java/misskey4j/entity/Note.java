// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Note {

    private String id;
    private String uri;
    private String createdAt;
    private String userId;
    private User user;
    private String text;
    private String cw;
    private String visibility;
    private Boolean localOnly;
    private Long renoteCount;
    private Long repliesCount;
    private java.util.Map<String, Long> reactions;
    private java.util.List<Emoji> reactionEmojis;
    private java.util.List<Emoji> emojis;
    private java.util.List<String> tags;
    private java.util.List<File> files;
    private java.util.List<String> mentions;
    private String myReaction;
    private String replyId;
    private Note reply;
    private String renoteId;
    private Note renote;
    private Poll poll;
    private String channelId;
    private Channel channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUserId() {
        return userId;
    }

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCw() {
        return cw;
    }

    public String getVisibility() {
        return visibility;
    }

    public Boolean getLocalOnly() {
        return localOnly;
    }

    public Long getRenoteCount() {
        return renoteCount;
    }

    public Long getRepliesCount() {
        return repliesCount;
    }

    public java.util.Map<String, Long> getReactions() {
        return reactions;
    }

    public java.util.List<Emoji> getReactionEmojis() {
        return reactionEmojis;
    }

    public java.util.List<Emoji> getEmojis() {
        return emojis;
    }

    public java.util.List<String> getTags() {
        return tags;
    }

    public java.util.List<File> getFiles() {
        return files;
    }

    public java.util.List<String> getMentions() {
        return mentions;
    }

    public String getMyReaction() {
        return myReaction;
    }

    public String getReplyId() {
        return replyId;
    }

    public Note getReply() {
        return reply;
    }

    public String getRenoteId() {
        return renoteId;
    }

    public Note getRenote() {
        return renote;
    }

    public Poll getPoll() {
        return poll;
    }

    public String getChannelId() {
        return channelId;
    }

    public Channel getChannel() {
        return channel;
    }
}
