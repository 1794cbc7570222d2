/*
 * Describes one update step between two versions; update performs the step and reports success.
 */
package de.selnenia.ewms.server.model;

public interface IUpdateHandler {

  public String getSerialNumber();
  public String getDescription();
  public String getUpdateFromVersion();
  public String getUpdateToVersion();
  public boolean update() throws Exception;

}
