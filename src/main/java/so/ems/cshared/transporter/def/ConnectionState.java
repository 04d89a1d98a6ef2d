package so.ems.cshared.transporter.def;

/**
 * The connection state of the EMS Client Channel.
 */
public enum ConnectionState {

	/**
	 * Only these two states exist; the enum itself is used by no code shown here.
	 */
	CONNECTED,
	
	DISCONNECTED;
}
