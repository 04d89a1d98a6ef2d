/*
 * Callback that receives a client transaction when it is freed.
 */
package so.ems.cshared.transporter;

public interface EMSClientTransactionListener {

    void freeTransaction(EMSClientTransaction emsClientTransaction);
}
