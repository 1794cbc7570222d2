/*
 * Wraps one recorded object and returns it cast to whatever subtype of T the caller asks for.
 */
package de.selnenia.ewms.server.transactions;

public class Modification<T>
{
  private final T object;

  public Modification(T object)
  {
    this.object = object;
  }

  @SuppressWarnings("unchecked")
  public <P extends T> P getObject()
  {
    return (P) object;
  }
}
