package so.ems.impl;

import java.io.Serializable;

import so.ems.VTId;

/**
 * The id of a view-mode transaction: it only looks, so it gets no media id from the server.
 */
public class ViewVTId extends VTId {

    private static final long serialVersionUID = 1L;

    /**
     * Takes the same arguments as VTId; only the subtype marks view mode.
     */
    public ViewVTId(String binderName, Serializable serializableObject) {

        super(binderName, serializableObject);
    }
}
