/*
 * Immutable value holding a request type, two long data values and a short priority; every field
 * is set once in the constructor and only read back through getters.
 */
package com.tibco.pvm.im.db.api.resource;

/**
 * Carries a request item together with its priority.
 */
public class ImDbResourceItem {

  private final short priority;
  private final short requestType;
  private final long datum;
  private final long datum2;

  public ImDbResourceItem(final short requestType, final long datum, final long datum2, final short priority) {
    this.requestType = requestType;
    this.datum = datum;
    this.datum2 = datum2;
    this.priority = priority;
  }

  public short getPriority() {
    return priority;
  }

  public short getRequestType() {
    return requestType;
  }

  public long getDatum() {
    return datum;
  }

  public long getDatum2() {
    return datum2;
  }
}
