package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A block whose body is one object, sent as its length and its Java serialization.
 */
abstract class EMSBlockObject<T> extends EMSBlock {

    /**
     * Null is written as a serialized null and read back as null.
     */
    private T object;

    protected EMSBlockObject(int type, T object) {

        super(type);
        this.object = object;
    }

    protected T getObject() {

        return object;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {

        writeObject(out, object);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void readBody(DataInputStream in) throws IOException {

        // Unchecked because of erasure: a wrong class shows up as ClassCastException where the
        // getter's result is used, not here.
        object = (T) readObject(in);
    }
}
