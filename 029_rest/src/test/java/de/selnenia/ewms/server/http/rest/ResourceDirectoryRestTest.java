/*
 * Starts an embedded SFTP server on loopback, with a generated host key and password login,
 * serving a temp folder that holds one file. It points user.home at a temp home and saves an SFTP
 * resource directory through the admin REST target. Listing the directory's root returns the file
 * while known_hosts holds the server's key; once known_hosts is emptied, the same request answers
 * 204. user.home is restored and the SSH server stopped in finally.
 */
package de.selnenia.ewms.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.resources.RDItem;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.resources.ResourceDirectoryType;
import de.selnenia.ewms.server.RestServerFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.client.WebTarget;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An SFTP resource directory on a loopback SFTP server: its files are listed only when the server's
 * host key is in the known hosts of the user running the server.
 */
class ResourceDirectoryRestTest {

	@Test
	void sftpFilesAreListedOnlyForAKnownHostKey(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("sftp"));
		Files.writeString(dir.resolve("sftp/report.txt"), "report");
		// The key is generated into a file in the temp directory and loaded again below to write
		// known_hosts.
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(dir.resolve("host.key"));
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((login, password, session) -> "ewms".equals(login) && "sftp-secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The virtual root is the sftp folder, so the empty path lists report.txt.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("sftp")));
		sshd.start();
		Path knownHosts = Files.createDirectories(dir.resolve("home/.ssh")).resolve("known_hosts");
		String userHome = System.getProperty("user.home");
		// Switched to the temp home, so the known_hosts written below is the one consulted; the
		// old value is restored in finally.
		System.setProperty("user.home", dir.resolve("home").toString());
		try {
			WebTarget rest = RestServerFixture.admin();
			Transaction trx = rest.path("transaction/begin").request().get(Transaction.class);
			ResourceDirectory directory = new ResourceDirectory(ResourceDirectoryType.SFTP, "Reports");
			// The port is the one the SSH server bound after start.
			directory.setRemoteAddr("127.0.0.1:" + sshd.getPort());
			directory.setLogin("ewms");
			directory.setPassword("sftp-secret");
			// save returns the new directory's id, which the items request needs.
			int id = RestServerFixture.save(rest, ResourceDirectory.DAO_NAMESPACE, trx, directory);
			assertEquals(ResultType.Success, rest.path("transaction/commit_sync/trx=" + trx).request().get(OperationResult.class).getType());
			trx = rest.path("transaction/begin").request().get(Transaction.class);
			// An empty path lists the root of the remote folder.
			WebTarget items = rest.path(ResourceDirectory.DAO_NAMESPACE + "/get_items/trx=" + trx + "&id=" + id + "&path=");

			// ssh names a host on another port than 22 as [host]:port
			Files.writeString(knownHosts, "[127.0.0.1]:" + sshd.getPort() + " "
					+ PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic()) + "\n");
			assertArrayEquals(new String[] { "report.txt" },
					Arrays.stream(items.request().get(RDItem[].class)).map(RDItem::getName).toArray());

			// With no entry for the host, the request returns status 204 and no items.
			Files.writeString(knownHosts, "");
			assertEquals(204, items.request().get().getStatus());
			rest.path("transaction/close/trx=" + trx).request().get();
		} finally {
			System.setProperty("user.home", userHome);
			sshd.stop(true);
		}
	}
}
