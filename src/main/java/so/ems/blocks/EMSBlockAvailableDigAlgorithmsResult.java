package so.ems.blocks;

import java.util.List;

/**
 * Answers with the names of the digest algorithms that the server can sign with.
 */
public class EMSBlockAvailableDigAlgorithmsResult extends EMSBlockObject<List> {

    /**
     * For reading: the list is null until readBody fills it. The list is raw, so its elements go
     * unchecked.
     */
    public EMSBlockAvailableDigAlgorithmsResult() {

        this(null);
    }

    public EMSBlockAvailableDigAlgorithmsResult(List availableDigitalAlgorithms) {

        super(AVAILABLE_ALGORITHMS_RESULT, availableDigitalAlgorithms);
    }

    public List getAvailableDigitalAlgorithms() {

        return getObject();
    }
}
