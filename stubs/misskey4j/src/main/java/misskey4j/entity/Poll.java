// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Poll {

    private java.util.List<Choice> choices;
    private String expiresAt;

    public java.util.List<Choice> getChoices() {
        return choices;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public static class Choice {

        private String text;
        private Long votes;
        private boolean isVoted;

        public String getText() {
            return text;
        }

        public Long getVotes() {
            return votes;
        }

        public boolean getVoted() {
            return isVoted;
        }
    }
}
