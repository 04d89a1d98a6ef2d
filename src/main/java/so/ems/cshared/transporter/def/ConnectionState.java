package so.ems.cshared.transporter.def;

/**
 * The connection state of the EMS Client Channel.
 */
public enum ConnectionState {

	/**
	 * The uploader is CONNECTED until it hears of a lost connection, and DISCONNECTED until it
	 * is regained.
	 */
	CONNECTED,
	
	DISCONNECTED;
}
