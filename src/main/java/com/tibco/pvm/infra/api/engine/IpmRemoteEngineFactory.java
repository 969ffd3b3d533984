/*
 * Builds PmEngine views of other engines that report themselves as remote and carry only an id,
 * name, host and alias. Active views derive leadership from group messaging and pass application
 * notifications to the notification manager. Inactive views keep a fixed status, never lead, and
 * reject notifications. Both kinds share a base class in which equality and hash code rest only on
 * the engine id.
 */
package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.engine.IpmEngineInfo;
import com.tibco.pvm.infra.system.group.IpmGroupMessaging;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.util.notification.PmNotification;

import java.util.Map;

public class IpmRemoteEngineFactory {

	private IpmRemoteEngineFactory() {
	}

	/**
	 * The status is stored as given, so an inactive view can carry any Status value the caller
	 * supplies.
	 */
	public static PmEngine newInActiveEngine(int engineId,
			String engineName, String hostName, String alias,
			PmEngine.Status status) {

		return new RemoteInActiveEngine(engineId, engineName, hostName, status, alias);
	}

	/**
	 * Either collaborator may be null: a null group messaging makes the engine report itself as
	 * leader, and a null notification manager makes sendNotification do nothing.
	 */
	public static PmEngine newActiveEngine(IpmNotificationManager notificationManager,
			IpmGroupMessaging groupMessaging, int engineId,
			String engineName, String hostName, String alias) {
		return new RemoteActiveEngine(notificationManager,
				groupMessaging, engineId, engineName, hostName, alias);
	}

	private static class RemoteActiveEngine extends RemoteEngineAbstract {
		private final IpmNotificationManager notificationManager;
		private final IpmGroupMessaging groupMessaging;

		RemoteActiveEngine(IpmNotificationManager notificationManager,
				IpmGroupMessaging groupMessaging, int id,
				String name, String hostName, String alias) {
			super(id, name, hostName, alias);

			this.notificationManager = notificationManager;
			this.groupMessaging = groupMessaging;
		}

		@Override
		public boolean isLeader() {
			if (groupMessaging != null) {
				String leaderName = groupMessaging.getLeaderName();
				IpmEngineInfo engineInfo = IpmEngineInfo.toEngineInfo(leaderName);
				// Leadership holds only when the id of the engine info built from the leader name
				// equals this engine's id; for example, engine 3 is leader only while that info
				// yields id 3.
				if (getId() == engineInfo.getId()) {
					return true;
				}
				return false;
			}
			return true;
		}

		@Override
		public Status getStatus() {
			return Status.ACTIVE;
		}

		@Override
		public void sendNotification(
				PmContext context,
				int key,
				Map<String, String> attrs) {

			// The notification goes out with type APPLICATION and this engine as the engine
			// argument; the context is not passed on.
			if (notificationManager != null) {
				notificationManager.sendEngineNotification(
						PmNotification.Type.APPLICATION, this,
						key, attrs);
			}
		}
	} /* RemoteActiveEngine */

	private static class RemoteInActiveEngine extends RemoteEngineAbstract {

		final Status status;

		RemoteInActiveEngine(int id, String name, String hostName,
				Status status, String alias) {
			super(id, name, hostName, alias);
			this.status = status;
		}

		@Override
		public boolean isLeader() {
			return false;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public void sendNotification(
				PmContext context,
				int key,
				Map<String, String> attrs) {

			// Inactive engines cannot receive notifications, so callers must check the status or
			// catch this exception.
			throw new UnsupportedOperationException(
					"Cannot send notification to an inactive engine");
		}
	} /* RemoteInActiveEngine */

	private static abstract class RemoteEngineAbstract implements PmEngine {

		private final int engineId;
		private final String engineName;
		private final String hostName;
		private final String alias;

		RemoteEngineAbstract(int id, String name, String hostname, String alias) {
			engineId = id;
			engineName = name;
			hostName = hostname;
			this.alias = alias;
		}

		@Override
		public String getName() {
			return engineName;
		}

		@Override
		public boolean isRemote() {
			return true;
		}

		@Override
		public int getId() {
			return engineId;
		}

		@Override
		public String getHostName() {
			return hostName;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public int hashCode() {
			return engineId;
		}

		@Override
		public boolean equals(Object o) {

			if (this == o) {
				return true;
			}

			// Any PmEngine with the same id counts as equal, including an engine of the other
			// remote kind, so active and inactive views of engine 5 compare equal and hash alike.
			if (o instanceof PmEngine == false) {
				return false;
			}

			PmEngine engine = (PmEngine) o;
			if (engineId == engine.getId()) {
				return true;
			}
			return false;
		}
	} /* RemoteEngineAbstract */

}
