/*
 * Persistence contract for the two-level map: populateMap fills it and updateStore writes the
 * pending key changes, and each returns a version number.
 */
package com.tibco.pvm.im.shared.util.map;

import java.util.List;
import java.util.Map;

public interface ImMKMapStore<KP,KS,V>
{
    long populateMap(Map<KP,Map<KS,V>> map);
    long updateStore(Map<KP,Map<KS,V>> map, List<ImMultiKeyMap.Key<KP,KS>> addedKeys,
                     List<ImMultiKeyMap.Key<KP,KS>> updatedKeys, List<ImMultiKeyMap.Key<KP,KS>> removedKeys);
}
