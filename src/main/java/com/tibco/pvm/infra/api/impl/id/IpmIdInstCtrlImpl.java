package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlRealizer;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.util.support.Coalesceable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Identifier of an instance, resolved lazily through an IpmIdResolver: the primary id may start as
 * -1 (virtual) and be looked up in the repository on first use. Resolver, exec mode, definition
 * info and URI prefix are transient and are restored in readObject or finalizeDerserialization.
 */
public class IpmIdInstCtrlImpl implements IpmInstCtrlId, Coalesceable, Serializable {
	/** Repository where additional information (indicators, etc) can be resolved */
	private transient IpmIdResolver resolver;
	
	/** Kind of instance reference (transient or persistent) */
	private transient PmExecMode execMode;
	
	/** Primary instance id */
	private long m_primaryId;
	
	// Bit flags for instance status
	private static final int FLAG_RESOLVED = 0x1; // Set if resolved
	/**
	 * When clear, the first access that needs the parent indicator asks the resolver to update it.
	 */
	private static final int FLAG_PARENT_CHECKED = 0x2; // Set if parent status known
	/**
	 * Set while the primary id is -1. It can be cleared by setPrimaryId or by a successful lookup
	 * in resolvePrimaryId.
	 */
	private static final int FLAG_VIRTUAL = 0x4;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Combination of the FLAG_ constants. It is written to the stream as is, so the bit values
	 * must stay stable for serialized ids.
	 */
	private int m_flags;
	
	/** Owner instance id, shared by the objects of a group */
	long _m_ownerId;
	
	/** Indicator of position of object in its group */
	long _m_parentIndicatorId;
	
	/** Flag determining if indicator is the parent or a sibling */
	boolean _m_indicatorIsParent;
	
	/** Full definition information */
	transient IpmDefInfo defInfo;
	
	transient String uriPrefix;

	/**
	 * Constructor.
	 * @param idResolver Repository where instance ids are resolved 
	 * @param execMode Kind of instance
	 * @param defInfo Definition information
	 * @param ownerId Owner instance id
	 * @param primaryId Primary id (-1 if virtual)
	 * @param parentIndicatorId Group location indicator
	 * @param indicatorIsParent Flag determining if indicator is parent or sibling
	 */
	public IpmIdInstCtrlImpl(IpmIdResolver idResolver,
			PmExecMode execMode,
			IpmDefInfo defInfo,
			long ownerId,
			long primaryId,
			long parentIndicatorId,
			boolean indicatorIsParent) {
		// Save resolver
		resolver = idResolver;
		// Needs a non-null resolver; the prefix is cached here because the resolver field is
		// transient.
		uriPrefix = idResolver.getUriPrefix();

		// Save execution mode
		this.execMode = execMode;
		
		_m_ownerId = ownerId;
		m_primaryId = primaryId;

		this.defInfo = defInfo;
		
		// A task without object definition id has no parent indicator
		if(this.defInfo.getObjectDefId() == 0L && this.defInfo.getObjectSpace() == PmObjectSpace.TASK) {
			// Such a task is treated as having an already known parent indicator of -1, so no
			// resolver call is made for it.
			_m_parentIndicatorId = -1L;
			_m_indicatorIsParent = true;
		} else {
			_m_parentIndicatorId = parentIndicatorId;
			_m_indicatorIsParent = indicatorIsParent;
		}

		// Indicate resolved status
		
		if (primaryId == -1L)
			m_flags |= FLAG_VIRTUAL;
		else
			m_flags |= FLAG_RESOLVED;
		
		// Indicate if implicit parent is set
		
		if (_m_indicatorIsParent)
			m_flags |= FLAG_PARENT_CHECKED;
	}
	
	/**
	 * Constructor.
	 * @param idResolver Repository where instance ids are resolved
	 * @param execMode Kind of instance
	 * @param defInfo Definition information
	 * @param ownerId Owner instance id
	 * @param parentIndicatorId Group location indicator
	 * @param indicatorIsParent Flag determining if indicator is parent or sibling
	 */
	public IpmIdInstCtrlImpl(IpmIdResolver idResolver,
			PmExecMode execMode,
			IpmDefInfo defInfo,
			long ownerId,
			long parentIndicatorId,
			boolean indicatorIsParent) 
	{
		// Save resolver
		resolver = idResolver;
		uriPrefix = idResolver.getUriPrefix();
		
		// Save execution mode
		this.execMode = execMode;
		
		_m_ownerId = ownerId;
		
		// This is a virtual instance
		m_primaryId = -1L;

		this.defInfo = defInfo;
		
		// A task without object definition id has no parent indicator
		if(this.defInfo.getObjectDefId() == 0L && this.defInfo.getObjectSpace() == PmObjectSpace.TASK) {
			_m_parentIndicatorId = -1L;
			_m_indicatorIsParent = true;
		} else {
			_m_parentIndicatorId = parentIndicatorId;
			_m_indicatorIsParent = indicatorIsParent;
		}

		// Designate as virtual, with no lookup pending
		m_flags |= FLAG_VIRTUAL | FLAG_RESOLVED;
		
		// Designate if the parent is implicitly checked.
		if (_m_indicatorIsParent)
			m_flags |= FLAG_PARENT_CHECKED;
	}
	
	/**
	 * Returns the instantiation type for "this".
	 */
	@Override
	public PmInstantiationType getInstantiationType() {
		// Update primary key
		resolvePrimaryId();
		
		// Return instantiation type
		return ((m_flags & FLAG_VIRTUAL) != 0) ? PmInstantiationType.VIRTUAL_INSTANCE : PmInstantiationType.INSTANCE;
	}
	
	/**
	 * Needs defInfo, which can be null only if deserialization failed to restore it.
	 */
	public long getProcessDefId() {
		return defInfo.getProcessDefId();
	}

	/**
	 * Returns the definition object Id for "this".
	 */
	@Override
	public long getObjectDefId() {
		return defInfo.getObjectDefId();
	}
	
	/**
	 * Returns true if "this" is an instance reference.
	 */
	@Override
	public boolean isInstance() {
		return true;
	}
	
	/**
	 * Returns the parent indicator id for "this".
	 */
	@Override
	public long getParentIndicatorId() {
		// Ensure that indicator has been resolved to a parent or sibling
		ensureParentIndicator();
		
		// Return indicator id
		return _m_parentIndicatorId;
	}
	
	/**
	 * Queries if the indicator identifies a parent instance id.
	 */
	@Override
	public boolean indicatorIsActualParent() {
		// Ensure that indicator has been resolved to a parent or sibling
		ensureParentIndicator();
		return _m_indicatorIsParent;
	}
	
	/**
	 * Returns the owner object Id for "this".
	 */
	@Override
	public long getOwnerId() {
		return _m_ownerId;
	}

	/**
	 * Sets the primary key on the instance.
	 * @param primaryId Primary id (-1 if virtual)
	 */
	@Override
	public void setPrimaryId(long primaryId) {
		// FLAG_RESOLVED is left as it is, so an id that was still unresolved may still attempt a
		// lookup and overwrite this value.
		m_primaryId = primaryId;
		
		// Set flags if id is virtual or resolved
		if (primaryId == -1L) {
			m_flags |= FLAG_VIRTUAL;
		}
		else {
			// No longer virtual
			m_flags &= ~FLAG_VIRTUAL;
		}
	}
	
	/**
	 * Returns the primary key for the instance.
	 */
	@Override
	public long getPrimaryId() {
		// Update primary id as needed
		resolvePrimaryId();
		
		// Return primary key
		return m_primaryId;
	}
	
	@Override
	public String getURIPrefix() {
		return uriPrefix;
	}

	/**
	 * Forces the instance to resolve its id with the repository.
	 */
	@Override
	public void markUnresolved() {
		// Clear resolved flag
		m_flags &= ~FLAG_RESOLVED;
	}

	@Override
	public PmObjectSpace getObjectSpace() {
		return defInfo.getObjectSpace();
	}
	
	/**
	 * Returns whether the instance is virtual.
	 */
	@Override
	public boolean isVirtual() {
		// Update primary key
		resolvePrimaryId();
		
		// Return virtual status
		if ((m_flags & FLAG_VIRTUAL) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the execution mode for "this".
	 */
	@Override
	public PmExecMode getExecMode() {
		return execMode;
	}
	
	@Override
	public void setIndicatorIsParent(boolean setting) {
		_m_indicatorIsParent = setting;
	}

	@Override
	public void setParentIndicatorId(long parentIndicatorId) {
		_m_parentIndicatorId = parentIndicatorId;
	}
	
	/**
	 * Returns the encoded URI of "this".
	 */
	@Override
	public String getURI() {
		// Update primary key
		resolvePrimaryId();
		
		// Return full id

		return IpmCtrlRealizer.encodeObjectId(this);
	}
	
	@Override
	public String getURI(PmContext context) {
		return getURI();
	}
	
	@Override
	public IpmDefInfo getDefInfo() {
		return defInfo;
	}
	
	// Resolve parent indicator for instance (expected to be called before parent flag is accessed)
	private void ensureParentIndicator() {
		// Runs the resolver at most once per flag set. Instances whose indicator is the parent got
		// the flag in their constructor and skip this call.
		if ((m_flags & FLAG_PARENT_CHECKED) == 0) {
			// Verify implicit parent
			resolver.updateParentIndicator(this);
			
			// Indicate that implicit parent check is done
			m_flags |= FLAG_PARENT_CHECKED;
		}
	}
	
	/**
	 * The order matters: the parent indicator must be settled first, because the lookup below uses
	 * _m_indicatorIsParent and _m_parentIndicatorId.
	 */
	private void resolvePrimaryId() {
		// Verify implicit parent
		ensureParentIndicator();
		
		// Don't update primary key if already resolved
		if ((m_flags & FLAG_RESOLVED) == 0) {
			// If parent is specified, we can attempt a lookup in the repository.
			//  This lookup returns -1 if the object is not found
			if (_m_indicatorIsParent) {
				// The lookup is only attempted when the indicator is the actual parent; a sibling
				// indicator leaves the id virtual.
				long id = resolver.lookupZerothPrimaryId(this, _m_parentIndicatorId);
				
				// If the object is found, take its primary key
				if (id != -1L) {
					m_primaryId = id;
					m_flags &= ~FLAG_VIRTUAL;
				}
			}
			
			// The flag is set even when the lookup returns -1, so a missing object is not looked
			// up again until markUnresolved is called.
			m_flags |= FLAG_RESOLVED;
		}
	}
	
	/**
	 * Constructs a relative instance id.
	 * @param cachedId Cached relative instance Id (corresponding to target kin)
	 * @param kinship Relative which will be accessed (parent, sibling, or child)
	 * @param createUnresolved Flag determining if resulting id is resolved
	 */
	@Override
	public IpmInstCtrlId constructRelativeId(IpmCtrlId cachedId,
			IpmInstCtrlId.Kin kinship,
			boolean createUnresolved) {
		// Cached IDs cannot be for an instance:
		if (cachedId.isInstance())
			throw new AssertionError("CachedId cannot be from an Instance");
		
		IpmDefInfo cachedDefInfo = cachedId.getDefInfo();
		long indicatorId;
		boolean isParent;
		
		// This reads the fields directly without resolving, so an id that is still unresolved
		// falls back to its own group indicator.
		if (kinship == Kin.CHILD) {
			// Child id is relative to instance:
			//  If instance is resolved and not virtual, use primary id
			//  Otherwise, use prior owning group indicator 
			if ((m_flags & FLAG_RESOLVED) == 0 || m_primaryId == -1L) {
				indicatorId = _m_parentIndicatorId;
				isParent = false;
			}
			else {
				indicatorId = m_primaryId;
				isParent = true;
			}
		}
		else {
			// Parent and sibling ids are relative to prior owner group indicator:
			indicatorId = _m_parentIndicatorId;
			// A parent reference never takes the indicator as its own parent; a sibling inherits
			// this id's indicator kind.
			isParent = (kinship == Kin.SIBLING) ? _m_indicatorIsParent : false;
		}
		
		// Allocate appropriate class 
		if (createUnresolved) {
			// Passing -1 selects the first constructor with FLAG_VIRTUAL and no FLAG_RESOLVED, so
			// the new id will do a lookup when first queried.
			return new IpmIdInstCtrlImpl(resolver, execMode, cachedDefInfo, _m_ownerId, -1L, indicatorId, isParent);
		}
		else {
			return new IpmIdInstCtrlImpl(resolver, execMode, cachedDefInfo, _m_ownerId, indicatorId, isParent);
		}
	}
	
	/**
	 * Compares "this" with another instance.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equality = false;
		if (o instanceof IpmIdInstCtrlImpl) {
			IpmIdInstCtrlImpl tid = (IpmIdInstCtrlImpl) o;
			
			// Both sides may call the resolver here, so equals can hit the repository. An id that
			// is virtual is never equal to one that is not.
			boolean tidVirtual = tid.isVirtual();
			boolean virtual = isVirtual();
			
			if (virtual && tidVirtual) {
				// If both ids are virtual, compare object space, owner,
				//  object definition and indicator.
				equality = ((defInfo.getObjectSpace() == tid.defInfo.getObjectSpace()) &&
						(_m_ownerId == tid._m_ownerId) &&
						(defInfo.getObjectDefId() == tid.defInfo.getObjectDefId()) &&
						(_m_parentIndicatorId == tid._m_parentIndicatorId));
			}
			else if (!tidVirtual && !virtual) {
				// If both ids are not virtual, compare object space, owner and primary key.
				equality = ((defInfo.getObjectSpace() == tid.defInfo.getObjectSpace()) &&
						(_m_ownerId == tid._m_ownerId) &&
						(m_primaryId == tid.m_primaryId));
			}
		}
		
		return equality;
	}
	
	/**
	 * -1 marks the hash as not yet computed; a real hash of -1 is simply recomputed on each call.
	 */
	private int m_hashCode = -1;
	
	/**
	 * Returns hash code for "this". We choose to use the owner UID combined with the 
	 * object definition Id, which can be considered constant for a unique object.
	 */
	@Override
	public int hashCode() {
		// Cache hashcode
		if (m_hashCode == -1) {
			// Mix the high and low 32 bits of the long values.
			int v = (int) (_m_ownerId ^ (_m_ownerId >>> 32));
			// Only the owner id and definition id are used, so the hash stays the same when the id
			// changes from virtual to resolved, which keeps it consistent with both branches of
			// equals. Example: owner 5, def 7 gives 31*5+7 = 162.
			m_hashCode = 31 * v + (int) (defInfo.getObjectDefId() ^ (defInfo.getObjectDefId() >>> 32));
		}
		
		return m_hashCode;
	}
	
	/**
	 * Returns string description of "this".
	 */
	@Override
	public String toString() {
		// Analyse flags for resolution status
		String instType = "U";
		
		// Reads the flags without resolving, so toString never calls the resolver. U means
		// unresolved, V virtual, R resolved.
		if ((m_flags & FLAG_RESOLVED) != 0) {
			instType = ((m_flags & FLAG_VIRTUAL) != 0) ? "V" : "R";
		}

		// Return instance id information
		return String.format("ID(I[%s]%s[o:%d,p:%d,d:%d])",
			instType,
			getObjectSpace(),
			_m_ownerId,
			m_primaryId,
			defInfo.getObjectDefId());
	}
	
	// === Object Stream helpers ==========================================
	
	/**
	 * Serializes the id.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
		// Field order must match readObject exactly.
		out.writeLong(_m_ownerId);	// Owner instance identifier
		out.writeLong(m_primaryId); // Primary key identifying object
		out.writeLong(_m_parentIndicatorId);
		out.writeInt(m_flags);			// Resolution flags
		out.writeBoolean(_m_indicatorIsParent);
		out.writeShort(execMode.toCode());
		
		// Any other IpmDefInfo implementation is copied into IpmDefInfoImpl before being written,
		// so the stream only carries that class.
		IpmDefInfo toWrite = defInfo.getClass().equals(IpmDefInfoImpl.class)?defInfo:new IpmDefInfoImpl(defInfo);
		out.writeObject(toWrite);
	}
	
	/**
	 * Only fills the resolver if coalesce did not already set one.
	 */
	public void finalizeDerserialization(IpmIdResolver idResolver) {
		if (resolver == null) {
			resolver = idResolver;
		}
	}
	
	/**
	 * Looks up the id resolver for the execution mode from the context's beans,
	 * if still needed.
	 */
	public void coalesce(PmContext ctxt) {
		// This is only true after readObject. Ids that were constructed already have a resolver
		// and are never replaced.
		if(m_needsToCoalesce) {
			m_needsToCoalesce = false;

			IpmBeanAccessor beanAccessor = IpmAccessorHelper.getBeanAccessor(ctxt);

			if(execMode == PmExecMode.PERSISTENT) {
				resolver = beanAccessor.getBean("pvm-db-idResolver", IpmIdResolver.class);
			} else {
				resolver = beanAccessor.getBean("pvm-inmem-idresolver", IpmIdResolver.class);
			}
		}
	}
	
	/**
	 * Declared without an initializer; readObject sets it so coalesce can fill the resolver.
	 */
	private boolean m_needsToCoalesce;
	
	/**
	 * Unserializes the id.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Read data from the stream
		_m_ownerId = in.readLong();
		m_primaryId = in.readLong();
		_m_parentIndicatorId = in.readLong();
		m_flags = in.readInt();
		_m_indicatorIsParent = in.readBoolean();
		execMode = PmExecMode.fromCode(in.readShort());
		defInfo = (IpmDefInfo) in.readObject();

		// The cached hash code is not serialized; recompute it on demand
		m_hashCode = -1;
		m_needsToCoalesce = true;

		// If the real resolver is available, attempt to find the repository
		if(in instanceof PmContextHolder) {
			// Coalesce the cached resolver:
			coalesce(((PmContextHolder) in).getContext());
			// When the stream is not a PmContextHolder, resolver and uriPrefix stay null until
			// they are supplied by other means.
			uriPrefix = ((PmContextHolder) in).getContext().getObjectFinder().getUriPrefix();
		}
	}
}
