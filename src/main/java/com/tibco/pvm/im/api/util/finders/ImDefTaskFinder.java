/*
 * Resolves a task inside a compiled process definition. The owner id picks the process from the
 * definition cache, which is cast to IpmCompiledProcess, and the primary id, cast down to int,
 * selects its task. Virtual lookup is not supported and always throws. setDefCache must run before
 * any lookup, because the cache field starts null.
 */
package com.tibco.pvm.im.api.util.finders;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlFinder;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;

public class ImDefTaskFinder implements IpmCtrlFinder<PmTask> {
   private IpmDefCache defCache;

   @Override
   public PmTask findVirtual( long thisId, long filterId, long contextId, boolean forInput ) {
      throw new UnsupportedOperationException();
   }

   @Override
   public PmTask findObject( IpmCtrlId id ) {
      IpmCompiledProcess process = (IpmCompiledProcess) defCache.getDefinition( id.getOwnerId() );
      return process.getTask( (int) id.getPrimaryId() );
   }

   @Override
   public PmTask findObject( PmContext pContext, long ownerId, long primaryId ) {
      IpmCompiledProcess process = (IpmCompiledProcess) defCache.getDefinition( ownerId );
      return process.getTask( (int) primaryId );
   }

   public void setDefCache( IpmDefCache defCache ) {
      this.defCache = defCache;
   }
}
