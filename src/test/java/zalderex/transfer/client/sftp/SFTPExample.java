/*
 * Runs a login, an upload, a folder listing and a download against a real SFTP server, printing
 * each step's result and reply string.
 */
package zalderex.transfer.client.sftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Example: log in, upload a small file, list the folder, download the file back and print it.
 * Arguments: host port user password
 */
public class SFTPExample
{

	/**
	 * Run the example
	 * @param _args host port user password
	 */
	public static void main(String[] _args) throws Exception {
		SFTPClient client = new SFTPClient();
		// Arguments in order: host, port (parsed as an int), user, password.
		client.connect(_args[0], Integer.parseInt(_args[1]));
		// A null key file means password login; the result is printed and the run goes on even if
		// it is false.
		System.out.println("login: " + client.login(_args[2], _args[3], null) + " " + client.getReplyString());
		byte[] text = "Hello over SFTP\n".getBytes(StandardCharsets.UTF_8);
		System.out.println("storeFile: " + client.storeFile("example.txt", new ByteArrayInputStream(text)) + " " + client.getReplyString());
		FTPFile[] files = client.listFiles();
		System.out.println("listFiles: " + (files != null) + " " + client.getReplyString());
		// listFiles can return null, so the loop is guarded.
		for(int i=0; files != null && i<files.length; i++) {
			System.out.println("  " + (files[i].isDirectory() ? "d " : "- ") + files[i].getSize() + " " + files[i].getName());
		}
		// The download returns null on failure, in which case nothing is printed.
		InputStream in = client.retrieveFileStream("example.txt");
		System.out.println("retrieveFileStream: " + (in != null) + " " + client.getReplyString());
		if(in != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int len=0; (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
			}
			in.close();
			System.out.print("  " + new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		client.disconnect();
		System.out.println("disconnect: " + client.getReplyString());
	}
}
