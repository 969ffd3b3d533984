/*
 * Checks that a class named by a string loads, builds through its no-argument constructor and is
 * an instance of an expected type, throwing a PmSystemException otherwise.
 */
package com.tibco.pvm.infra.api.impl.util;

import com.tibco.pvm.infra.util.IpmClassFinder;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

public class IpmRegistryHelper {
        
    private IpmRegistryHelper() {}

    public static void validateClass(Class klass, String className) {
        Object obj = null;
        try {
            Class objClass = IpmClassFinder.findClass(className);
            obj = objClass.newInstance();
        }
        catch (Exception ex) {
            throw new PmSystemException(100103, new Object[] {className, klass.getSimpleName() }, ex);
        }
        
        // obj is non-null here; a type mismatch reports code 100104 with the full type name,
        // unlike the 100103 above.
        if (!klass.isInstance(obj)) {
            throw new PmSystemException(100104, new Object[] { className, klass.getName() }, null);
        }
    }    
}
