/*
 * Supplies the system identity at startup: each instance creates one random UUID in its
 * constructor, and every call returns that UUID paired with the requested group name, without
 * using the context.
 */
package com.tibco.pvm.im.system.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.main.IpmSystemIdGenerator;
import com.tibco.pvm.infra.system.main.IpmSystemInfo;

import java.util.UUID;

public class ImStartupUtil implements IpmSystemIdGenerator {
    final String systemUuid;

    public ImStartupUtil() {
        this.systemUuid = UUID.randomUUID().toString();
    }

    @Override
    public IpmSystemInfo getOrCreateSystemUUID(final PmContext context, final String groupName) {
        return new IpmSystemInfo(this.systemUuid, groupName);
    }

}
