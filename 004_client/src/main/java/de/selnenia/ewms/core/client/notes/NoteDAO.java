/*
 * Reads, finds, saves and deletes notes through the notes/note endpoints. Each call is scoped to a
 * Transaction, whose toString text is placed in the path as trx. Reads map the reply straight to
 * Note objects. Writes check the returned OperationResult and throw a DAOOperationException unless
 * it reports Success.
 */
package de.selnenia.ewms.core.client.notes;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureObject;

import java.time.Instant;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class NoteDAO {
    
    private static final String PREFIX = "notes/note";

    public static Note get(Transaction trx, int id) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/trx=%s&id=%d", trx, id))
                .request()
                .get(Note.class);
    }
    
    /**
     * Searches only the given object: the search policy is fixed to This and no note-type filter
     * is passed.
     */
    public static Note[] getByStructureObject(Transaction trx, RawValuesViewType viewType, Integer viewIndex, StructureObject structureObject, Instant from, Instant to) {
        return findByStructureObject(trx, viewType, viewIndex, structureObject, from, to, SearchPolicy.This, null);
    }
    
    /**
     * viewType, structureObject and searchPolicy must be non-null, because name() or getId() is
     * called on them. A null viewIndex, from, to or filter is sent as an empty value. Times are
     * sent as epoch milliseconds, so a from of Instant.ofEpochSecond(2) becomes from_ts=2000.
     */
    public static Note[] findByStructureObject(Transaction trx, RawValuesViewType viewType, Integer viewIndex, StructureObject structureObject, Instant from, Instant to, SearchPolicy searchPolicy, NoteType filter) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/find_by_object/trx=%s&view_type=%s&view_index=%s&object_id=%d&from_ts=%s&to_ts=%s&search_policy=%s&filter=%s", trx, viewType.name(), viewIndex != null ? viewIndex : "", structureObject.getId(), from != null ? Long.toString(from.toEpochMilli()) : "", to != null ? Long.toString(to.toEpochMilli()) : "", searchPolicy.name(), (filter != null ? filter.name() : "")))
                .request()
                .get(Note[].class);
    }
    
    /**
     * Returns the id the server reports for the saved note. The result's object id must be an
     * Integer, or the cast fails.
     */
    public static int saveOrUpdate(Transaction trx, Note note) throws DAOOperationException {
        String url = String.format(PREFIX + "/save_or_update/trx=%s", trx);
        Response response = Client.getWebTarget()
                .path(url)
                .request()
                .post(Entity.json(note));
        
        OperationResult result = response.readEntity(OperationResult.class);

        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
        
        return (Integer)result.getObjectId();
    }
    
    /**
     * Deletion goes through a GET; a non-success HTTP status makes get(Class) throw before the
     * result type is checked.
     */
    public static void delete(Transaction trx, int id) throws DAOOperationException {
        OperationResult result = Client.getWebTarget()
                .path(String.format(PREFIX + "/delete/trx=%s&id=%d", trx, id))
                .request()
                .get(OperationResult.class);
        if (result.getType() != ResultType.Success) {
            throw new DAOOperationException(result);
        }
    }
    
}
