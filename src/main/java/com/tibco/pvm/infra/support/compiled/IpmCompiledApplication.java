/*
 * Ties the PmApplication contract to IpmCompiledObject and declares no members of its own.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmApplication;

public interface IpmCompiledApplication extends PmApplication, IpmCompiledObject {

}
