/*
 * Resolves a link inside a compiled process definition. The owner id picks the process from the
 * definition cache, which is cast to IpmCompiledProcess, and the primary id, cast down to int,
 * selects its link. Virtual lookup is not supported and always throws. setDefCache must run before
 * any lookup, because the cache field starts null.
 */
package com.tibco.pvm.im.api.util.finders;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlFinder;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;

public class ImDefLinkFinder
      implements IpmCtrlFinder<PmLink> {
   private IpmDefCache defCache;

   @Override
   public PmLink findVirtual( long thisId, long filterId, long contextId, boolean forInput ) {
      throw new UnsupportedOperationException();
   }

   @Override
   public PmLink findObject( IpmCtrlId id ) {
      IpmCompiledProcess process = (IpmCompiledProcess) defCache.getDefinition( id.getOwnerId() );
      return process.getLink( (int) id.getPrimaryId() );
   }

   @Override
   public PmLink findObject( PmContext pContext, long ownerId, long primaryId ) {
      IpmCompiledProcess process = (IpmCompiledProcess) defCache.getDefinition( ownerId );
      return process.getLink( (int) primaryId );
   }

   public void setDefCache( IpmDefCache defCache ) {
      this.defCache = defCache;
   }
}
