/*
 * Reads recent log messages and message counts from the remote service under log/message, filtered
 * by log type and minimum level; both are sent as enum names in the path.
 */
package de.selnenia.ewms.core.client.log;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;

public class LogMessageDAO {
	private final static String PREFIX = "log/message";
	
	/**
	 * The count goes in with %d, so asking for 10 puts count=10 in the path; a null type or level
	 * fails at name() before any request is sent.
	 */
	public static LogMessage[] getLastMessages(LogType type, int count, LogLevel minLevel) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get/last/type=%s&count=%d&level=%s",type.name(),count,minLevel.name())).request().get(LogMessage[].class);
	}
	
	public static LogMessage getLastMessage(LogType type, LogLevel minLevel) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get/last/type=%s&level=%s",type.name(),minLevel.name())).request().get(LogMessage.class);
	}
	
	public static int getMessageCount(LogType type, LogLevel minLevel) {
		return Client.getWebTarget().path(String.format(PREFIX + "/get/count/type=%s&level=%s",type.name(),minLevel.name())).request().get(Integer.class);
	}
}
