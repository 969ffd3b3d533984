/*
 * Keeps one realizer per object space in an EnumMap filled by setRealizers and read by
 * getRealizer; a space without a realizer yields null.
 */
package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.util.IpmRealizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IpmRealizerManager {
  // realizers
  private final Map<PmObjectSpace, IpmRealizer> realizers;

  /**
   * Constructor
   */
  public IpmRealizerManager() {
    super();
    realizers = new EnumMap<PmObjectSpace, IpmRealizer>(PmObjectSpace.class);
  }

  /**
   * Find corresponding realizer
   * 
   * @param objectSpace
   * @return
   */
  public IpmRealizer getRealizer(PmObjectSpace objectSpace) {
    return realizers.get(objectSpace);
  }

  /**
   * Sets realizers
   * 
   * @param realizers
   */
  public void setRealizers(List<IpmRealizer> realizers) {
    // Each realizer is keyed by its own getObjectSpace(); a later one for the same space replaces
    // the earlier, and existing entries are never cleared.
    for (IpmRealizer r : realizers) {
      this.realizers.put(r.getObjectSpace(), r);
    }
  }
}
