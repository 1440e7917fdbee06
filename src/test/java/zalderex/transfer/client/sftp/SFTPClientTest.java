/*
 * Checks each SFTPClient operation against an Apache MINA SSHD server that runs in the same
 * process, by looking at the server's files on disk. The server and its known_hosts home folder
 * are set up once for the class. Before each test the shared virtual file system is re-rooted at a
 * fresh folder and a password-logged-in client is created, which is disconnected after the test.
 * Tests call the client's FTP-style methods and check the return values, the reply strings and the
 * resulting files.
 */
package zalderex.transfer.client.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each operation of SFTPClient against an in-process Apache MINA SSHD SFTP server,
 * checked on the server's files on disk.
 */
public class SFTPClientTest
{

	private static final String				HOST							= "127.0.0.1";
	private static final String				USER							= "user";
	private static final String				PASSWORD						= "secret";

	/**
	 * Started once in startServer; tests read its port, and keyLogin adds a public key
	 * authenticator that stays in place for the tests that run after it.
	 */
	private static SshServer				server							= null;
	/**
	 * Shared by all tests; login() points its default home at each test's own root folder, so
	 * every test starts with an empty server root.
	 */
	private static VirtualFileSystemFactory	files							= new VirtualFileSystemFactory();

	/**
	 * Class-wide folder holding .ssh/known_hosts; it lives for the whole class, unlike the
	 * per-test folder below.
	 */
	@ClassRule
	public static TemporaryFolder			home							= new TemporaryFolder();
	@Rule
	public TemporaryFolder					folder							= new TemporaryFolder();
	private Path							root							= null;
	private SFTPClient						client							= null;

	/**
	 * Start the server: one user with a password, public keys from an authorized_keys file;
	 * trust its host key in the known_hosts file of a new home folder
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost(HOST);
		// Port 0 lets the OS pick a free port; it is read back with getPort() after start().
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((_user, _password, _session) -> USER.equals(_user) && PASSWORD.equals(_password));
		server.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(files);
		server.start();
		// Builds an OpenSSH known_hosts line in the "[host]:port key" form used for a non-default
		// port, so it matches the port chosen at start.
		String known = "[" + HOST + "]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		Files.write(home.newFolder(".ssh").toPath().resolve("known_hosts"), known.getBytes(StandardCharsets.UTF_8));
		// The tests expect the client to find known_hosts under user.home; passwordLogin shows
		// that without this entry the host key is rejected.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	/**
	 * Stop the server
	 */
	@AfterClass
	public static void stopServer() throws IOException {
		server.stop(true);
	}

	/**
	 * Root the server at a new folder and log a client in with the password
	 */
	@Before
	public void login() throws IOException {
		root = folder.newFolder("root").toPath();
		// Must run before newClient so the client's session starts in this test's root.
		files.setDefaultHomeDir(root);
		client = newClient(PASSWORD, null);
	}

	/**
	 * Disconnect the client
	 */
	@After
	public void logout() {
		client.disconnect();
	}

	private SFTPClient newClient(String _password, String _privateKeyFile) {
		SFTPClient result = new SFTPClient();
		result.connect(HOST, server.getPort());
		// The reply string is used as the failure message, so a refused login shows the reason.
		assertTrue(result.getReplyString(), result.login(USER, _password, _privateKeyFile));
		return result;
	}

	private Path write(String _name, String _content) throws IOException {
		return Files.write(root.resolve(_name), _content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path _path) throws IOException {
		return new String(Files.readAllBytes(_path), StandardCharsets.UTF_8);
	}

	private static String read(InputStream _in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int len=0; (len = _in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
		// Closes the stream once it has been read to the end, including streams returned by
		// retrieveFileStream.
		_in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static InputStream stream(String _content) {
		return new ByteArrayInputStream(_content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Password login works; a wrong password and a host key not in known_hosts are refused with the reason
	 */
	@Test
	public void passwordLogin() throws IOException {
		assertEquals("/", client.printWorkingDirectory());
		SFTPClient other = new SFTPClient();
		other.connect(HOST, server.getPort());
		assertFalse(other.login(USER, "wrong", null));
		assertTrue(other.getReplyString(), other.getReplyString().startsWith("Auth fail"));
		// Points user.home at an empty folder so the server's host key is unknown; it is restored
		// before the asserts, so a failing assert cannot leave later tests without known_hosts.
		System.setProperty("user.home", folder.newFolder("stranger").getPath());
		SFTPClient stranger = new SFTPClient();
		stranger.connect(HOST, server.getPort());
		boolean trusted = stranger.login(USER, PASSWORD, null);
		System.setProperty("user.home", home.getRoot().getPath());
		assertFalse(trusted);
		assertTrue(stranger.getReplyString(), stranger.getReplyString().startsWith("reject HostKey"));
	}

	/**
	 * Private key login, without and with a passphrase; a wrong passphrase is refused
	 */
	@Test
	public void keyLogin() throws Exception {
		File plain = folder.newFile("id_rsa");
		File locked = folder.newFile("id_rsa_locked");
		File authorized = folder.newFile("authorized_keys");
		// The same RSA key is written twice, plain and encrypted with a passphrase, and its public
		// half goes into the file the server checks.
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		pair.writePrivateKey(plain.getPath());
		pair.writePrivateKey(locked.getPath(), "phrase".getBytes(StandardCharsets.UTF_8));
		pair.writePublicKey(authorized.getPath(), USER);
		server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorized.toPath()));
		SFTPClient keyed = newClient(null, "file://" + plain.getPath());
		assertEquals("/", keyed.printWorkingDirectory());
		keyed.disconnect();
		// Here the password argument serves as the key's passphrase.
		keyed = newClient("phrase", "file://" + locked.getPath());
		assertTrue(keyed.makeDirectory("bykey"));
		assertTrue(Files.isDirectory(root.resolve("bykey")));
		keyed.disconnect();
		keyed = new SFTPClient();
		keyed.connect(HOST, server.getPort());
		assertFalse(keyed.login(USER, "wrong", "file://" + locked.getPath()));
		// A failed login leaves no session, so the working directory is null.
		assertNull(keyed.printWorkingDirectory());
	}

	/**
	 * Print and change the working folder; a missing folder is refused
	 */
	@Test
	public void workingFolder() throws IOException {
		Files.createDirectory(root.resolve("dir"));
		assertTrue(client.changeWorkingDirectory("dir"));
		assertEquals("/dir", client.printWorkingDirectory());
		assertFalse(client.changeWorkingDirectory("missing"));
		assertTrue(client.getReplyString(), client.getReplyString().startsWith("NO SUCH FILE"));
		// A refused cd leaves the working folder unchanged.
		assertEquals("/dir", client.printWorkingDirectory());
	}

	/**
	 * Make and remove a folder
	 */
	@Test
	public void folders() {
		assertTrue(client.makeDirectory("made"));
		assertTrue(Files.isDirectory(root.resolve("made")));
		assertTrue(client.removeDirectory("made"));
		assertFalse(Files.exists(root.resolve("made")));
	}

	/**
	 * List a folder's entries with their name, size, type, permissions and time
	 */
	@Test
	public void listing() throws IOException {
		Path file = write("a.txt", "hello");
		// Needs a POSIX file system; rw-r----- (640) gives user read and write and group read
		// only, which the asserts below check one by one.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
		Files.setLastModifiedTime(file, FileTime.fromMillis(1500000000000L));
		Files.createDirectory(root.resolve("sub"));
		write("sub/b.txt", "b");
		SFTPFile a = null, sub = null;
		for(FTPFile entry : client.listFiles()) {
			if("a.txt".equals(entry.getName())) a = (SFTPFile) entry;
			if("sub".equals(entry.getName())) sub = (SFTPFile) entry;
		}
		assertEquals(5, a.getSize());
		assertTrue(a.isFile());
		assertTrue(sub.isDirectory());
		assertTrue(a.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION));
		assertTrue(a.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION));
		assertFalse(a.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION));
		assertTrue(a.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION));
		assertFalse(a.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION));
		assertFalse(a.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION));
		assertEquals(1500000000000L, a.getTimestamp().getTimeInMillis());
		// Listing a path to a single file gives exactly that one entry.
		assertEquals(1, client.listFiles("sub/b.txt").length);
		assertTrue(Arrays.asList(client.listNames("sub")).contains("b.txt"));
	}

	/**
	 * Store overwrites, append appends, and a resumed store appends
	 */
	@Test
	public void upload() throws IOException {
		write("up.txt", "old content");
		assertTrue(client.storeFile("up.txt", stream("ab")));
		assertEquals("ab", read(root.resolve("up.txt")));
		assertTrue(client.appendFile("up.txt", stream("cd")));
		assertEquals("abcd", read(root.resolve("up.txt")));
		// rest sets a start offset for the next transfer: the store writes "ef" at offset 4 of
		// "abcd", giving "abcdef".
		client.rest("4");
		assertTrue(client.storeFile("up.txt", stream("ef")));
		assertEquals("abcdef", read(root.resolve("up.txt")));
	}

	/**
	 * Download a file, whole and from an offset
	 */
	@Test
	public void download() throws IOException {
		write("down.txt", "0123456789");
		assertEquals("0123456789", read(client.retrieveFileStream("down.txt")));
		// Offset 4 of "0123456789" skips four bytes and returns "456789".
		client.rest("4");
		assertEquals("456789", read(client.retrieveFileStream("down.txt")));
	}

	/**
	 * Abort ends a running download early, and a running upload with false
	 */
	@Test
	public void abort() throws IOException {
		// 4 << 20 = 4194304 zero bytes, large enough that the abort lands before the end; the
		// array is reused as the read buffer below.
		byte[] data = new byte[4 << 20];
		Files.write(root.resolve("big.bin"), data);
		InputStream in = client.retrieveFileStream("big.bin");
		// Reads one block first so the download is running when abort is called.
		long total = in.read(new byte[1024]);
		assertTrue(client.abort());
		for(int len=0; (len = in.read(data)) != -1;) {
			total += len;
		}
		in.close();
		// Fewer bytes than the file size shows the download ended early.
		assertTrue(total + " bytes read", total < data.length);
		// Every read from this upload source calls abort first, so storeFile must report failure.
		InputStream aborting = new ByteArrayInputStream(data) {
			public synchronized int read(byte[] _buffer, int _offset, int _length) {
				client.abort();
				return super.read(_buffer, _offset, _length);
			}
		};
		assertFalse(client.storeFile("big.bin", aborting));
	}

	/**
	 * Delete and rename; deleting a missing file is refused
	 */
	@Test
	public void deleteAndRename() throws IOException {
		write("gone.txt", "x");
		write("old.txt", "y");
		assertTrue(client.deleteFile("gone.txt"));
		assertFalse(Files.exists(root.resolve("gone.txt")));
		assertTrue(client.rename("old.txt", "new.txt"));
		assertEquals("y", read(root.resolve("new.txt")));
		assertFalse(Files.exists(root.resolve("old.txt")));
		// The second delete of the same name fails with a reply explaining why.
		assertFalse(client.deleteFile("gone.txt"));
		assertTrue(client.getReplyString(), client.getReplyString().startsWith("NO SUCH FILE"));
	}

	/**
	 * SITE chmod sets the mode on disk; without a file name, or another command, it is refused
	 */
	@Test
	public void chmod() throws IOException {
		Path file = write("mode.txt", "m");
		// Mode 640 shows on disk as rw-r-----.
		assertTrue(client.sendSiteCommand("chmod 640 mode.txt"));
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		// A chmod with no file name and a command other than chmod are both refused, and the mode
		// stays as it was.
		assertFalse(client.sendSiteCommand("chmod 600"));
		assertFalse(client.sendSiteCommand("umask 022"));
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
	}

	/**
	 * Noop answers 220 and OK, even after a failed call
	 */
	@Test
	public void noop() {
		assertFalse(client.deleteFile("missing.txt"));
		// The earlier failure does not carry over: noop still gives code 220 and reply "OK".
		assertEquals(220, client.noop());
		assertEquals("OK", client.getReplyString());
	}

	/**
	 * A listener hears each command and reply once, and nothing once removed
	 */
	@Test
	public void listeners() {
		final List<String> heard = new ArrayList<String>();
		ProtocolCommandListener listener = new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent _event) {
				heard.add("> " + _event.getMessage());
			}
			public void protocolReplyReceived(ProtocolCommandEvent _event) {
				heard.add("< " + _event.getReplyCode() + " " + _event.getMessage());
			}
		};
		client.addProtocolCommandListener(listener);
		// Added twice, yet each event is heard once, so the second add has no effect.
		client.addProtocolCommandListener(listener);
		client.deleteFile("missing.txt");
		client.noop();
		assertEquals(4, heard.size());
		assertEquals("> RM missing.txt", heard.get(0));
		assertTrue(heard.get(1), heard.get(1).startsWith("< 220 NO SUCH FILE"));
		// The NOOP command text ends with a space, since the command has no argument.
		assertEquals(Arrays.asList("> NOOP ", "< 220 OK"), heard.subList(2, 4));
		client.removeProtocolCommandListener(listener);
		client.noop();
		assertEquals(4, heard.size());
	}

	/**
	 * After disconnect the calls fail; a new login works
	 */
	@Test
	public void disconnect() {
		client.disconnect();
		assertNull(client.printWorkingDirectory());
		assertNull(client.listFiles());
		assertFalse(client.makeDirectory("after"));
		// Login works again after disconnect without a new connect call.
		assertTrue(client.login(USER, PASSWORD, null));
		assertTrue(client.makeDirectory("after"));
		assertTrue(Files.isDirectory(root.resolve("after")));
	}

	/**
	 * The default timeout ends a connect to a silent server
	 */
	@Test(timeout = 20000)
	public void timeout() throws IOException {
		// The socket accepts connections but never speaks SSH; the 1000 ms default timeout ends
		// the login, and the 20000 ms test timeout guards against a hang.
		try (ServerSocket silent = new ServerSocket(0)) {
			SFTPClient other = new SFTPClient();
			other.setDefaultTimeout(1000);
			other.connect(HOST, silent.getLocalPort());
			assertFalse(other.login(USER, PASSWORD, null));
			assertTrue(other.getReplyString(), other.getReplyString().contains("SocketTimeoutException"));
		}
	}

	/**
	 * The control encoding is the file name encoding
	 */
	@Test
	public void encoding() throws IOException {
		// With the default encoding the name "café" is stored as UTF-8 bytes.
		assertTrue(client.storeFile("caf\u00e9", stream("utf")));
		assertEquals("utf", read(root.resolve("caf\u00e9")));
		SFTPClient latin = new SFTPClient();
		latin.setControlEncoding("ISO-8859-1");
		latin.connect(HOST, server.getPort());
		assertTrue(latin.login(USER, PASSWORD, null));
		// Under ISO-8859-1, é is one byte instead of two, so this creates a second, differently
		// named file: the UTF-8 file keeps "utf" and the root holds two entries.
		assertTrue(latin.storeFile("caf\u00e9", stream("latin")));
		latin.disconnect();
		assertEquals("utf", read(root.resolve("caf\u00e9")));
		assertEquals(2, root.toFile().list().length);
	}
}
