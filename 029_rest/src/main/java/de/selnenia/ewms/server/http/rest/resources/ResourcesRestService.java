/*
 * Serves files under the workspace's resources directory over REST: single files streamed as PNG
 * or SVG, a JSON list of file paths below a prefix, and multipart uploads written into that tree.
 * Each handler first passes the client path through resolveFile, which keeps the result inside
 * LOCATION. It then streams the file via returnFile, walks the directory, or copies the upload to
 * disk.
 */
package de.selnenia.ewms.server.http.rest.resources;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.server.http.rest.bundle.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Secured
@Path("resources")
public class ResourcesRestService {
	private static Logger logger = Activator.getLoggerFactory().createLogger(ResourcesRestService.class.getName()); //$NON-NLS-1$
	private final static IPath LOCATION = Activator.getWorkspaceLocation().append("resources");
	
	@GET
	@Path("/get_image/{path: .*}")
	@Produces("image/png")
	public Response getImage(@PathParam("path") String path) throws URISyntaxException {
		// A path that leaves LOCATION throws 403 here, before the existence check; a missing file
		// becomes 404.
		File file = resolveFile(path);
		if (file.exists()) {
			return returnFile(file);
		}
		throw new WebApplicationException(404);
	}
	
	@GET
	@Path("/get_svg/{path: .*}")
	@Produces("application/svg+xml")
	public Response getSvg(@PathParam("path") String path) throws URISyntaxException {
		// Every exception here, including the 403 from resolveFile, is printed and the method
		// returns null, as it does for a missing file.
		try {
			File file = resolveFile(path);
			if (file.exists()) {
				return returnFile(file);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}
	
	@GET
    @Path("/get_all/path={path: .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public String[] getAll(@PathParam("path") String pathPrefix) {
		resolveFile(pathPrefix);
		// The trailing slash makes the stripped prefix include the separator, so for prefix icons
		// and a file resources/icons/a.png the key becomes a.png.
		String path = LOCATION.append(pathPrefix).toString() + '/';
		List<String> keys = new LinkedList<String>();
		// An IOException from the walk is swallowed and the keys gathered so far are returned.
		try {
			Files.walk(Paths.get(path)).forEach(filePath -> {
			    // Only regular files whose path lacks @2x are listed, with backslashes turned into
			    // slashes before the prefix is removed.
			    if (Files.isRegularFile(filePath) && !filePath.toString().contains("@2x")) {
			        keys.add(filePath.toString().replace('\\', '/').replaceAll(path, ""));
			    }
			});
	    } catch (IOException e) {
	    }
		return keys.toArray(new String[0]);
    }
	
	@POST
	@Path("/upload/path={path: .*}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadFile(@PathParam("path") String pathPrefix, FormDataMultiPart formData) {
		OutputStream os = null;
		final File fileToUpload = resolveFile(pathPrefix);
		try {
		    final File directory = fileToUpload.getParentFile();
		    if (!directory.exists()) {
		    	directory.mkdirs();
		    }
		    // The form field named file is copied in 2048-byte chunks until read returns -1;
		    // missing parent folders were created just before.
		    FormDataBodyPart body = formData.getField("file");
		    InputStream fileInputStream = body.getValueAs(InputStream.class);
	        os = new FileOutputStream(fileToUpload);
	        byte[] buffer = new byte[2048];
	        int length;
	        while ((length = fileInputStream.read(buffer)) != -1) {
	            os.write(buffer, 0, length);
	        }
	    } catch (IOException ex) {
	    	// Failures are only logged, so the client still sees a normal completion.
	    	logger.error("Error saving resource file", ex);
        } finally { 
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
            	logger.error("Error saving resource file", ex);
            }
        }
	}
	
	/**
	 * Normalizing both paths collapses .. segments, so a path of a/../../x resolves to a sibling
	 * of LOCATION, fails startsWith and raises 403 Forbidden.
	 */
	private static File resolveFile(String path) {
		java.nio.file.Path base = Paths.get(LOCATION.toString()).toAbsolutePath().normalize();
		java.nio.file.Path target = Paths.get(LOCATION.append(path).toString()).toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}
		return target.toFile();
	}
	
	public static Response returnFile(File file) {
		try {
			return Response.ok(new FileInputStream(file)).build();
		} catch (FileNotFoundException e) {
			return Response.status(Status.NOT_FOUND).build();
		}
	}
}
