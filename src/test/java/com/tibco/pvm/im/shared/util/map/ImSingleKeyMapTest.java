/*
 * Checks that an exception thrown by the store's populateMap during ImSingleKeyMap.update reaches
 * the caller unchanged, using an anonymous store whose populateMap always throws.
 */
package com.tibco.pvm.im.shared.util.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImSingleKeyMapTest {

    @Test
    void aStoreThatFailsToFillTheMapFailsTheUpdate() {
        ImSingleKeyMap<String, String> map = new ImSingleKeyMap<String, String>(new ImSKMapStore<String, String>() {
            public long populateMap(Map<String, String> target) {
                throw new IllegalStateException("store unavailable");
            }

            public long updateStore(Map<String, String> source, List<String> added, List<String> updated, List<String> removed) {
                return 0;
            }
        });
        // The caller must get the same IllegalStateException type, recognised by its message, so
        // update may neither swallow the failure nor replace it with another exception type.
        assertEquals("store unavailable", assertThrows(IllegalStateException.class, map::update).getMessage());
    }
}
