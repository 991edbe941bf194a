// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * The builder writes into one instance that build returns; no field is checked, and the values
 * cannot be read back.
 */
public class ChannelsTimelineRequest {

    private Long limit;
    private String sinceId;
    private String untilId;
    private String channelId;

    public static ChannelsTimelineRequestBuilder builder() {
        return new ChannelsTimelineRequestBuilder();
    }

    public static final class ChannelsTimelineRequestBuilder implements PagingBuilder<ChannelsTimelineRequestBuilder> {

        private final ChannelsTimelineRequest request = new ChannelsTimelineRequest();

        @Override
        public ChannelsTimelineRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public ChannelsTimelineRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public ChannelsTimelineRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public ChannelsTimelineRequestBuilder channelId(String channelId) {
            request.channelId = channelId;
            return this;
        }

        public ChannelsTimelineRequest build() {
            return request;
        }
    }
}
