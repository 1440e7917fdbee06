package zalderex.transfer.client.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import zalderex.transfer.client.util.PBE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Implementation of the FTPClient API for the SSH File Transfer Protocol (SFTP) over SSH2.
 *  
 */

public class SFTPClient extends FTPClient {

	/**
	 *  logger class
	 */
	private static final Log				log						= LogFactory.getLog(SFTPClient.class);
	
	/**
	 * default port of SFTP service
	 */
	public static final int		 			DEFAULT_PORT			= 22; 

	/**
	 *  default successful code
	 */
	public static final int					CODE_220				= 220;
	
	/**
	 *  successful response from comand executed 
	 */
	public static final String				SUCCESS					= "OK";

	/**
	 * owner has read permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IRUSR 				= 0400;

	/**
	 * owner has write permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IWUSR 				= 0200;

	/**
	 * owner has execute permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IXUSR 				= 0100;

	/**
	 * group has read permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IRGRP 				= 0040;

	/**
	 * group has write permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IWGRP 				= 0020;

	/**
	 * group has execute permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IXGRP 				= 0010;

	/**
	 * other has read permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IROTH 				= 0004;

	/**
	 * other has write permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IWOTH 				= 0002;

	/**
	 * other has execute permission on a file<br>
	 * UNIX security constant
	 */
	protected static final int 				S_IXOTH 				= 0001;
		
	/**
	 * command for the <code>chmod</code> procedure
	 */
	protected static final String 			CHMOD_COMMAND 			= "chmod";

	
	/**
	 * listener of the command reply
	 */
	private List							listeners				= null;
	
	/**
	 * JSch client core
	 */
	private JSch							jsch					= null;
	
	/**
	 * host address
	 */
	private String							host					= null;
	
	/**
	 * host port
	 */
	private int								port					= DEFAULT_PORT;
	
	/**
	 * default timeout
	 */
	private int								timeout					= -1;
	
	/**
	 * default buffersize
	 */
	private int								buffersize				= -1;
	
	/**
	 * resume point 
	 */
	private long							resume					= -1;
	
	/**
	 * encoding stream
	 */
	private String							encoding				= null;

	/**
	 * JSch sftp channel
	 */
	private ChannelSftp						sftpChannel				= null;
	
	/**
	 * JSch session
	 */
	private Session							session					= null;
	
	/**
	 * copy of the response from command executed
	 */
	private String							replyString				= null;
	
	/**
	 * command progression monitor
	 */
	private PMonitor						progress				= null;
	
    /**
     *  constructor
     */
	public SFTPClient() {
		super();
		// Logged once per instance, so each new client adds a line to the info log.
		SFTPClient.log.info("SFTP 2.7");
		String encoding = PBE.ENCODING;
		
		// -- create the listener list
        this.listeners = new ArrayList();
		
        // -- initialize JSch and route its logging to the debug log
        this.jsch = new JSch();
        // JSch.setLogger is static, so this routes the output of every JSch instance in the JVM,
        // not just this one. The last client constructed wins.
        JSch.setLogger(new Logger() { 
        	// Enabling every level sends all JSch messages, including verbose ones, to the debug
        	// log. Whether they appear depends only on the debug level of this class's logger.
        	public boolean isEnabled(int level) {
        		return true; 
        	}
        	public void log(int level, String message) {
        		SFTPClient.log.debug(message); 
        	}
        });
		
	}
	
	/**
     * Register a new protocol command listener.
     *
     * @param listener  The ProtocolCommandListener to register.
     *
     */
	@Override
    public void addProtocolCommandListener(ProtocolCommandListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified at most
        // once per event.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
    
	/**
     * Unregister a protocol command listener.
     *
     * @param listener The ProtocolCommandListener to unregister.
     *
     */
	@Override
    public void removeProtocolCommandListener(ProtocolCommandListener listener) {
        // Removing a listener that was never registered has no effect.
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }
    
    /**
     * Fires a protocol command event signalling a protocol command was sent to the
     * server to all registered ProtocolCommandListeners.
     * 
     * @param event  The command event.
     */
    protected void notifyCommandSent(ProtocolCommandEvent event) {
        // Listeners are called in registration order on the calling thread. A listener that throws
        // stops the rest and propagates to the command caller.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
        	ProtocolCommandListener listener = (ProtocolCommandListener) it.next();
            listener.protocolCommandSent(event);
        }
    }
    

    /**
     * Fires a protocol command event signalling a reply was received from the
     * server to all registered ProtocolCommandListeners.
     * 
     * @param event  The reply event.
     */
    protected void notifyReplyReceived(ProtocolCommandEvent event) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
        	ProtocolCommandListener listener = (ProtocolCommandListener) it.next();
            listener.protocolReplyReceived(event);
        }
    }

	/**
	 * Set the default timeout in milliseconds to use when connecting the JSch session and channel. 
	 *
	 * @param _timeout the default timeout
	 */
	@Override
	public void setDefaultTimeout(int _timeout) {
		// Applied only when login connects the session and opens the channel. A value of zero or
		// less means JSch connects without a timeout argument.
		this.timeout = _timeout;
	}


	/**
	 * Set the internal buffer size.<br>
	 * NOT USED WITHIN THIS API
	 *
	 * @param _buffersize the new buffer size
	 */
	@Override
	public void setBufferSize(int _buffersize) {
		this.buffersize = _buffersize;
	}
	
	/**
	 * Set the file name encoding to be used when communicating with the SFTP server.
	 *
	 * @param _encoding the new encoding stream to be used
	 */
	@Override
    public void setControlEncoding(String _encoding) {
		// Applied only when login opens the channel, so it must be set before login to take
		// effect.
		this.encoding = _encoding;
    }

	/**
     * Set the client data connection mode to passive mode.<br>
     * NOT USED WITHIN THIS API
     */
	@Override
    public void enterLocalPassiveMode() {
    }


	/**
     * Set the client data connection mode to active mode.<br>
     * NOT USED WITHIN THIS API
     */
	@Override
    public void enterLocalActiveMode() {
    }

	/**
	 * There are no pending commands<br>
	 * NOT USED WITHIN THIS API
	 * 
     * @return always true
     */
	@Override
    public boolean completePendingCommand() {
    	return true;
    }

	/**
	 * Verification of the remote host<br>
	 * NOT USED WITHIN THIS API
	 * 
	 * @param enable set to true to enable verification.
	 */
	@Override
	public void setRemoteVerificationEnabled(boolean enable) {
	}
	
	/**
	 * Set the current file type to be transferred. <br>
	 * NOT USED WITHIN THIS API 
	 *
	 * @param _type The type of the file (one of the <code>_FILE_TYPE</code> constants).
	 * @return always true
	 */
	@Override
	public boolean setFileType(int _type) {
		// Clears any earlier error so getReplyString reports "OK" afterwards.
		replyString = null;
		return true;
	}

    /**
     * Returns the completion code of the server response.
     *
     * @return always 220
     */
	@Override
    public int getReplyCode() {
		// Always 220, success or failure. Callers must check the method's return value or compare
		// getReplyString with "OK".
		return SFTPClient.CODE_220;
	}
    

    /**
     * Returns the internal response string. 
     *
     * @return The replyString as a string.
     */
	@Override
    public String getReplyString() {
    	// A null reply means the last command recorded no error. Otherwise it holds the error
    	// text.
    	if(replyString == null) {
    		return SFTPClient.SUCCESS;
    	} else {
    		return replyString;
    	}
    }
    
    /**
     * Returns the response as a string array with a single element.
     *
     * @return The response as a string array.
     */
	@Override
    public String[] getReplyStrings() {
    	if(replyString == null) {
    		return new String[] {
    				SFTPClient.SUCCESS
    		};
    	} else {
    		return new String[] {
    				replyString
    		};
    	}
    }
    
	/**
	 * Store the host and port used by the next login
	 * 
	 * @param _host service host
	 * @param _port service port
	 */
	@Override
	public void connect(String _host, int _port) {
		// Nothing is opened here; the SSH session is created in login using the stored host and
		// port.
		replyString = null;
		this.host = _host;
		this.port = _port;		
	}

	/**
	 * Store the host used by the next login, with the default port
	 * 
	 * @param _host service host
	 */
	@Override
	public void connect(String _host) {
		this.connect(_host, SFTPClient.DEFAULT_PORT);
	}

	/**
	 * In this protocol it's considered always connected
	 * 
	 * @return always true
	 */
	@Override
	public boolean isConnected() {
		// Always true, even before login or after disconnect. It cannot be used to detect
		// connection state.
		return true;
	}

	/**
	 * Perform a login that uses the specified username and password or private key.
	 * 
	 * @param _username the username to be used on login
	 * @param _password the password to be used on login, or the passphrase of the private key
	 * @param _privateKeyFile if it starts with file://, the URI of the SSH client private key
	 * @return true if successfully login the server, otherwise false
	 */
	@Override
	public boolean login(String _username, String _password, String _privateKeyFile) {
		boolean isconnected = false;
		replyString = null;
		
		// The CONNECT event is fired before any work, and a matching reply event is always fired
		// at the end, whether login succeeded or failed.
		this.notifyCommandSent(new ProtocolCommandEvent(this, "CONNECT", "CONNECT "+host));
		try {	
			Properties 		configuration 	= new Properties();
			// -- read the private key 
    		byte[] key									= null;
			if(_privateKeyFile != null && _privateKeyFile.startsWith("file://")) {
				// -- clear all client identities
				jsch.removeAllIdentity();
				// -- retrieve the client key file
    			File 				keyfile 		= new File(URI.create(_privateKeyFile));
				// The whole key file is read into memory in 4096-byte chunks before it is handed
				// to JSch.
				ByteArrayOutputStream bout		= new ByteArrayOutputStream();
				FileInputStream in 				= null; 
				try {
					in = new FileInputStream(keyfile);
					byte[]		buffer			= new byte[4096];
					for(int len=0; (len = in.read(buffer))!=-1;) {
						bout.write(buffer, 0, len);
					}
					key	= bout.toByteArray();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// Rethrown as JSchException so the outer catch records it in the reply and
					// login returns false.
					throw new JSchException(e.getMessage(), e);
				} finally {
					try {
						if(in!=null) in.close();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				}				
				// -- built the client identity
	    		if(_password != null && _password.length() > 0) {
	    			// With a key, the password is used only as the key passphrase and is never
	    			// sent as a login password. A null or empty password becomes an empty
	    			// passphrase.
	    			jsch.addIdentity(_username, key, null, _password.getBytes());
				} else {
					jsch.addIdentity(_username, key, null, new byte[]{});
	    		}
				// -- force the usage of the client private key
				configuration.put("PreferredAuthentications","publickey");
    		}
			// Uses the host and port stored by connect. The key identity must be added before the
			// session connects.
			this.setSession(jsch.getSession(_username, host, port));
			
    		// -- check the host key against the user's known hosts file
			jsch.setKnownHosts("~/.ssh/known_hosts");
			// Unknown or changed host keys make session connect fail. The JSchException is caught
			// below and login returns false.
			configuration.put("StrictHostKeyChecking", "yes");
			this.getSession().setConfig(configuration);

			// -- in case of username/password authentication
			// provide the password
    		if(key == null) {
    			// The password is only set when no key was loaded, keeping key and password logins
    			// exclusive.
    			this.getSession().setPassword(_password);
    		}
    		// -- set the connection timeout
    		if(this.timeout>0) this.getSession().connect(this.timeout);
    		else this.getSession().connect();
			// The channel is opened only after the session is connected. isconnected becomes true
			// only if both steps succeed.
			this.setSFTPChannel(this.openSFTPChannel());
			isconnected = true; 
		} catch (JSchException e) {
			log.error(e.getMessage(), e);
			replyString = e.getMessage();
		} catch (SftpException e) {
			log.error(e.getMessage(), e);
			// The reply is prefixed with a readable name for the SFTP status code, e.g. "NO SUCH
			// FILE".
			replyString = getError(e.id) + " " +e.getMessage();
		}
		this.notifyReplyReceived(new ProtocolCommandEvent(this, getReplyCode(), getReplyString()));
		return isconnected;
	}	

	/**
	 * Open and connect an sftp channel on the current session
	 * 
	 * @return the instance opened
	 * @throws JSchException 
	 * @throws SftpException
	 */
	protected ChannelSftp openSFTPChannel() throws JSchException, SftpException {
		ChannelSftp csftp = null;
		Channel channel = this.getSession().openChannel("sftp");
		if(this.timeout > 0) channel.connect(this.timeout);
		else channel.connect();
		csftp = (ChannelSftp)channel;
		if(this.encoding != null) csftp.setFilenameEncoding(encoding);
		return csftp;
	}
	
	/**
	 * Noop command, implemented by querying the server version
	 * 
	 * @return always 220 
	 */
	@Override
	public int noop() {
		// Like every command below, this does nothing and fires no events when there is no open
		// channel.
		replyString = null;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "NOOP", "NOOP "));
			try {
				// Asking for the server version is used as a no-op. A failure is recorded in the
				// reply, but the return value is still 220.
				this.getSFTPChannel().getServerVersion();
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				log.debug(getError(e.id), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, getReplyCode(), getReplyString()));
		}
		return SFTPClient.CODE_220;
	}

	/**
	 * Return to the remote host the current working folder 
	 * 
	 * @return the remote working folder or null on error
	 */
	@Override
	public String printWorkingDirectory() {
		replyString = null;
		String		wd	 		= null;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "PWD", "PWD "));
			try {
				// Stays null if the call fails, so null signals the error to the caller.
				wd = this.getSFTPChannel().pwd();
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				log.debug(getError(e.id), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, getReplyCode(), getReplyString()));
		}
		return wd;
	}

	/**
	 * Change the current working folder of the remote host
	 * 
	 * @param _path 
	 * @return true if the current folder has been changed, otherwise false
	 */
	@Override
	public boolean changeWorkingDirectory(String _path) {
		replyString = null;
		boolean success	= false;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "CD", "CD "+_path));
			try {
				this.getSFTPChannel().cd(_path);
				success = true;
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				log.debug(getError(e.id), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
	}

	/**
	 * Make a new folder on the remote host
	 * 
	 * @param _path
	 * @return true if the folder was created otherwise false
	 */
	@Override
	public boolean makeDirectory(String _path) {
		replyString = null;
		boolean success = false;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "MKDIR", "MKDIR "+_path));
			try {
				this.getSFTPChannel().mkdir(_path);
				success = true;
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
	}

	/**
	 * The deletion of a file from a server. 
	 * 
	 * @param _path path name of the file to be deleted
	 * @return true if the file was deleted, otherwise false
	 */
	@Override
	public boolean deleteFile(String _path) {
		replyString = null;
		boolean success = false;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "RM", "RM "+_path));
			try {
				this.getSFTPChannel().rm(_path);
				success = true;
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
	}

	/**
	 * The deletion of a folder from a server. 
	 * 
	 * @param _path path name of the folder to be deleted
	 * @return true if the folder was deleted, otherwise false
	 */
	@Override
    public boolean removeDirectory(String _path) {
		replyString = null;
		boolean	success = false;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "RMDIR", "RMDIR "+_path));
			try {
				this.getSFTPChannel().rmdir(_path);
				success = true;
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
    }

	/**
	 * Rename remote resources
	 * 
	 * @param from path name of the resource to be renamed
	 * @param to new path name for the same resource
	 * @return true if the resource name was correcly changed, otherwise false
	 */
	@Override
    public boolean rename(String from, String to) {
		replyString = null;
		boolean success = false;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "RENAME", "RENAME "+from+" INTO "+to));
			try {
				this.getSFTPChannel().rename(from, to);
				success = true;
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
    }

	/**
	 * Abort the running transfer 
	 * 
	 * @return always true
	 */
	@Override
	public boolean abort() {
		// This only flags the current monitor. The transfer stops when JSch next calls count and
		// sees false. Without a running transfer, this is silent and still returns true.
		replyString = null;
		if(this.progress != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "ABORT", "ABORT"));
			this.progress.setCancelled(true);
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
        return true;
    }

	/**
	 * Execute a "SITE" command. Only <code>chmod &lt;octal mode&gt; &lt;path&gt;</code> is supported.
	 *
	 * @param _command The command to send.
	 * @return true if successfully completed, false if not, in which case call
	 *		 <code>getReplyString()</code> to get the reason.
	 */
	@Override
    public boolean sendSiteCommand(String _command) {
		replyString = null;
		boolean success = false;
		if(this.getSFTPChannel() != null && _command != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, _command, _command));
			try {
				// The prefix match is case-insensitive. Any other command returns false without
				// contacting the server.
				if(_command.toLowerCase().startsWith(SFTPClient.CHMOD_COMMAND)) {
					// This skips "chmod" and one separator. For "chmod 644 /tmp/a.txt", chmod is
					// "644 /tmp/a.txt", space is 3, the mode parses as octal 644 = 420 decimal,
					// and the file is "/tmp/a.txt".
					String chmod = _command.substring(SFTPClient.CHMOD_COMMAND.length()+1, _command.length());
					int space = chmod.indexOf(" ");
					// A mode must come before the first space. The file name runs to the end, so
					// it may itself contain spaces.
					if(space > 0) {
						int permission = Integer.parseInt(chmod.substring(0, space), 8);
						String filename = chmod.substring(space+1, chmod.length());
						this.getSFTPChannel().chmod(permission, filename);
						success = true;
					}
				}
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				log.error(e.getMessage(), e);
				replyString = e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
	}

	/**
	 * List the files of the current working directory.
	 * 
	 * @return the list of files, or null if the list could not be obtained
	 */
	@Override
	public FTPFile[] listFiles() {
		// "." lists the current remote working directory.
		return this.listFiles(".");
	}

    /**
     * Issue the SFTP LS command to list the files in the given path.
     * The argument path may be a file or directory.
     * 
     * @param _path  The file or directory to list.
     * 
     * @return The list of files contained in the given path. null if the list
     * could not be obtained.
     */
	@Override
    public FTPFile[] listFiles(String _path) {
		replyString = null;
		SFTPFile[]	result 	= null;
		Vector		files 	= null;		
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "LS", "LS "+_path));
			try {
				files = this.getSFTPChannel().ls(_path);
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		// -- convert the SFTP result in a FTPFile array 
		if(files != null) {
			// The array is sized to every returned element. A slot whose element is not an LsEntry
			// stays null.
			result = new SFTPFile[files.size()];
			for(int i=0; i<files.size(); i++) {
				Object 	file = files.elementAt(i);
				if(file instanceof ChannelSftp.LsEntry) {
					ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)file;
					SFTPFile sftpFile = new SFTPFile();
					sftpFile.setName(entry.getFilename());
					SftpATTRS attrs = entry.getAttrs();
					// Without attributes the entry keeps size -1, no permissions, no timestamp and
					// counts as a file.
					if(attrs != null) {
						sftpFile.setDirectory(attrs.isDir());
						sftpFile.setSymbolicLink(attrs.isLink());
						sftpFile.setSize(attrs.getSize());
						int perms = attrs.getPermissions();
						// Only the nine rwx bits are tested; file-type bits above them are
						// ignored. For example, 0755 gives user read/write/execute and group and
						// world read/execute.
						if((perms & S_IRUSR) != 0) sftpFile.setPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION, true);
						if((perms & S_IWUSR) != 0) sftpFile.setPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION, true);
						if((perms & S_IXUSR) != 0) sftpFile.setPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION, true);
						if((perms & S_IRGRP) != 0) sftpFile.setPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION, true);
						if((perms & S_IWGRP) != 0) sftpFile.setPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION, true);
						if((perms & S_IXGRP) != 0) sftpFile.setPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION, true);
						if((perms & S_IROTH) != 0) sftpFile.setPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION, true);
						if((perms & S_IWOTH) != 0) sftpFile.setPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION, true);
						if((perms & S_IXOTH) != 0) sftpFile.setPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION, true);
						// SFTP mtime is in seconds and FTPFile uses milliseconds. The long literal
						// avoids int overflow: 1,700,000,000 s becomes 1,700,000,000,000 ms, far
						// above 2,147,483,647.
						sftpFile.setLastModified(attrs.getMTime()*1000L);
					} 
					result[i] = sftpFile;
				}
			}
		}
		return result;
    }

    /**
     * List the file names in the given path.
     *
     * @param _path The file or directory to list.
     * @return The array of names contained in the given path, or null
     *	       if the list could not be obtained.
     */
	@Override
	public String[] listNames(String _path) {
		replyString = null;
		FTPFile[] files = this.listFiles(_path);
		String[] result = null;
		if(files != null) {
			result = new String[files.length];
			for(int i=0; i<files.length; i++) {
				FTPFile file = files[i];
				// Listing failure returns null, not an empty array.
				result[i] = new String(file.getName());
			}
		}
		return result;
	}		

	/**
     * Stores a file on the SFTP server using the given transfer mode.
     * If a resume offset was set with <code>rest</code>, the data is appended instead.
     *
     * @param _remotefilename the name to be used by the SFTP server
     * @param _local the stream providing the data to upload
     * @param _mode the ChannelSftp transfer mode
     * @return true if the file was successfully stored, otherwise false
     */
	public boolean storeFile(String _remotefilename, InputStream _local, int _mode) {
		replyString = null;
		boolean success = false;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "PUT", "PUT "+_remotefilename));
			try {
				// -- in case of a pending resume offset append to the remote file
				if(resume > 0) {
					_mode = ChannelSftp.APPEND;
					resume = -1;
				}
				// -- execute the put instruction 
				this.progress = new PMonitor();
				this.getSFTPChannel().put(_local, _remotefilename, this.progress, _mode);
				// A cancelled put can return normally, so cancellation is read back from the
				// monitor.
				success = !this.progress.isCancelled();
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			} finally {
				// Cleared even on failure so a later abort does not touch a finished upload.
				this.progress = null;
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return success;
	}

    /**
     * Appends to an existing file on the server with a given name.  The InputStream
     * argument is used to provide the data for the file.
     *
     * @param _remotefilename the name to be used by the SFTP server
     * @param _local the stream providing the data to upload
     * @return true if the file was successfully stored, otherwise false
     */
	@Override
	public boolean appendFile(String _remotefilename, InputStream _local) {
		return this.storeFile(_remotefilename, _local, ChannelSftp.APPEND);
	}

    /**
     * Stores a file on the server using the given name and taking input from the
     * InputStream, overwriting an existing file.
     *
     * @param _remotefilename The name to give the remote file.
     * @param _local The local InputStream from which to read the file.
     * @return true if the file was successfully stored, otherwise false
     */
	@Override
	public boolean storeFile(String _remotefilename, InputStream _local) {
		return this.storeFile(_remotefilename, _local, ChannelSftp.OVERWRITE);
	}

    /**
     * Returns an InputStream from which a named file from the server
     * can be read. If a resume offset was set with <code>rest</code>,
     * reading starts from that offset.
     * <p>
     * You must close the InputStream when you finish reading from it.
     *
     * @param _remotefilename The name of the remote file to retrieve.
     * @return An InputStream for reading from the remote file, or null on error.
     */
	@Override
	public InputStream retrieveFileStream(String _remotefilename) {
		replyString = null;
		InputStream stream = null;
		if(this.getSFTPChannel() != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "GET", "GET "+_remotefilename));
			try {
				long offset = -1;
				this.progress = new PMonitor();
				// The offset is consumed before the download, so it applies once. Zero or a
				// negative value downloads from the start.
				if(resume > 0) {
					offset = resume;
					resume = -1;
					// The returned stream is read after this method returns. The monitor stays
					// set, so abort can still cancel this download while it is read.
					stream = this.getSFTPChannel().get(_remotefilename, this.progress, offset);
				} else 
					stream = this.getSFTPChannel().get(_remotefilename, this.progress);
			} catch (SftpException e) {
				log.error(e.getMessage(), e);
				replyString = getError(e.id) + " " +e.getMessage();
			}
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return stream;
	}

	/**
	 * Set the offset for the next restart upload or download instruction.
	 *
	 * @param _marker offset in the file from which will be resume the upload or download 
	 * @return 220
	 */
	@Override
	public int rest(String _marker) {
		replyString = null;
		if(_marker != null) {
			this.notifyCommandSent(new ProtocolCommandEvent(this, "REST", "REST "+_marker));
			// A non-numeric marker throws NumberFormatException to the caller after the sent event
			// has fired; no reply event follows.
			this.resume = Long.parseLong(_marker);
			this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
		}
		return CODE_220;
	}

	/**
     * Disconnect the sftp channel and the session from the SFTP server.
     */
	@Override
    public void disconnect() {
		replyString = null;
		this.notifyCommandSent(new ProtocolCommandEvent(this, "DISCONNECT", "DISCONNECT "+host));
		// The channel runs over the session, so it is closed first. Both are nulled so later
		// commands find no channel and return false or null.
		if(this.getSFTPChannel() != null) {
			this.getSFTPChannel().disconnect();
			this.setSFTPChannel(null);
		}
		if(this.getSession() != null) {
			this.getSession().disconnect();
			this.setSession(null);
		}
		this.notifyReplyReceived(new ProtocolCommandEvent(this, this.getReplyCode(), this.getReplyString()));
    }
    
    /**
     * return the JSch sftp channel
     * @return the ChannelSftp instance or null
     */
    protected ChannelSftp getSFTPChannel() {
        return this.sftpChannel;
    }

    /**
     * set the JSch sftp channel
     * @param value the ChannelSftp instance 
     */
    protected void setSFTPChannel(ChannelSftp value) {
        this.sftpChannel = value;
    }

    /**
     * return the JSch session
     * @return the Session instance or null
     */
    protected Session getSession() {
        return this.session;
    }

    /**
     * set the JSch session
     * @param value the Session instance 
     */
    protected void setSession(Session value) {
        this.session = value;
    }

    /**
     * monitors the read and write operations 
     * on the data transfers
     */
	class PMonitor implements SftpProgressMonitor {

		/**
		 * Set by abort and polled by JSch through count during a transfer.
		 */
		boolean cancelled = false;
		
	    public PMonitor() {
        }
  
        // -- implements the SftpProgressMonitor methods
        
        // -- called when a block is read or written
        public boolean count(long count) {
        	// Returning false tells JSch to stop the running transfer.
        	return (!this.cancelled);
        }

        // -- called when operation is terminate
        public void end() {
        }

        // -- called when operation is initialized
        public void init(int op, String src, String dest, long max) {
        }
      
        /**
         * specify if operation was cancelled
         * @return true when was cancelled otherwise false
         */
        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Set cancelled status of the current operation
         * @param value the new value 
         */
        public void setCancelled(boolean value) {
            this.cancelled = value;
        }
    }

	/**
	 * Get the textual explanation of the SFTP error code
	 * 
	 * @param _code
	 * @return the error message
	 */
	public String getError(int _code) {
		// Codes not listed below map to "UNKNOWN".
		String result = "UNKNOWN";
		if(_code == ChannelSftp.SSH_FX_BAD_MESSAGE) result = "BAD MESSAGE";
		else if(_code == ChannelSftp.SSH_FX_CONNECTION_LOST) result = "CONNECTION LOST";
		else if(_code == ChannelSftp.SSH_FX_EOF) result = "EOF";
		else if(_code == ChannelSftp.SSH_FX_FAILURE) result = "FAILURE";
		else if(_code == ChannelSftp.SSH_FX_NO_CONNECTION) result = "NO_CONNECTION";
		else if(_code == ChannelSftp.SSH_FX_NO_SUCH_FILE) result = "NO SUCH FILE";
		else if(_code == ChannelSftp.SSH_FX_OK) result = "OK";
		else if(_code == ChannelSftp.SSH_FX_OP_UNSUPPORTED) result = "OP UNSUPPORTED";
		else if(_code == ChannelSftp.SSH_FX_PERMISSION_DENIED) result = "PERMISSION DENIED";
		return result;
	}

}
