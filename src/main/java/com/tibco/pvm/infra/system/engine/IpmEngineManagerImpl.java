/*
 * Tracks cluster engines by combining group-messaging membership with the engine store. Without
 * group messaging it behaves as a single engine: the leader and the active list are just the local
 * engine. With it, the constructor registers this object as a group listener. Membership callbacks
 * then parse "name:id" member names, look the engine up in the store and forward it to each
 * registered IpmEngineListener. Remote engines in lookups and lists are returned as lazy proxies
 * that resolve themselves from the store.
 */
package com.tibco.pvm.infra.system.engine;

import com.tibco.neo.gms2.GroupListener;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.engine.IpmLocalEngine;
import com.tibco.pvm.infra.system.group.IpmGroupMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

public class IpmEngineManagerImpl implements GroupListener, IpmEngineManager
{
   /**
    * Null in standalone mode, and getLeader and both active-engine lists branch on that.
    */
   private final IpmGroupMessaging groupMessaging;
   private final IpmEngineStore engineStore;
   private final IpmLocalEngine localEngine;
   /**
    * Fixed one-element list holding the local engine, returned as-is in standalone mode.
    */
   private final List<PmEngine> localEngines;
   /**
    * Copy-on-write so listeners can be added or removed while callbacks iterate; iteration works
    * on a snapshot and is not locked.
    */
   private final List<IpmEngineListener> groupListeners = new CopyOnWriteArrayList<IpmEngineListener>();
   private final Logger logger;

   public IpmEngineManagerImpl (IpmEngineStore engineStore, IpmLocalEngine localEngine, Logger sysLogger)
   {
       // Standalone form: no group messaging, so no group listener is registered.
       this(engineStore, localEngine, null, sysLogger);
   }

   public IpmEngineManagerImpl (IpmEngineStore engineStore, IpmLocalEngine localEngine,
       IpmGroupMessaging groupMessaging, Logger sysLogger)
   {
      this.logger = sysLogger;
      this.engineStore = engineStore;
      this.localEngine = localEngine;
      this.localEngines = Collections.unmodifiableList(Arrays.asList((PmEngine) localEngine));
      this.groupMessaging = groupMessaging;
      if (this.groupMessaging != null)
      {
         logger.debug(new StringBuilder("Adding group listener to engine ID: ").append(this.localEngine.getId())
                                              .append(" name: ").append(this.localEngine.getName()).toString());
         // From here on the onMember and onNewLeader callbacks may be invoked by the messaging
         // layer.
         this.groupMessaging.addListener(this);
      }
   }

   @Override
   public PmEngine getLocalEngine()
   {
      return localEngine;
   }

   @Override
   public PmEngine getEngine(int id)
   {
      if (id == localEngine.getId()) return localEngine;
      return new IpmEngineProxy(id);
   }

   @Override
   public PmEngine getEngine(String alias)
   {
      // The local alias matches first, otherwise the store's active-engine search is used.
      if (alias.equals(localEngine.getAlias()))
         return localEngine;
      return engineStore.findActiveEngine(alias);
   }

   @Override
   public PmEngine getLeader()
   {
      // Standalone mode always reports the local engine as leader, and no known leader name yields
      // null. The local engine is recognised by name, not id. For example, "eng1:7" with local
      // name eng1 returns the local engine, and otherwise id 7 is looked up in the store.
      if (groupMessaging == null) return localEngine;
      String leaderMemberName = groupMessaging.getLeaderName();
      if (null == leaderMemberName) return null;
      IpmEngineInfo info = IpmEngineInfo.toEngineInfo(leaderMemberName);
      if (localEngine.getName().equals(info.getName()))
         return localEngine;
      return engineStore.getActiveEngine(info.getId());
   }

   @Override
   public List<PmEngine> getActiveEngines()
   {
      // Each member name is parsed as "name:id": the local engine is recognised by name and every
      // other member becomes a proxy. A name without ':' or with a non-numeric id throws. The
      // returned list is an unmodifiable snapshot.
      if (groupMessaging == null) return localEngines;
      Collection<String> memberNames = groupMessaging.getMembers();
      List<PmEngine> activeEngines = new ArrayList<>(memberNames.size());
      for (String memberName : memberNames)
      {
         IpmEngineInfo info = IpmEngineInfo.toEngineInfo(memberName);
         if (localEngine.getName().equals(info.getName())) activeEngines.add(localEngine);
         else activeEngines.add(new IpmEngineProxy(info.getId()));
      }
      return Collections.unmodifiableList(activeEngines);
   }

   @Override
   public List<PmEngine> getActiveEnginesFromConnection()
   {
      // Builds the list exactly as getActiveEngines does, from group membership rather than the
      // store.
      if (groupMessaging == null) return localEngines;
      Collection<String> memberNames = groupMessaging.getMembers();
      List<PmEngine> activeEngines = new ArrayList<>(memberNames.size());
      for (String memberName : memberNames)
      {
         IpmEngineInfo info = IpmEngineInfo.toEngineInfo(memberName);
         if (localEngine.getName().equals(info.getName())) activeEngines.add(localEngine);
         else activeEngines.add(new IpmEngineProxy(info.getId()));
      }
      return Collections.unmodifiableList(activeEngines);
   }

   @Override
   public List<PmEngine> getActiveEnginesFromStore() {
      // Reads the store directly and ignores group membership.
      return engineStore.getActiveEngines();
   }

   @Override
   public List<PmEngine> getInActiveEngines()
   {
      return engineStore.getInActiveEngines();
   }

   @Override
   public void addGroupListener(IpmEngineListener listener)
   {
      groupListeners.add(listener);
   }

   @Override
   public void removeGroupListener(IpmEngineListener listener)
   {
      groupListeners.remove(listener);
   }

   public void onMemberDown(String memberName)
   {
      IpmEngineInfo info = IpmEngineInfo.toEngineInfo(memberName);
      // Looks up the engine as inactive with SHUTDOWN status. Listeners are notified only when the
      // store finds it, otherwise only an error is logged.
      PmEngine engine = engineStore.getInActiveEngine(info.getId(),info.getName(),PmEngine.Status.SHUTDOWN);
      if (engine != null)
      {
         if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Engine manager member - name: ").append(
                                                               memberName).append(" down").toString());
         for (IpmEngineListener l : groupListeners) l.onEngineDown(engine);
      }
      else logger.error(new StringBuilder("onMemberDown - failed to get engine for member: ").append(
                                    memberName).append(" Engine id: ").append(info.getId()).append(" name: ").append(info.getName()).toString());
   }

   public void onMemberUp(String memberName)
   {
      IpmEngineInfo info = IpmEngineInfo.toEngineInfo(memberName);
      // An engine that came up is looked up among active engines by id only.
      PmEngine engine = engineStore.getActiveEngine(info.getId());
      if (engine != null)
      {
         if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Engine manager member - name: ").append(
               memberName).append(" up").toString());
         for (IpmEngineListener l : groupListeners) l.onEngineUp(engine);
      }
      else logger.error(new StringBuilder("onMemberUp - failed to get engine for member: ").append(
            memberName).append(" Engine id: ").append(info.getId()).append(" name: ").append(info.getName()).toString());
   }

   public void onMemberFailed(String memberName)
   {
      IpmEngineInfo info = IpmEngineInfo.toEngineInfo(memberName);
      // The same lookup as onMemberDown, but recorded with FAILED status.
      PmEngine engine = engineStore.getInActiveEngine(info.getId(),info.getName(),PmEngine.Status.FAILED);
      if (engine != null)
      {
         if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Engine manager member - name: ").append(
               memberName).append(" failed").toString());
         for (IpmEngineListener l : groupListeners) l.onEngineFailed(engine);
      }
      else logger.error(new StringBuilder("onMemberFailed - failed to get engine for member: ").append(
            memberName).append(" Engine id: ").append(info.getId()).append(" name: ").append(info.getName()).toString());
   }

   public void onNewLeader(String memberName)
   {
      IpmEngineInfo info = IpmEngineInfo.toEngineInfo(memberName);
      // The new leader is looked up among active engines by id. Listeners are not called when it
      // is not found.
      PmEngine engine = engineStore.getActiveEngine(info.getId());
      if (engine != null)
      {
         if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Engine manager member - name: ").append(
               memberName).append(" new leader").toString());
         for (IpmEngineListener l : groupListeners) l.onNewLeaderEngine(engine);
      }
      else logger.error(new StringBuilder("onNewLeader - failed to get engine for member: ").append(
            memberName).append(" Engine id: ").append(info.getId()).append(" name: ").append(info.getName()).toString());
   }

    /**
     * Group messages are ignored.
     */
    public void onMessage(String sourceMemberName, Map<String, String> content)
    {
    }
   /**
    * Holds only an engine id and resolves the real engine from the store on first use. While the
    * engine is unresolved, every call retries the lookup and falls back to null, SHUTDOWN, false
    * or true for isRemote.
    */
   private class IpmEngineProxy implements PmEngine
   {
      private final int engineId;
      private PmEngine engine;

      protected IpmEngineProxy(int id)
      {
         this.engineId = id;
      }

      public String getName()
      {
         loadEngine();
         if (engine != null)
         {
            return engine.getName();
         }
         return null;
      }

      public String getAlias()
      {
         loadEngine ();
         if (engine != null) {
            return engine.getAlias();
         }

         return null;
      }

      public int getId()
      {
         return this.engineId;
      }

      public String getHostName()
      {
         loadEngine();
         if (engine != null)
         {
            return engine.getHostName();
         }
         return null;
      }

      public boolean isRemote()
      {
         loadEngine ();
         if (engine != null)
            return (!localEngine.getName().equals(engine.getName()));

         return true;
      }

      public Status getStatus ()
      {
         loadEngine ();
         if (engine != null) {
            return engine.getStatus();
         }

         return Status.SHUTDOWN;
      }

      @Override
      public boolean isLeader ()
      {
         loadEngine ();
         if (engine != null) {
            return engine.isLeader();
         }

         return false;
      }

      @Override
      public void sendNotification(PmContext ctx, int notif, Map<String, String> map) {
        loadEngine();
        if (engine != null) {
          engine.sendNotification(ctx, notif, map);
        }
      }

      private void loadEngine()
      {
         // Once resolved the engine is cached and never reloaded, so later store changes for that
         // id are not seen.
         if (engine == null)
         {
            engine = engineStore.getActiveEngine(engineId);
            if (engine == null)
            {
               if (logger.isTraceEnabled()) logger.trace(new StringBuilder("Unable to load engine with id: ").append(engineId).toString());
            }
         }
      }

      @Override
      public int hashCode() {
         return this.engineId;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) return true;
         if (!(other instanceof PmEngine)) return false;
         PmEngine that = (PmEngine) other;
         if (this.engineId == that.getId()) return true;
         return false;
      }
   }
}
