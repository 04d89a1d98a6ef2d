/*
 * Holds a media id and its resource list, copied at construction, and answers count, index and
 * iteration queries from that copy.
 */
package so.ems.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;

/**
 * The media info that the server sends back for a media id.
 */
public class MultimediaInfoImpl implements MultimediaInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final Number mediaId;

    private final List<EMSResourceInfo> resources;

    public MultimediaInfoImpl(Number mediaId, List<EMSResourceInfo> resources) {

        this.mediaId = mediaId;
        // The copy keeps later changes to the caller's list out; a null list throws
        // NullPointerException here.
        this.resources = new ArrayList<EMSResourceInfo>(resources);
    }

    @Override
    public Number getMediaId() {

        return mediaId;
    }

    @Override
    public int getResourceCount() {

        return resources.size();
    }

    @Override
    public EMSResourceInfo getResourceInfo(int index) {

        // An index outside 0 to count minus one throws IndexOutOfBoundsException.
        return resources.get(index);
    }

    @Override
    public Iterator<EMSResourceInfo> getResources() {

        return resources.iterator();
    }
}
