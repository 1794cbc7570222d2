package de.selnenia.ewms.core.client.resources;

import de.selnenia.ewms.core.client.Client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * Access to plain server resources addressed by a path string.
 */
public class ResourcesDAO {

	/**
	 * Any failure, including transport errors, is turned into a null return, so null means both
	 * "not found" and "request failed".
	 */
	public static String[] getResources(String path) {
		try {
			return Client.getWebTarget()
					.path("resources/get_all/path=" + path).request().get(String[].class);
		} catch (Exception e) {
			return null;
		}
	}

	public static void uploadResource(String path, File file) {
		FormDataMultiPart fdmp = new FormDataMultiPart();
		FileDataBodyPart fdbp = new FileDataBodyPart("file", file, MediaType.APPLICATION_OCTET_STREAM_TYPE);
		// The declared upload file name is always this fixed value, whatever the name of the
		// uploaded file.
		FormDataContentDisposition fdcd = FormDataContentDisposition.name("file")
				.fileName("stackoverflow.png").build();
		
		// add this contentDisposition to the formDataMultiPart
		fdmp.setContentDisposition(fdcd);

		// add the fileDataBodyPart that contains the file to the formDataMultiPart
		fdmp.bodyPart(fdbp);
		
		Client.getWebTarget()
				.path("resources/upload/path=" + path).request().post(Entity.entity(fdmp, fdmp.getMediaType()));
		
		// Closed only after the post has been sent, because the multipart body is read while the
		// request is written.
		try {
			fdmp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Gets an image used for icons
	 * 
	 * @param iconKey The key (with path) of the icon
	 * @return The image
	 */
	public static InputStream getIcon(String iconKey) {
		// Swallows every exception and returns null; the caller is responsible for closing the
		// returned stream.
		try {
			return Client.getWebTarget()
					.path("resources/get_image/" + iconKey).request().get(InputStream.class);
		} catch (Exception e) {
			return null;
		}
	}
}
