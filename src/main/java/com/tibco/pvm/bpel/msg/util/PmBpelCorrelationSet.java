package com.tibco.pvm.bpel.msg.util;

/**
 * BPEL defines a correlation set to be a vector of correlation properties.
 * This class records all correlations known by a particular process
 * instance.  In an implementation, this corresponds to knowing the
 * data associated with a correlation for all active onMessage,
 * onAlarm, and receive tasks.  This implementation provides
 * some optimization by converting strings into an id number, and has the
 * advantage that correlation set names need not be stored since they are
 * statically known.  But correlation data values are stored
 * so that we can identify them as a set.
 */
public interface PmBpelCorrelationSet {

  /**
   * Returns the id of this correlation set.
   *
   * @return the correlation set id
   */
  public long getId();

  /**
   * Returns a canonical XPath string representing
   * this correlation group.
   *
   * @return a string representation of this correlation set
   */
  public String getAsString();

}
