/*
 * Row standing in for one status still to be loaded, identified by inReplyToStatusId; id is -1.
 */
package com.fennoria.core.data;

public class OneStatusLoaderListData extends ListData {

    public final long inReplyToStatusId;

    public OneStatusLoaderListData(long inReplyToStatusId) {
        super(Type.ONE_STATUS_LOADER, -1);
        this.inReplyToStatusId = inReplyToStatusId;
    }
}
