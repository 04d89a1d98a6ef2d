/*
 * Client-side transaction that sends request blocks through the transporter's shared channel queue
 * and waits for the answers. Most request methods follow the same steps: build a block with the
 * block factory, tagged with this transaction's ID, put it on the output queue, wait on
 * getInputBlock for the reply with that block's ID, free the block ID, then either throw a
 * RemoteException with the error block's message or cast the reply to the expected result type.
 * The constructor opens the transaction on the server before any request can be made, and
 * freeTransaction closes it. Loading and saving resources do not wait for a reply; they register a
 * listener and return it.
 */
package so.ems.cshared.transporter.def;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.VTId;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult;
import so.ems.blocks.EMSBlockCopyResourceResult;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockLoadMediaInfoResult;
import so.ems.blocks.EMSBlockQueue;
import so.ems.blocks.EMSBlockReserveMediaID;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.cshared.transporter.EMSResourceLoader;
import so.ems.cshared.transporter.EMSResourceUploader;
import so.ems.cshared.transporter.IDGenerator;
import so.ems.impl.ViewVTId;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.util.DebugOutput;
import so.util.collections.EmptyIterator;

/**
 * The transaction implementation on the client side. It provides methods to
 * communicate with the server side.
 * 
 * @see EMSClientTransaction
 */
public class EMSClientTransactionImpl implements EMSClientTransaction {
	/**
	 * Read once when the class loads; the INFO messages in this class are logged only when the
	 * parsed level is 20 or more.
	 */
	static int logLevel = DebugOutput.parseLevel( getLogLevel() );

	private static String getLogLevel() {
		return System.getProperty("so.ems.transport.logLevel");
	}

	private VTId id;
	private int transactionId;
	private EMSBlockQueue queue;
	/**
	 * Sentinel media ID that reserveMediaId returns for view transactions; loadMediaInfo,
	 * loadResource and saveResource compare against it with Integer.equals, so a -1 held in
	 * another Number type, such as a Long, does not match.
	 */
	private static final Number viewMediaId = new Integer(-1);
	/**
	 * Returned by loadMediaInfo for the sentinel ID without asking the server; its resource count
	 * is 0, so getResourceInfo throws for every index.
	 */
	private static final MultimediaInfo emptyMediaInfo = new MultimediaInfo() {
		public Number getMediaId() {
			return viewMediaId;
		}

		public int getResourceCount() {
			return 0;
		}

		public EMSResourceInfo getResourceInfo(int index) {
			throw new IllegalStateException(
					"Can not get resource info for empty multimedia info.");
		}

		@SuppressWarnings("unchecked")
		public Iterator<EMSResourceInfo> getResources() {
			return new EmptyIterator();
		}
	};

	protected EMSClientTransactionImpl(VTId id) throws RemoteException, ServerTemporaryOutException {
		this.id = id;
		// The ID comes from a shared generator and goes back to it in freeTransaction, or here when
		// the server rejects the transaction.
		transactionId = IDGenerator.getInstance().getNewId();
		// The queue is fetched once here, so every request of this transaction goes through the
		// queue that the transporter returns at construction time.
		queue = EMSClientTransporter.getInstance().getEMSChannelQueue();
		try {
			// False opens a new transaction on the server; checkTransaction later sends the same
			// request with true.
			createTransaction(false);
		} catch (RemoteException e) {
			IDGenerator.getInstance().freeID(transactionId);
			throw e;
		}

		if (logLevel >= 20)
			EMSClientChannel.log(EMSClientTransporter.class.getName(),
					Level.INFO,
					"New EMS Transaction with Id = ." + transactionId);
	}

	public Number reserveMediaId() throws RemoteException {
		// View transactions get the sentinel ID locally, so no connection check or server round
		// trip happens for them.
		if (id instanceof ViewVTId) {
			return viewMediaId;
		}

		EMSClientTransporter.getInstance().checkConnection();

		EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
				.createReserveMediaIDBlock(transactionId);
		queue.putOutputBlock(block);

		// Blocks until the reply carrying this block's ID arrives; the block ID goes back to the
		// factory only after the reply is taken.
		EMSBlock result = queue.getInputBlock(block.getId());
		EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

		// An error reply becomes a RemoteException; any other reply is cast, so it must be the
		// result type that matches this request.
		if (result.isErrorBlock()) {
			throw new RemoteException(
					((EMSBlockError) result).getErrorMessage());
		} else
			return ((EMSBlockReserveMediaID) result).getMediaID();
	}

	public MultimediaInfo loadMediaInfo(Number mediaId) throws RemoteException {

		if (viewMediaId.equals(mediaId)) {
			return emptyMediaInfo;
		}

		EMSClientTransporter.getInstance().checkConnection();

		EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
				.createLoadMediaInfoBlock(mediaId, transactionId);

		queue.putOutputBlock(block);

		EMSBlock result = queue.getInputBlock(block.getId());
		EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

		if (result.isErrorBlock()) {
			throw new RemoteException(
					((EMSBlockError) result).getErrorMessage());
		} else
			return ((EMSBlockLoadMediaInfoResult) result).getMultimediaInfo();
	}

	public EMSResourceLoader loadResource(MultimediaInfo mediaInfo,
			EMSResourceInfo resourceInfo) throws RemoteException {
		if (viewMediaId.equals(mediaInfo.getMediaId())) {
			throw new IllegalStateException(
					"Can not load resource for an empty multimedia info."
							+ " Something wrong done in view mode.");
		}

		EMSClientTransporter.getInstance().checkConnection();

		// No reply is awaited here; the loader is registered under the block ID before the block
		// is queued, so replies for that ID already have a listener when they arrive.
		try {
			EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
					.createLoadResourceBlock(resourceInfo, transactionId);
			int blockID = block.getId();

			EMSResourceLoaderImpl resourceLoader = new EMSResourceLoaderImpl(
					queue, blockID, transactionId);
			queue.registerBlockListener(block.getId(), resourceLoader);
			queue.putOutputBlock(block);

			return resourceLoader;
		} catch (IOException e) {
			Logger.getLogger(EMSClientChannel.class.getName()).log(
					Level.WARNING, "", e);
		}

		// Reached only when creating the block throws an IOException; the failure is logged and
		// the caller gets null.
		return null;
	}

	public EMSResourceUploader saveResource(MultimediaInfo mediaInfo,
			EMSResourceInfo resourceInfo, File file) throws RemoteException {
		if (viewMediaId.equals(mediaInfo.getMediaId())) {
			throw new IllegalStateException(
					"Can not save resource for an empty multimedia info."
							+ " Something wrong done in view mode.");
		}

		EMSClientTransporter.getInstance().checkConnection();

		try {
			EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
					.createSaveResourceBlock(resourceInfo, transactionId);
			int blockID = block.getId();

			EMSResourceUploaderImpl resourceUploader = new EMSResourceUploaderImpl(
					file, queue, blockID, transactionId);
			// Same order as in loadResource: the uploader, which holds the file, is registered
			// under the block ID before the request block is queued.
			queue.registerBlockListener(blockID, resourceUploader);
			queue.putOutputBlock(block);

			return resourceUploader;
		} catch (IOException e) {
			Logger.getLogger(EMSClientChannel.class.getName()).log(
					Level.WARNING, "", e);
		}

		return null;
	}

	/**
	 * Unlike loading and saving, there is no check for the sentinel media ID before the request
	 * goes out.
	 */
	public Number copyResource(String oldMediaId, EMSResourceInfo resourceInfo)
			throws RemoteException {
		EMSClientTransporter.getInstance().checkConnection();

		try {
			EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
					.createCopyResourceBlock(oldMediaId, resourceInfo,
							transactionId);
			queue.putOutputBlock(block);

			EMSBlock result = queue.getInputBlock(block.getId());
			EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

			if (result.isErrorBlock()) {
				throw new RemoteException(
						((EMSBlockError) result).getErrorMessage());
			} else
				return ((EMSBlockCopyResourceResult) result).getResourceId();
		} catch (RemoteException e) {
			// the server's error goes to the caller; a RemoteException is an IOException too
			throw e;
		} catch (IOException e) {
			Logger.getLogger(EMSClientChannel.class.getName()).log(
					Level.WARNING, "", e);
		}

		// Reached only for an IOException that is not a RemoteException; it is logged and the
		// caller gets null instead of a resource ID.
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<String> getAvailableDigitAlgorithms() throws RemoteException {
		EMSClientTransporter.getInstance().checkConnection();

		EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
				.createAvailableDigAlgorithms(transactionId);
		queue.putOutputBlock(block);

		EMSBlock result = queue.getInputBlock(block.getId());
		EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

		if (result.isErrorBlock()) {
			throw new RemoteException(
					((EMSBlockError) result).getErrorMessage());
		} else
			return ((EMSBlockAvailableDigAlgorithmsResult) result)
					.getAvailableDigitalAlgorithms();
	}

	/**
	 * @see EMSClientTransaction#freeTransaction()
	 */
	public void freeTransaction() {
		// Failures are logged rather than thrown, and the finally block returns the transaction ID
		// to the generator even when the server did not confirm the close.
		try {
			EMSClientTransporter.getInstance().checkConnection();
			EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
					.createFreeTransactionBlock(transactionId);
			queue.putOutputBlock(block);

			EMSBlock result = queue.getInputBlock(block.getId());
			EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

			if (result.isErrorBlock()) {
				Logger.getLogger(EMSClientTransactionImpl.class.getName())
						.log(Level.SEVERE,
								"The transaction is not closed on server side.");
			}

		} catch (RemoteException e) {
			Logger.getLogger(EMSClientTransactionImpl.class.getName()).log(
					Level.SEVERE,
					"The transaction is not closed on server side.", e);
		} finally {
			IDGenerator.getInstance().freeID(transactionId);
		}
	}

	/**
	 * @see EMSClientTransaction#checkTransaction()
	 */
	public void checkTransaction() throws RemoteException {
		// Sends the new-transaction request with reuse set to true for the same transaction ID; an
		// error reply is thrown as a RemoteException.
		createTransaction(true);
	}

	public VTId getID() {
		return id;
	}

	public int getInternalTransactionID() {
		return transactionId;
	}

	/**
	 * Sends the VTId's serializable object together with the reuse flag and this transaction's ID;
	 * only an error reply matters, and a successful reply is otherwise not inspected.
	 */
	private void createTransaction(boolean reuse) throws RemoteException {
		Object transaction = id.getSerializableObject();
		EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
				.createNewTransactionBlock(transaction, reuse, transactionId);
		queue.putOutputBlock(block);

		EMSBlock result = queue.getInputBlock(block.getId());
		EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

		if (result.isErrorBlock()) {
			throw new RemoteException(
					((EMSBlockError) result).getErrorMessage());
		}
	}
}
