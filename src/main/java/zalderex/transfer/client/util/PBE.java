package zalderex.transfer.client.util;

/**
 * Settings shared by the transfer clients.
 *
 */
public class PBE
{

	/**
	 * encoding of the remote file names
	 */
	public static final String				ENCODING						= "UTF-8";
}
