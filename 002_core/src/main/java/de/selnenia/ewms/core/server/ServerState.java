package de.selnenia.ewms.core.server;

/**
 * <p>
 * The life cycle states of the server.
 * </p>
 */
public enum ServerState {

    /** The server has not been initialized since its construction. */
    New,

    /** The server is being initialized. */
    Initialization,

    /** The server initialization was completed and the server is operational. */
    Running,

    /** The server is shutting down. */
    ShuttingDown,

    /** The server shutdown was completed. */
    Stopped;
}
