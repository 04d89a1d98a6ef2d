package so.ems.cshared.transporter.def;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.CountDownLatchReset;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult;
import so.ems.blocks.EMSBlockCopyResourceResult;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockDone;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockListener;
import so.ems.blocks.EMSBlockLoadMediaInfo;
import so.ems.blocks.EMSBlockLoadMediaInfoResult;
import so.ems.blocks.EMSBlockLoadResource;
import so.ems.blocks.EMSBlockNext;
import so.ems.blocks.EMSBlockPing;
import so.ems.blocks.EMSBlockQueue;
import so.ems.blocks.EMSBlockReserveMediaID;
import so.ems.blocks.EMSBlockSaveResourceDone;
import so.ems.blocks.EMSBlockSaveResourceResult;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.transporter.EMSChannel;
import so.ems.transporter.EMSSocket;
import so.util.DebugOutput;
import so.util.IOUtil;
import so.util.ThreadPool;

/**
 * EMS Channel implementation on the client side. It listens to the incoming
 * messages via the connection.
 * 
 * @see so.ems.transporter.EMSChannel
 */
public class EMSClientChannel implements EMSChannel {

	// read timeout in milliseconds.
	public static final int SO_TIMEOUT = 20000;
	// ping interval in milliseconds.
	public static final long PING_INTERVAL = 10000;

	/**
	 * Read once at class load; messages at level 20 and above go to the INFO log.
	 */
	static int logLevel = DebugOutput.parseLevel( getLogLevel() );

	private static String getLogLevel() {
		return System.getProperty("so.ems.transport.logLevel");
	}

	/**
	 * The flag of the current connection, set when that connection is closed. It is set until the
	 * first start, so that a channel that was never started does not report itself working.
	 */
	private volatile AtomicBoolean stop = new AtomicBoolean(true);
	private EMSClientTransporter transporter;
	private EMSSocket socket;
	private CountDownLatchReset countDownLatch;
	private EMSBlockQueue queue;

	public EMSClientChannel(EMSClientTransporter transporter,
			CountDownLatchReset countDownLatch) {
		queue = new EMSBlockQueue();
		this.transporter = transporter;
		this.countDownLatch = countDownLatch;
	}

	/**
	 * Returns the queue of this channel. The queue can be used to communicate
	 * through the channel.
	 * 
	 * @return the queue.
	 */
	public EMSBlockQueue getChannelQueue() {
		return queue;
	}

	/**
	 * Reuses this channel.
	 */
	public void reuseChannel() {
		queue.reuse();
	}

	/**
	 * Starts this channel.
	 * 
	 * @param sock
	 *            the socket.
	 */
	public void start(final EMSSocket sock) {
		// The threads of this connection keep its own flag, so that threads left from an earlier
		// connection end and cannot close this one.
		final AtomicBoolean stop = new AtomicBoolean(false);
		try {
			if (logLevel >= 20)
				log(EMSClientChannel.class.getName(), Level.INFO,
						"EMS Transport: New EMSClientChannel started!");

			// The socket is set before the streams are built so that close() from another thread
			// can reach it.
			socket = sock;
			socket.setSoTimeout(SO_TIMEOUT);
			// The new flag lets a channel that was stopped by an earlier connection run again on a
			// new socket.
			this.stop = stop;

			// Both streams get a 15000-byte buffer, so a block only reaches the wire when its
			// write flushes the stream.
			final DataOutputStream os = new DataOutputStream(
					new BufferedOutputStream(sock.getOutputStream(), 15000));
			final DataInputStream is = new DataInputStream(
					new BufferedInputStream(sock.getInputStream(), 15000));

			// The latch is released before the queue handshake, so a waiting thread may resume
			// while IDs are still being exchanged.
			countDownLatch.countDown();
			// Listener IDs must be swapped before either worker thread starts; otherwise blocks
			// would mix with the ID list on the stream.
			synchronizeQueues(os, is);
			queue.notifyBlockListenerForRegainedConnection();

			// Run the writer thread.
			Runnable write = new Runnable() {
				public void run() {
					while (!stop.get()) {
						try {
							// This blocks until a block is queued; the ping thread keeps something
							// flowing about every 10 seconds.
							EMSBlock block = queue.getOutputBlock();
							block.write(os);
							block.reuse();
						} catch (IOException e) {
							// Any failure, even one that is not an I/O error, closes the socket
							// and ends all three loops, because close sets the stop flag.
							reconnect(stop);
						} catch (Throwable e) {
							reconnect(stop);
							Logger.getLogger(EMSClientChannel.class.getName())
									.log(Level.SEVERE, "", e);
						}
					}

					if (logLevel >= 20)
						log(EMSClientChannel.class.getName(), Level.INFO,
								"Leave EMSChannel writer thread!");
				}
			};

			// The writer keeps the caller's priority, and the ping thread runs at normal priority.
			ThreadPool.startThread(Thread.currentThread().getPriority(), write);
			ThreadPool.startThread(Thread.NORM_PRIORITY, new Ping(stop));

			// Run reader thread (this thread).
			while (!stop.get()) {
				try {
					EMSBlock block = dispatchBlock(is);
					// The header is read by dispatchBlock; read() here consumes only the body of
					// that block type.
					block.read(is);
					queue.putInputBlock(block);
				} catch (IOException e) {
					reconnect(stop);
				} catch (Throwable e) {
					reconnect(stop);
					Logger.getLogger(EMSClientChannel.class.getName()).log(
							Level.SEVERE, "", e);
				}
			}

			if (logLevel >= 20)
				log(EMSClientChannel.class.getName(), Level.INFO,
						"Leave EMSChannel reader thread!");
		} catch (IOException e) {
			// Only failures during setup or the handshake get here. They are logged at FINE, and
			// the connection is closed and made again as a lost one.
			Logger.getLogger(EMSClientChannel.class.getName()).log(Level.FINE,
					"", e);
			reconnect(stop);
		}
	}

	/**
	 * Rejects the creation of this channel.
	 */
	public void reject() {
		if (logLevel >= 20)
			log(EMSClientChannel.class.getName(), Level.INFO,
					"Reject the creation of EMSChannel!");
	}

	/**
	 * Synchronize the block listeners on both side of connection.
	 * 
	 * @param os
	 *            the output stream.
	 * @param is
	 *            the input stream.
	 * @throws IOException
	 *             An Exception occurs if the connection for the channel is
	 *             closed for whatever reasons.
	 */
	private void synchronizeQueues(OutputStream os, InputStream is)
			throws IOException {
		// The list is a run of int IDs ended by -1, so -1 can never be used as a listener ID.
		final int END = -1;
		DataOutputStream dos = new DataOutputStream(os);
		DataInputStream dis = new DataInputStream(is);

		Set<Integer> ids = queue.getBlockListenersIDs();

		if (logLevel >= 20)
			log(EMSClientChannel.class.getName(), Level.INFO,
					"Queue IDs on the client side = " + Arrays.toString(ids.toArray()));

		// An empty set still sends the -1 terminator so the peer's read loop can end.
		if (ids.isEmpty())
			dos.writeInt(END);
		else {
			for (Integer o : ids)
				dos.writeInt(o);
			dos.writeInt(END);
		}
		// The flush is needed because the buffered stream would otherwise keep the IDs back while
		// this side blocks on readInt.
		dos.flush();

		int id;
		List<EMSBlockListener> free = new ArrayList<EMSBlockListener>();
		// IDs the peer sends back that have no local listener are logged and skipped.
		while ((id = dis.readInt()) != END) {
			EMSBlockListener listener = queue.getBlockListener(id);
			if (listener != null) {
				free.add(listener);
			}

			if (logLevel >= 20)
				log(EMSClientChannel.class.getName(), Level.INFO, "Free ID = "
						+ id);
		}

		// Listeners are freed only after the whole list has been read, so the stream is fully
		// drained first.
		for (EMSBlockListener listener : free) {
			listener.free();
		}
	}

	/**
	 * Reconnects this channel.
	 * 
	 * @param stop
	 *            the flag of the connection that is lost.
	 */
	private void reconnect(AtomicBoolean stop) {
		close(stop, true);
	}

	/**
	 * Stops this channel.
	 */
	public void stop() {
		close(stop, false);
	}

	public boolean isChannelWorking() {
		return !stop.get();
	}
	
	/**
	 * Closes this channel.
	 * 
	 * @param stop
	 *            the flag of the connection to close; a connection that is already closed is left
	 *            as it is.
	 * @param reconnect
	 *            set if this channel is closed because the connection is lost.
	 */
	private void close(AtomicBoolean stop, boolean reconnect) {
		// Only the first caller does the work; calls from the reader, writer and ping threads at
		// the same time run the shutdown once.
		if (stop.compareAndSet(false, true)) {

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ioExc) {
					Logger.getLogger(EMSClientChannel.class.getName()).log(Level.SEVERE,
							"Error!", ioExc);
				}

				socket = null;
			}

			// Listeners hear about the lost connection before the queue is freed.
			if (reconnect)
				queue.notifyBlockListenerForLostConnection();

			queue.free();

			// The transporter is marked disconnected only on a lost connection, not on an explicit
			// stop().
			if (reconnect) {
				transporter.setConnected(false);
			}
		}
	}

	/**
	 * Reads the block header and creates the block matching its type bits.
	 */
	private EMSBlock dispatchBlock(DataInputStream dis) throws IOException {
		int type = IOUtil.readLen(dis);
		int transactionId = IOUtil.readLen(dis);
		EMSBlock block = null;
		if ((type & EMSBlock.RESERVE_MEDIA_ID) == EMSBlock.RESERVE_MEDIA_ID) {
			block = new EMSBlockReserveMediaID();
		} else if ((type & EMSBlock.LOAD_MEDIA_INFO) == EMSBlock.LOAD_MEDIA_INFO) {
			block = new EMSBlockLoadMediaInfo();
		} else if ((type & EMSBlock.LOAD_MEDIA_INFO_RESULT) == EMSBlock.LOAD_MEDIA_INFO_RESULT) {
			block = new EMSBlockLoadMediaInfoResult();
		} else if ((type & EMSBlock.LOAD_RESOURCE) == EMSBlock.LOAD_RESOURCE) {
			block = new EMSBlockLoadResource();
		} else if ((type & EMSBlock.SAVE_RESOURCE_RESULT) == EMSBlock.SAVE_RESOURCE_RESULT) {
			block = new EMSBlockSaveResourceResult();
		} else if ((type & EMSBlock.SAVE_RESOURCE_DONE) == EMSBlock.SAVE_RESOURCE_DONE) {
			block = new EMSBlockSaveResourceDone();
		} else if ((type & EMSBlock.COPY_RESOURCE_RESULT) == EMSBlock.COPY_RESOURCE_RESULT) {
			block = new EMSBlockCopyResourceResult();
		} else if ((type & EMSBlock.AVAILABLE_ALGORITHMS_RESULT) == EMSBlock.AVAILABLE_ALGORITHMS_RESULT) {
			block = new EMSBlockAvailableDigAlgorithmsResult();
		} else if ((type & EMSBlock.DATA) != 0) {
			// A data block keeps the whole type word, so any other flag bits pass through to it.
			block = new EMSBlockData(type);
		} else if ((type & EMSBlock.DONE) != 0) {
			block = new EMSBlockDone();
		} else if ((type & EMSBlock.ERROR) != 0) {
			block = new EMSBlockError();
		} else if ((type & EMSBlock.NEXT) != 0) {
			block = new EMSBlockNext();
		} else if ((type & EMSBlock.PING) != 0) {
			block = new EMSBlockPing();
		}

		if (block != null) {
			block.setTransactionId(transactionId);
			return block;
		}

		// An unknown type ends up in the reader loop's Throwable handler and triggers a reconnect.
		throw new IllegalArgumentException("Wrong EMS protocol. Type = " + type);
	}

	/**
	 * Ping runnable class.
	 */
	private class Ping implements Runnable {

		private final AtomicBoolean stop;

		Ping(AtomicBoolean stop) {
			this.stop = stop;
		}

		public void run() {
			// A ping that fails or gets an error reply closes the channel, so a dead peer is
			// noticed within one ping interval plus the wait.
			while (!stop.get()) {

				try {
					ping();
					Thread.sleep(PING_INTERVAL);
				} catch (Throwable e) {
					reconnect(stop);
				}
			}

			if (logLevel >= 20)
				log(EMSClientTransporter.class.getName(), Level.INFO,
						"EMSClientChannel Ping thread stopped.");
		}

		private void ping() throws RemoteException {
			EMSBlock block = EMSBlockFactory.getEMSBlockFactory()
					.createPingBlock();

			queue.putOutputBlock(block);
			if (logLevel >= 20)
				log(EMSClientTransporter.class.getName(), Level.INFO,
						"EMSClientChannel - Ping.");

			EMSBlock result = queue.getInputBlock(block.getId());
			// The block ID is released only after the reply has been taken from the queue.
			EMSBlockFactory.getEMSBlockFactory().freeID(block.getId());

			if (result.isErrorBlock()) {
				throw new RemoteException(
						((EMSBlockError) result).getErrorMessage());
			} else if (logLevel >= 20)
				log(EMSClientTransporter.class.getName(), Level.INFO,
						"EMSClientChannel - Pong.");
		}
	}

	public static void log(String className, Level level, String message) {
		// The thread name is put in front so that reader, writer and ping messages can be told
		// apart.
		StringBuffer sb = new StringBuffer();
		sb.append(" [").append(Thread.currentThread()).append("] ")
				.append(message);

		Logger.getLogger(className).log(level, sb.toString());
	}
}
