package so.ems;

import java.util.Iterator;

/**
 * A media and the resources saved under it.
 */
public interface MultimediaInfo {

    public Number getMediaId();

    public int getResourceCount();

    /**
     * Index runs from 0 to getResourceCount() - 1, as the example reads it.
     */
    public EMSResourceInfo getResourceInfo(int index);

    public Iterator<EMSResourceInfo> getResources();
}
