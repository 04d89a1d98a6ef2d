package so.kernel.core;

import java.io.Serializable;

/**
 * An event sent to the server, or its answer: a data set and the kind of the event.
 */
public class KernelEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataSet dataSet;

    private final int type;

    public KernelEvent(DataSet dataSet, int type) {

        // Neither argument is checked; a null data set is kept as given.
        this.dataSet = dataSet;
        this.type = type;
    }

    public DataSet getCurrentDataSet() {

        return dataSet;
    }

    public int getType() {

        return type;
    }
}
