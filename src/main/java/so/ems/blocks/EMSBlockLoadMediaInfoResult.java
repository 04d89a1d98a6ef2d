/*
 * Carries the media info back to a load media info request as one serialized object.
 */
package so.ems.blocks;

import so.ems.MultimediaInfo;

/**
 * Answers a load media info request.
 */
public class EMSBlockLoadMediaInfoResult extends EMSBlockObject<MultimediaInfo> {

    /**
     * Starts with null info, which readBody fills in from the wire.
     */
    public EMSBlockLoadMediaInfoResult() {

        this(null);
    }

    public EMSBlockLoadMediaInfoResult(MultimediaInfo multimediaInfo) {

        super(LOAD_MEDIA_INFO_RESULT, multimediaInfo);
    }

    public MultimediaInfo getMultimediaInfo() {

        return getObject();
    }
}
