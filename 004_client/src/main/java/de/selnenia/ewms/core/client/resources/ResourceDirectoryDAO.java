package de.selnenia.ewms.core.client.resources;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.resources.RDFolder;
import de.selnenia.ewms.core.resources.RDItem;
import de.selnenia.ewms.core.resources.ResourceDirectory;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Client-side access to resource directories on the server. Every call is one HTTP request whose
 * parameters are formatted into the path segment, not sent as a query string.
 */
public class ResourceDirectoryDAO {

	/**
	 * Relative to the target from Client.getWebTarget(); every request path below starts with this
	 * prefix.
	 */
	private final static String PREFIX = "resources/resource_directory";

	/**
	 * Get a resource directory by id
	 * 
	 * @param trx The active transaction
	 * @param id The id of the directory
	 * @return The resource directory if one was found, otherwise null
	 */
	public static ResourceDirectory get(Transaction trx, int id) {
		return Client.getWebTarget()
				.path(String.format("%s/get/trx=%s&id=%d", PREFIX, trx, id)).request().get(ResourceDirectory.class);
	}

	/**
	 * Get all resource directories
	 * 
	 * @param trx The active transaction
	 * @return An array of found resource directories
	 */
	public static ResourceDirectory[] getAll(Transaction trx) {
		return Client.getWebTarget().path(String.format("%s/get_all/trx=%s", PREFIX, trx))
				.request().get(ResourceDirectory[].class);
	}

	/**
	 * Save or update a resource directory
	 * 
	 * @param trx The active transaction
	 * @param resourceDirectory The resource directory
	 * @return The id that was assigned to the resource directory if it was saved, or is already saved
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static int saveOrUpdate(Transaction trx, ResourceDirectory resourceDirectory) throws DAOOperationException {
		// The transaction is placed in the URL via its toString(), so that text must be what the
		// server expects as a transaction reference.
		String url = String.format("%s/save_or_update/trx=%s", PREFIX, trx);
		Response response = Client.getWebTarget().path(url).request().post(Entity.json(resourceDirectory));
		OperationResult result = response.readEntity(OperationResult.class);

		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		} else {
			// The server reports the id as a wider number; the cast keeps only the low 32 bits, so
			// ids above Integer.MAX_VALUE would wrap.
			return (int) result.getObjectId();
		}
	}

	/**
	 * Delete a resource directory
	 * 
	 * @param trx The active transaction
	 * @param id The id of the directory
	 * @throws DAOOperationException If the operation did not succeed
	 */
	public static void delete(Transaction trx, int id) throws DAOOperationException {
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/delete/trx=%s&id=%d", PREFIX, trx, id)).request().get(OperationResult.class);
		if (result.getType() != ResultType.Success) {
			throw new DAOOperationException(result);
		}
	}

	/**
	 * Get all folders in a resource directory at a specific path
	 * 
	 * @param trx The active transaction
	 * @param resourceDirectory The resource directory
	 * @param path The path in the resource directory
	 * @return An array of folders
	 */
	public static RDFolder[] getResourceDirectoryFolders(Transaction trx, ResourceDirectory resourceDirectory,
			String... path) {

		// Joins the segments with a trailing slash, e.g. {"a","b"} gives "a/b/". With no segments
		// the path parameter is empty.
		String pathStr = "";
		for (String pathItem : path) {
			pathStr += pathItem + "/";
		}

		// The path and file names are inserted without escaping, so a segment containing '&' or
		// '=' changes which parameters the server sees.
		return Client.getWebTarget()
				.path(String.format("%s/get_folders/trx=%s&id=%d&path=%s", PREFIX, trx,
						resourceDirectory.getId(),
						pathStr))
				.request().get(RDFolder[].class);
	}

	/**
	 * Get all items in a resource directory at a specific path
	 * 
	 * @param trx The active transaction
	 * @param resourceDirectory The resource directory
	 * @param path The path in the resource directory
	 * @return An array of items
	 */
	public static RDItem[] getResourceDirectoryItems(Transaction trx, ResourceDirectory resourceDirectory,
			String... path) {

		String pathStr = "";
		for (String pathItem : path) {
			pathStr += pathItem + "/";
		}

		return Client.getWebTarget()
				.path(String.format("%s/get_items/trx=%s&id=%d&path=%s", PREFIX, trx,
						resourceDirectory.getId(), pathStr))
				.request().get(RDItem[].class);
	}

	/**
	 * Checks if a file exists in a resource directory
	 * 
	 * @param trx The active transaction
	 * @param resourceDirectory The resource directory
	 * @param fileName The file name
	 * @param path The path in the resource directory where the file supposed to be located
	 * @return True if the file exists and false otherwise
	 */
	public static Boolean checkFileExists(Transaction trx, ResourceDirectory resourceDirectory, String fileName,
			String... path) {
		// Same joining as in the folder lookup: each segment is followed by "/".
		String pathStr = "";
		for (String pathItem : path) {
			pathStr += pathItem + "/";
		}

		// The unboxed Boolean is returned as is, so callers must allow for a null result.
		return Client.getWebTarget()
				.path(String.format("%s/check_file_exists/trx=%s&id=%d&file_name=%s&path=%s", PREFIX, trx,
						resourceDirectory.getId(), fileName, pathStr))
				.request().get(Boolean.class);
	}

	/**
	 * Store a file in a resource directory
	 * 
	 * @param bytes The data in byte array format
	 * @param trx The active transaction
	 * @param resourceDirectory The resource directory
	 * @param fileName The file name
	 * @param path The path in the resource directory where to store the file
	 * @return The result of the store operation
	 */
	public static OperationResult storeFile(byte[] bytes, Transaction trx, ResourceDirectory resourceDirectory,
			String fileName, String... path) {
		String pathStr = "";
		for (String pathItem : path) {
			pathStr += pathItem + "/";
		}

		// Unlike saveOrUpdate, a failed result is returned to the caller and not thrown, so
		// callers must check its type themselves.
		OperationResult result = Client.getWebTarget()
				.path(String.format("%s/store_file/trx=%s&id=%d&file_name=%s&path=%s", PREFIX, trx,
						resourceDirectory.getId(),
						fileName, pathStr))
				.request().post(Entity.json(bytes)).readEntity(OperationResult.class);
		return result;
	}
}
