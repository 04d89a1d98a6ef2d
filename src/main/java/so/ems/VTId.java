package so.ems;

import java.io.Serializable;

/**
 * Names a transaction: the binder it belongs to and a serializable object that the server keeps
 * for it. Two ids are the same when their kind, binder name and the text of their object are.
 */
public class VTId implements Serializable, Comparable<VTId> {

    private static final long serialVersionUID = 1L;

    private final String binderName;

    private final Serializable serializableObject;

    public VTId(String binderName, Serializable serializableObject) {

        this.binderName = binderName;
        this.serializableObject = serializableObject;
    }

    public String getBinderName() {

        return binderName;
    }

    public Serializable getSerializableObject() {

        return serializableObject;
    }

    @Override
    public int compareTo(VTId other) {

        // The class name comes first, so a subclass never equals a plain VTId with the same
        // fields.
        int result = getClass().getName().compareTo(other.getClass().getName());

        if (result == 0) {
            // A null binder name throws a NullPointerException here.
            result = binderName.compareTo(other.binderName);
        }

        if (result == 0) {
            // Objects with the same text are the same id; a null object compares as "null".
            result = String.valueOf(serializableObject).compareTo(String.valueOf(other.serializableObject));
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {

        return obj instanceof VTId && compareTo((VTId) obj) == 0;
    }

    @Override
    public int hashCode() {

        // Uses the same three parts as compareTo, so equal ids hash alike. The newlines keep
        // "a","bc" apart from "ab","c".
        return (getClass().getName() + '\n' + binderName + '\n' + serializableObject).hashCode();
    }

    @Override
    public String toString() {

        return binderName + ":" + serializableObject;
    }
}
