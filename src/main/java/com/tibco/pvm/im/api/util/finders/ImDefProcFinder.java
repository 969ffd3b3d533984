/*
 * Looks up a process definition in the definition cache by its primary id. The owner id and
 * context are ignored. setDefCache must run before any lookup, because the cache field starts
 * null.
 */
package com.tibco.pvm.im.api.util.finders;

import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;
import com.tibco.pvm.infra.support.cache.IpmDefCache;

public class ImDefProcFinder implements IpmObjFinder<PmProcess,PmWuId> {
   private IpmDefCache defCache;

   @Override
   public PmProcess findObject( PmWuId id ) {
      return defCache.getDefinition( id.getPrimaryId() );
   }

   @Override
   public PmProcess findObject( PmContext pContext, long ownerId, long primaryId ) {
      return defCache.getDefinition( primaryId );
   }

   public void setDefCache( IpmDefCache defCache ) {
      this.defCache = defCache;
   }
}
