/*
 * Holds one module version's id, name and version number, plus mutable enabled and deployed flags,
 * and picks the highest version from a list.
 */
package com.tibco.pvm.im.util;

import java.util.List;

public class ImModuleInfo {
	public final long id;
	public final String name;
	public final int version;
	public boolean enabled;
	public boolean deployed;

	public ImModuleInfo(long id, String name, int version, boolean enabled, boolean deployed) {
		this.name = name;
		this.id = id;
		this.version = version;
		this.enabled = enabled;
		this.deployed = deployed;
	}

	public static ImModuleInfo findLatestVersion(final List<ImModuleInfo> moduleVersions) {
		if (moduleVersions == null || moduleVersions.isEmpty()) {
			return null;
		}

		ImModuleInfo latestVersion = null;
		for (final ImModuleInfo moduleInfo : moduleVersions) {
			// The strict comparison keeps the first of several equal versions: for versions 1, 3,
			// 3 the first entry with 3 is returned.
			if (latestVersion == null || moduleInfo.version > latestVersion.version) {
				latestVersion = moduleInfo;
			}
		}
		return latestVersion;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDeployed() {
		return deployed;
	}
}
