package zalderex.transfer.client.sftp;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

/**
 * FTPFile holding the information of a remote file listed through SFTP:
 * file name, size, type, last modification time and permissions.
 * @see org.apache.commons.net.ftp.FTPFile
 * 
 *
 */
public class SFTPFile extends FTPFile
{

	/**
	 * The overridden accessors read these fields rather than the state kept by FTPFile.
	 */
	private String							filename						= null;
	private boolean[][] 					permissions 					= null;
	private long 							lastModified 					= -1L;
	private Calendar						timestamp	 					= null;
	private long 							size							= -1L;
	private boolean 						isDirectory						= false;
	private boolean 						isSymbolicLink					= false;

	/**
	 * Create an empty file entry with no permissions set
	 */
	public SFTPFile() {
    	super();  
    	// Indexed [access][permission]; the FTPFile access and permission constants are 0 to 2.
    	// All entries start false, so a listed file has only the bits that were set.
    	permissions = new boolean[3][3];
	}
	
    // -- get methods
    
	/**
	 * The name of the remote file
	 * 
	 * @return The name of the remote file.
	 */
	@Override	
	public String getName() {
		return this.filename;
	}
	
	/**
	 * Set the name of the remote file
	 * 
     * @param _name The name of the remote file. 
	 */
	@Override	
	public void setName(String _name) {
		this.filename = _name;
	}
	
	/**
     * If the FTPFile instance represents a remote file,
     * this method will return its size in bytes.  If the 
     * FTPFile instance represents a directory, the behavior 
     * of this method is undefined.
     * 
     * @return The size of the file, if it is a file.  The 
     *                 value is undefined if the FTPFile instance is a 
     *                 directory.
     */
	@Override	
	public long getSize() {
		// -1 until setSize is called, e.g. for an entry without attributes.
		return this.size;
	}
	
	/**
     * @return true if the FTPFile does not represent a directory.
     */
	@Override	
	public boolean isFile() {
		// Anything not marked as a directory counts as a file, including symbolic links.
		return !this.isDirectory;
	}
	
	/**
     * @return true if the FTPFile represents a directory.
     */
	@Override	
	public boolean isDirectory() {
		return this.isDirectory;
	}
	
	/** 
	 * Returns a boolean value indicating whether the given access category 
	 * has, according to <code>FTPFile.setPermission</code>, permission 
	 * to perform an action on the file.<br> 
	 * This permission represents the access level on the server 
	 * and does not reflect local file permissions.<br>
	 * Use in combination with 
	 * <code>FTPFile.setPermission(int access, int permission, boolean value)</code> 
	 * and the constants: <code>FTPFile.USER_ACCESS</code>, 
	 * <code>FTPFile.GROUP_ACCESS</code>,<br><code>FTPFile.WORLD_ACCESS</code>, 
	 * <code>FTPFile.READ_PERMISSION</code>, 
	 * <code>FTPFile.WRITE_PERMISSION</code>,
	 * <code>FTPFile.EXECUTE_PERMISSION</code>. 
	 *
	 * @param access Access type category. 
	 * <code>FTPFile.USER_ACCESS</code>, 
	 * <code>FTPFile.GROUP_ACCESS</code>,
	 * or <code>FTPFile.WORLD_ACCESS</code>.
	 * 
	 * @param permission Access permission. 
	 * <code>FTPFile.READ_PERMISSION</code>, 
	 * <code>FTPFile.WRITE_PERMISSION</code>,
	 * or <code>FTPFile.EXECUTE_PERMISSION</code>.
	 * 
	 * @return True if the category has access permission for the specified
	 * access type, otherwise false.
     */
	@Override	
	public boolean hasPermission(int access, int permission) {
		// An access or permission outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return this.permissions[access][permission];
	}
	
	/**
	 * Getter for attribute <code>SFTPFile.lastModified</code> or -1
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * Getter for attribute <code>SFTPFile.timestamp</code> or null
	 * @return the timestamp
	 */
	@Override	
	public Calendar getTimestamp() {
		// Null until setTimestamp or setLastModified is called.
		return timestamp;
	}
	
    // -- set methods
    
	/**
	 * Set the attribute <code>SFTPFile.timestamp</code>
	 * @param _timestamp the timestamp to set
	 */
	@Override	
	public void setTimestamp(Calendar _timestamp) {
		this.timestamp = _timestamp;
	}

	/**
	 * Set the attribute <code>SFTPFile.lastModified</code> and the matching timestamp
	 * @param _lastModified the lastModified to set, in milliseconds
	 */
	public void setLastModified(long _lastModified) {
		this.lastModified = _lastModified;
		// Replaces any timestamp set earlier. The Calendar uses the default time zone and locale.
		this.timestamp = Calendar.getInstance();
		this.timestamp.setTimeInMillis(_lastModified);  
	}

	/**
	 * Set the file size in bytes.
	 * 
	 * @param _size The size of the file in bytes.
     */
	@Override	
	public void setSize(long _size) {
		this.size = _size;
	}

	/** 
	 * Set access permissions to the file for a
	 * particular access group and access type.
	 * (<code>READ, WRITE, EXECUTE</code>).
	 * 
	 * @param access Access type category.  <code>FTPFile.USER_ACCESS</code>, 
	 * <code>FTPFile.GROUP_ACCESS</code>, or <code>FTPFile.WORLD_ACCESS</code>.
	 * @param permission Access permission. <code>FTPFile.READ_PERMISSION</code>, 
	 * <code>FTPFile.WRITE_PERMISSION</code>, or <code>FTPFile.EXECUTE_PERMISSION</code>.
	 * @param value True if permission is allowed for the specified
	 * access type, otherwise false.
     */
	@Override	
	public void setPermission(int access, int permission, boolean value) {
		// The same 0 to 2 index range applies as in hasPermission.
		this.permissions[access][permission] = value;
	}
	
	/**
	 * Set the attribute <code>SFTPFile.isDirectory</code>
	 * @param _value the new value
	 */
	public void setDirectory(boolean _value) {
		this.isDirectory = _value;
	}

	/**
	 *  Setter for attribute <code>SFTPFile.isSymbolicLink</code>
	 * @param isSymbolicLink the isSymbolicLink to set
	 */
	public void setSymbolicLink(boolean isSymbolicLink) {
		this.isSymbolicLink = isSymbolicLink;
	}
	
	/**
	 * Getter for attribute <code>SFTPFile.isSymbolicLink</code>
	 * @return the isSymbolicLink
	 */
	@Override
	public boolean isSymbolicLink() {
		return isSymbolicLink;
	}
}
