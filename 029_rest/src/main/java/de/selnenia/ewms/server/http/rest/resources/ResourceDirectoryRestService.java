/*
 * Serves REST endpoints that manage resource directory records and let clients browse and upload
 * files inside them. Saving and deleting go through the generic base service, and each success is
 * recorded in the per-transaction changeset. The browse, check and store endpoints load a
 * directory by id through the transaction's EntityManager and turn the client's relative path into
 * a storage path with getBrowsePath. They then branch on the directory type: the server's own file
 * system, an FTPS host or an SFTP host. Each remote request opens its own connection and closes it
 * in a finally block, and failures are logged and turned into null, false or an error result
 * instead of an exception.
 */
package de.selnenia.ewms.server.http.rest.resources;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.resources.RDFolder;
import de.selnenia.ewms.core.resources.RDItem;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.server.db.appconfig.EntityManagerPool;
import de.selnenia.ewms.server.http.rest.bundle.Activator;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.transactions.TransactionChangeset;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.eclipse.fx.core.log.Logger;

@Secured
@Path("resources/resource_directory")
public class ResourceDirectoryRestService extends AbstractRestService<ResourceDirectory> {

    /**
     * A single static logger for all instances; it matters because every browse and store endpoint
     * swallows its exceptions and leaves only this log behind.
     */
    private static Logger logger = Activator.getLoggerFactory().createLogger(ResourceDirectoryRestService.class.getName());

    public ResourceDirectoryRestService()
    {
        // Hands the generic base the entity class and a zero-length array of the same type, the
        // usual way to let generic code build a typed array.
        super(ResourceDirectory.class, new ResourceDirectory[0]);
    }

    @GET
    @Path("/get/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceDirectory get(@PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        return getGeneric(trx, id);
    }

    @GET
    @Path("/get_all/trx={trx}")
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceDirectory[] getAll(@PathParam("trx") final int trx)
    {
        return getAllGeneric(trx);
    }

    @POST
    @Path("/save_or_update/trx={trx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult saveOrUpdate(@PathParam("trx") final int trx, ResourceDirectory rd)
    {
        // The change is recorded only on success, so the transaction changeset never lists an
        // entity the save step rejected.
        OperationResult result = saveOrUpdateGeneric(trx, rd);
        if (result.getType() == ResultType.Success)
        {
            TransactionChangeset.changedOrNew(trx, rd);
        }
        return result;
    }

    @GET
    @Path("/delete/trx={trx}&id={id}")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult delete(@PathParam("trx") final int trx, @PathParam("id") final int id)
    {
        OperationResult result = deleteGeneric(trx, id);
        if (result.getType() == ResultType.Success)
        {
            // A new instance that carries only the id stands for the removed entity when the
            // removal is recorded.
            TransactionChangeset.removed(trx, new ResourceDirectory(id));
        }
        return result;
    }

    @Override
    protected Serializable getId(ResourceDirectory rd) {
        // The base class gets each entity's key through this method.
        return rd.getId();
    }

    /**
     * The `.*` pattern lets the path take slashes or be empty. For example, `.../path=a/b` gives
     * "a/b" and `.../path=` gives "", which means the directory root.
     */
    @GET
    @Path("/get_folders/trx={trx}&id={id}&path={path: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public RDFolder[] getFolders(@PathParam("trx") final int trx, @PathParam("id") final int rdId, @PathParam("path") final String path)
    {
        // The EntityManager is tied to both the transaction number and the current user, so
        // lookups see that transaction's state.
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        try
        {
            // For an unknown id, find returns null and the next line throws; the catch at the end
            // turns that into a null reply.
            ResourceDirectory rd = em.find(ResourceDirectory.class, rdId);
            // The client path is relative to the directory. The browse path is where it lies on
            // the storage, and it is used for the listing while the client path is used to build
            // the returned locations.
            String browsePath = rd.getBrowsePath(path);
            switch (rd.getType())
            {
                case SERVER_FS:
                {
                    ArrayList<RDFolder> folders = new ArrayList<>();
                    // Throws if the normalized target leaves the directory root, and the catch
                    // then answers null.
                    File dir =  resolveInDirectory(rd, browsePath);
                    // File.listFiles returns null when the target is not a readable directory, and
                    // the resulting exception is caught below.
                    for (File subDir : dir.listFiles(file -> file.isDirectory()))
                    {
                        RDFolder folder = new RDFolder();
                        folder.setName(subDir.getName());

                        // Locations are built from the client path, not the browse path, so a
                        // client can send them straight back. With path "a" and subfolder "b" this
                        // gives ["a","b"], and with an empty path it gives ["b"].
                        String location = path.isEmpty() ? subDir.getName() : path+'/'+subDir.getName();
                        folder.setPath(location.split("/"));
                        folder.setLastModified(Instant.ofEpochMilli(subDir.lastModified()));
                        folders.add(folder);
                    }
                    return folders.toArray(new RDFolder[0]);
                }
                case FTPS:
                {
                    // A null client means connect, TLS setup or login failed, and getFTPClient has
                    // already logged the reason.
                    FTPSClient client = getFTPClient(rd);
                    if (client == null) return null;
                    try
                    {
                        ArrayList<RDFolder> folders = new ArrayList<>();
                        for (FTPFile dir : client.listDirectories(browsePath))
                        {
                            RDFolder folder = new RDFolder();
                            folder.setName(dir.getName());

                            String location = path.isEmpty() ? dir.getName() : path+'/'+dir.getName();
                            folder.setPath(location.split("/"));
                            folder.setLastModified(dir.getTimestamp().toInstant());
                            folders.add(folder);
                        }

                        return folders.toArray(new RDFolder[0]);
                    }
                    finally
                    {
                        // Disconnect errors are dropped because the listing has already been built
                        // or the request has already failed.
                        try { client.disconnect(); } catch (IOException e) { }
                    }
                }
                case SFTP:
                {
                    ChannelSftp sftp = null;
                    try
                    {
                        sftp = getSftpChannel(rd);
                        if (sftp == null) return null;

                        ArrayList<RDFolder> folders = new ArrayList<>();
                        // JSch's ls returns a raw Vector of LsEntry objects for every entry,
                        // including "." and "..", which are skipped below.
                        for (Object obj: sftp.ls(browsePath))
                        {
                            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)obj;
                            if (!entry.getAttrs().isDir()) continue;

                            String fileName = entry.getFilename();
                            if (".".equals(fileName) || "..".equals(fileName)) continue;

                            RDFolder folder = new RDFolder();
                            folder.setName(fileName);

                            String location = path.isEmpty() ? fileName : path+'/'+fileName;
                            folder.setPath(location.split("/"));
                            // SFTP reports modification time in seconds, unlike File.lastModified,
                            // which counts milliseconds.
                            folder.setLastModified(Instant.ofEpochSecond(entry.getAttrs().getMTime()));
                            folders.add(folder);
                        }
                        return folders.toArray(new RDFolder[0]);
                    }
                    finally
                    {
                        // Closes both the channel and the session opened for this request only.
                        if (sftp != null) closeSftpChannel(sftp);
                    }
                }
                // Types with no branch here cannot be browsed.
                default:
                    return null;
            }
        }
        catch(Exception exc)
        {
            // Because every failure returns null, a client tells an error (null) apart from an
            // empty folder (an empty array).
            logger.error("Error browsing RDFolders", exc);
            return null;
        }
    }

    @GET
    @Path("/get_items/trx={trx}&id={id}&path={path: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public RDItem[] getItems(@PathParam("trx") final int trx, @PathParam("id") final int rdId, @PathParam("path") final String path)
    {
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        try
        {
            ResourceDirectory rd = em.find(ResourceDirectory.class, rdId);
            String browsePath = rd.getBrowsePath(path);
            switch (rd.getType())
            {
                case SERVER_FS:
                {
                    ArrayList<RDItem> items = new ArrayList<>();
                    File dir =  resolveInDirectory(rd, browsePath);
                    // Keeps every entry that is not a directory.
                    for (File file : dir.listFiles(file1 -> !file1.isDirectory()))
                    {
                        RDItem item = new RDItem();
                        item.setName(file.getName());

                        String location = path.isEmpty() ? file.getName() : path+'/'+file.getName();
                        item.setPath(location.split("/"));
                        item.setLastModified(Instant.ofEpochMilli(file.lastModified()));
                        item.setBytes(file.length());
                        items.add(item);
                    }

                    return items.toArray(new RDItem[0]);
                }
                case FTPS:
                {
                    FTPSClient client = getFTPClient(rd);
                    if (client == null) return null;
                    try
                    {
                        ArrayList<RDItem> items = new ArrayList<>();
                        // Requiring isFile as well as not being a directory leaves out links and
                        // unknown entry types.
                        for (FTPFile file : client.listFiles(browsePath, file -> file.isFile() && !file.isDirectory()))
                        {
                            RDItem item = new RDItem();
                            item.setName(file.getName());

                            String location = path.isEmpty() ? file.getName() : path+'/'+file.getName();
                            item.setPath(location.split("/"));
                            item.setLastModified(file.getTimestamp().toInstant());
                            item.setBytes(file.getSize());
                            items.add(item);
                        }

                        return items.toArray(new RDItem[0]);
                    }
                    finally
                    {
                        try { client.disconnect(); } catch (IOException e) { }
                    }
                }
                case SFTP:
                {
                    ChannelSftp sftp = null;
                    try
                    {
                        sftp = getSftpChannel(rd);
                        if (sftp == null) return null;

                        ArrayList<RDItem> items = new ArrayList<>();
                        for (Object obj: sftp.ls(browsePath))
                        {
                            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)obj;
                            // Only directories are skipped, so "." and ".." never reach this
                            // point, while links and other non-directory entries do.
                            if (entry.getAttrs().isDir()) continue;

                            RDItem item = new RDItem();
                            item.setName(entry.getFilename());

                            String location = path.isEmpty() ? entry.getFilename() : path+'/'+entry.getFilename();
                            item.setPath(location.split("/"));
                            item.setLastModified(Instant.ofEpochSecond(entry.getAttrs().getMTime()));
                            item.setBytes(entry.getAttrs().getSize());
                            items.add(item);
                        }

                        return items.toArray(new RDItem[0]);
                    }
                    finally
                    {
                        if (sftp != null) closeSftpChannel(sftp);
                    }
                }
                default:
                    return null;
            }
        }
        catch(Exception exc)
        {
            logger.error("Error browsing RDFolders", exc);
            return null;
        }
    }

    @GET
    @Path("/check_file_exists/trx={trx}&id={id}&file_name={file_name}&path={path: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean checkFileExists(@PathParam("trx") final int trx, @PathParam("id") final int rdId, @PathParam("file_name") final String fileName, @PathParam("path") final String path)
    {
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        try
        {
            ResourceDirectory rd = em.find(ResourceDirectory.class, rdId);
            String browsePath = rd.getBrowsePath(path);
            switch (rd.getType())
            {
                case SERVER_FS:
                {
                    // The file name is joined before normalization, so a name with ".." segments
                    // is rejected if the result leaves the root.
                    File file = resolveInDirectory(rd, browsePath + "/" + fileName);
                    if (file.exists() && !file.isDirectory())
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                case FTPS:
                {
                    FTPSClient client = getFTPClient(rd);
                    if (client == null) return false;
                    try
                    {
                        // The match is an exact, case-sensitive comparison of names among plain
                        // files in the listing.
                        for (FTPFile file : client.listFiles(browsePath, file -> file.isFile() && !file.isDirectory()))
                        {
                            if (file.getName().equals(fileName))
                            {
                                return true;
                            }
                        }

                        return false;
                    }
                    finally
                    {
                        try { client.disconnect(); } catch (IOException e) { }
                    }
                }
                case SFTP:
                {
                    ChannelSftp sftp = null;
                    try
                    {
                        sftp = getSftpChannel(rd);
                        if (sftp == null) return null;

                        // This compares every entry in the listing, whatever its type.
                        for (Object obj: sftp.ls(browsePath))
                        {
                            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)obj;
                            if (entry.getFilename().equals(fileName))
                            {
                                return true;
                            }
                        }

                        return false;
                    }
                    finally
                    {
                        if (sftp != null) closeSftpChannel(sftp);
                    }
                }
            }
            // Reached by directory types with no case above.
            return false;
        }
        catch(Exception exc)
        {
            logger.error("Error browsing RDFolders", exc);
            return false;
        }
    }

    @POST
    @Path("/store_file/trx={trx}&id={id}&file_name={file_name}&path={path: .*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationResult storeFile(byte[] data, @PathParam("trx") final int trx, @PathParam("id") final int rdId, @PathParam("file_name") final String fileName, @PathParam("path") final String path)
    {
        EntityManager em = EntityManagerPool.getEntityManager(trx, getUser());
        try
        {
            ResourceDirectory rd = em.find(ResourceDirectory.class, rdId);
            String browsePath = rd.getBrowsePath(path);
            switch (rd.getType())
            {
                case SERVER_FS:
                {
                    File file = resolveInDirectory(rd, browsePath + "/" + fileName);
                    // With append set to false an existing file is overwritten, and Commons IO
                    // creates missing parent directories.
                    FileUtils.writeByteArrayToFile(file, data, false);
                    return OperationResult.SUCCESS;
                }
                case FTPS:
                {
                    // Checked before connecting. It rejects any ".." segment in the client path
                    // plus file name, so "docs/../x.txt" is refused.
                    checkRemoteLocation(path + "/" + fileName);
                    FTPSClient client = getFTPClient(rd);
                    if (client == null)
                        return new OperationResult(ResultType.UnexprectedError, "Cannot establish FTP connection");
                    try
                    {
                        try (InputStream inputStream = new ByteArrayInputStream(data))
                        {
                            // Binary mode keeps the bytes from being changed by ASCII line-ending
                            // conversion.
                            client.setFileType(FTP.BINARY_FILE_TYPE);
                            boolean result = client.storeFile(browsePath + "/" + fileName, inputStream);
                            // A false return from storeFile means the server refused the transfer,
                            // and it is reported as access denied.
                            return result ? OperationResult.SUCCESS : OperationResult.ACCESS_DENIED;
                        }
                    }
                    finally
                    {
                        try { client.disconnect(); } catch (IOException e) { logger.error("Error disconnecting", e); }
                    }
                }
                case SFTP:
                {
                    ChannelSftp sftp = null;
                    try
                    {
                        checkRemoteLocation(path + "/" + fileName);
                        try (InputStream inputStream = new ByteArrayInputStream(data))
                        {
                            // The channel is opened inside the resource block, so the stream is
                            // closed first and the finally block then closes the channel.
                            sftp = getSftpChannel(rd);
                            if (sftp == null) return null;

                            // After changing into the browse path, put receives only the bare
                            // name, so the file lands in that folder.
                            sftp.cd(browsePath);
                            sftp.put(inputStream, fileName);
                            return OperationResult.SUCCESS;
                        }
                    }
                    finally
                    {
                        if (sftp != null) closeSftpChannel(sftp);
                    }
                }
                default:
                    return OperationResult.UNSUPPORTED_OPERATION;
            }
        }
        catch(Exception exc)
        {
            logger.error("Error browsing RDFolders", exc);
            // The exception message is passed to the client as the error text.
            return new OperationResult(ResultType.UnexprectedError, exc.getMessage());
        }
    }

    /**
     * The root is the browse path of the empty relative path. Both paths are made absolute and
     * normalized before the check, so ".." is collapsed first. Path.startsWith compares whole name
     * elements, so with root /data/rd, /data/rd/x/../../etc becomes /data/etc and is rejected, and
     * /data/rd2 does not match either. Relative locations resolve against the working directory.
     */
    private static File resolveInDirectory(ResourceDirectory rd, String location) throws IOException
    {
        java.nio.file.Path base = Paths.get(rd.getBrowsePath("")).toAbsolutePath().normalize();
        java.nio.file.Path target = Paths.get(location).toAbsolutePath().normalize();
        if (!target.startsWith(base))
            throw new IOException("Location is outside of the resource directory");
        return target.toFile();
    }

    /**
     * Only rejects literal ".." segments, split on either slash or backslash. It does not resolve
     * or change the location.
     */
    private static void checkRemoteLocation(String location) throws IOException
    {
        for (String segment : location.split("[/\\\\]"))
            if ("..".equals(segment))
                throw new IOException("Location is outside of the resource directory");
    }

    /**
     * Builds an explicit-mode FTPS client, where TLS is negotiated after the plain connect because
     * isImplicit is false. It returns a connected, logged-in client, or null after logging why.
     * Callers own the returned client and must disconnect it.
     */
    private static FTPSClient getFTPClient(ResourceDirectory rd)
    {
        FTPSClient client = new FTPSClient("TLS", false);
        // The server certificate must chain to the Java trust store (javax.net.ssl.trustStore),
        // where a self-signed certificate can be added; the host name is not checked, as the
        // remote address is often an IP address.
        try
        {
            client.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
        }
        catch (GeneralSecurityException exc)
        {
            logger.error("Cannot initialize trust manager", exc);
            return null;
        }
        String host = rd.getRemoteAddr();
        if (host == null)
            return null;
        // The remote address is either "host" or "host:port". A port such as "host:abc" fails to
        // parse, is logged in the inner catch, and gives null.
        String[] hostParts = host.split(":");
        boolean connected = false;
        boolean loggedIn = false;
        try
        {
            if (hostParts.length == 1)
                client.connect(hostParts[0]);
            else
            {
                try
                {
                    Integer port = Integer.parseInt(hostParts[1]);
                    client.connect(hostParts[0], port);
                }
                catch (Exception exc)
                {
                    logger.error(String.format("Cannot connect host %s", host), exc);
                    return null;
                }
            }
            // Set only after a successful connect, so the failure path below disconnects only what
            // was opened.
            connected = true;

            String login = rd.getLogin();
            String password = rd.getPassword();
            loggedIn = client.login(login, password);

            // PBSZ 0 and PROT P ask for an encrypted data channel as well as the control channel.
            // Passive mode has the client open the data connections to the server.
            client.execPBSZ(0);
            client.execPROT("P");
            client.enterLocalPassiveMode();

            if (loggedIn)
                return client;
            // The log names the user and host but not the password.
            logger.error(String.format("Login credentials for user %s and host %s are wrong", login, hostParts[0]));
        }
        catch (IOException exc)
        {
            logger.error(String.format("Error at host %s", host), exc);
        }

        // Also covers a login that succeeded before a later setup command threw; that client is
        // still returned.
        if (loggedIn)
            return client;

        if (connected)
        {
            try { client.disconnect(); } catch (IOException e) { }
        }
        return null;
    }

    /**
     * Opens a new SSH session and SFTP channel for each call. The port defaults to 22.
     * Integer.valueOf runs outside the try, so a non-numeric port throws to the caller, whose own
     * catch handles it.
     */
    public ChannelSftp getSftpChannel(ResourceDirectory rd)
    {
        Session session = null;
        Channel channel = null;
        ChannelSftp channelSftp = null;

        String host = rd.getRemoteAddr();
        if (host == null)
            return null;
        String[] hostParts = host.split(":");
        String hostName = hostParts[0];
        Integer port = hostParts.length > 1 ? Integer.valueOf(hostParts[1]) : 22;

        try {
            JSch jsch = new JSch();
            // The host key must be in the known hosts of the user running the server, as for ssh.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            session = jsch.getSession(rd.getLogin(), hostName, port);
            session.setPassword(rd.getPassword());

            java.util.Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            // Connecting the session runs the host key check and the password authentication.
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();

            // The cast holds because openChannel("sftp") creates an SFTP channel.
            channelSftp = (ChannelSftp) channel;
            return channelSftp;
        } catch (Exception exception) {
            logger.error("Failed to open SFTP Channel.", exception);
            // On failure, cleanup runs from channel to session, skipping whatever was never
            // created.
            if (channelSftp != null)
                channelSftp.exit();
            if (channel != null)
                channel.disconnect();
            if (session != null)
                session.disconnect();
            return null;
        }
    }

    /**
     * The session is disconnected as well, because each getSftpChannel call creates its own.
     * getSession declares JSchException, which is ignored here.
     */
    private void closeSftpChannel(ChannelSftp sftpChannel) {
        if (sftpChannel != null) {
            sftpChannel.exit();
            sftpChannel.disconnect();

            try {
                if (sftpChannel.getSession() != null) {
                    sftpChannel.getSession().disconnect();
                }
            } catch (JSchException e) {
                // NOP
            }
        }
    }
}
