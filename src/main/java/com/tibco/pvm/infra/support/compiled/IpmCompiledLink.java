/*
 * Ties the PmLink contract to compiled control and link data, with no members of its own.
 */
package com.tibco.pvm.infra.support.compiled;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.infra.support.objdata.IpmLinkData;

public interface IpmCompiledLink extends PmLink, IpmCompiledControl, IpmLinkData {

}
