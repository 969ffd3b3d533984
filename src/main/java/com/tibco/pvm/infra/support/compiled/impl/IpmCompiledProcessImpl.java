/*
 * Holds a compiled process definition: its tasks and links as arrays, the index of the root task,
 * and its priority and creation date. The constructor keeps the root task id from the process
 * data. initialize must then map that id to an array index through the IpmCmpIdMapper, install the
 * arrays, and compile each task and link before tasks or the root task are read. Queries filter
 * those arrays by tag or by name pattern, and the priority setters throw like the inherited
 * mutators. Custom serialization writes the index, creation time, priority code and both arrays,
 * and supplies a process deserialization context when the stream has none.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.filters.PmFilterIndexedAttrsByDataType;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.cache.IpmDefCacheImpl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.objdata.IpmProcessData;
import com.tibco.pvm.infra.util.s11n.IpmDsCtx;
import com.tibco.pvm.infra.util.s11n.IpmProcessDsCtx;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.s11n.PmObjectInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpmCompiledProcessImpl extends IpmCompiledWorkUnitAbstract implements IpmCompiledProcess {

	private static final long serialVersionUID = 1L;

	private IpmCompiledTask[] m_tasks;
	private IpmCompiledLink[] m_links;
	private int m_rootTaskIdx;
	private PmPriority m_priority;
    private int m_priorityInt;
	private short m_tag;

    /**
     * Filled lazily by getModule from the definition cache bean, using the id's owner id; it is
     * transient, so it is fetched again after deserialization.
     */
    private transient PmModule cachedModule;
    private transient Date creationDate; 
    /**
     * Only used between construction and initialize, which turns it into m_rootTaskIdx; it is not
     * serialized.
     */
    private transient long rootTaskId;

    /**
     * Written in place of a time when creationDate is null; readObject then leaves the date null.
     */
    private static final long NO_CREATION_TIME = -1L;
    
	public IpmCompiledProcessImpl(PmContext context, IpmProcessData processData) {
		super(context, processData);
		this.creationDate = processData.getCreationDate();
		this.m_priority = processData.getPriority();
		this.rootTaskId = processData.getRootTaskId();
        this.m_priorityInt = processData.getPriorityInt();
	}

    @Override
    public IpmCompiledProcess getProcess(PmContext context) {
        return this;
    }
    
	@Override
	public PmModule getModule(PmContext context) {
	    if (cachedModule == null) {
            IpmDefCacheImpl cache = IpmAccessorHelper.getBeanAccessor(context).
                    getBean("pvm-cache-def", IpmDefCacheImpl.class);
            cachedModule = cache.getModule(m_id.getOwnerId());
	    }
	    return cachedModule;
	}

    public PmModule getOwnerModule(PmContext context) {
        return getModule(context);
    }
    
	public PmTask getRootTask(PmContext context) {
		// m_rootTaskIdx is a position in m_tasks set by initialize, not a task id.
		return m_tasks[m_rootTaskIdx];
	}

	@Override
	public List<PmTask> getTasks(PmContext context, Short tag) {
		if (tag == null) {
			// With no tag the whole array is returned as a fixed-size list view backed by m_tasks,
			// so set on it writes through; with a tag, a new filtered list is built.
			return Arrays.asList(this.m_tasks);
		}

		List<PmTask> tasks = new ArrayList<PmTask>();
		for (IpmCompiledTask task : this.m_tasks) {
			if (tag.equals(task.getTag(context))) {
				tasks.add(task);
			}
		}

		return tasks;
	}

	@Override
	public List<PmLink> getLinks(PmContext context, Short tag) {
		if (tag == null) {
			return Arrays.asList(this.m_links);
		}

		List<PmLink> links = new ArrayList<PmLink>();
		for (IpmCompiledLink link : this.m_links) {
			if (tag.equals(link.getTag(context))) {
				links.add(link);
			}
		}

		return links;
	}

	public <T extends PmControl> List<T> getControlsByName(PmContext context, Class<T> controlClass, String namePattern) {
		if (controlClass == null) {
			throw new NullPointerException("Control class cannot be null");
		}
		// Only these three classes are accepted, and PmControl selects both tasks and links, with
		// tasks first.
		if (controlClass != PmLink.class && controlClass != PmControl.class && controlClass != PmTask.class) {
			throw new IllegalArgumentException(String.format("Invalid control class: %s", controlClass));
		}
		if (namePattern == null) {
			throw new NullPointerException("Name pattern cannot be null");
		}
		Pattern regex = PmRegExUtil.createJavaPattern(namePattern);

		List<T> m_controls = new ArrayList<T>();
		if (controlClass == PmTask.class || controlClass == PmControl.class) {
			for (IpmCompiledTask task : this.m_tasks) {
				String name = task.getName(context);
				// When createJavaPattern gives no pattern, the name must equal namePattern
				// exactly; otherwise matches requires the regex to cover the whole name.
				if (regex == null) {
					if (name.equals(namePattern)) {
						m_controls.add((T) task);
					}
				} else {
					Matcher matcher = regex.matcher(name);
					if (matcher.matches()) {
						m_controls.add((T) task);
					}
				}
			}
		}
		if (controlClass == PmLink.class || controlClass == PmControl.class) {
			for (IpmCompiledLink link : this.m_links) {
				String name = link.getName(context);
				if (regex == null) {
					if (name.equals(namePattern)) {
						m_controls.add((T) link);
					}
				} else {
					Matcher matcher = regex.matcher(name);
					if (matcher.matches()) {
						m_controls.add((T) link);
					}
				}
	        }
		}
		return m_controls;
	}

	@Override
	public IpmCompiledProcess getPrototype(PmContext context) {
		return this;
	}

	@Override
	public PmPriority getPriority(PmContext context) {
		return m_priority;
	}

	@Override
	public void setPriority(PmContext context, PmPriority priority) {
		// Uses the same message code as the inherited unmodifiable exception, but throws it as a
		// PmSystemException.
		throw new PmSystemException(100306, new Object[]{getName(context)}, null);
	}

    public void setPriorityInt(PmContext context, int priority) {
        throw new PmSystemException(100306, new Object[]{getName(context)}, null);
    }

    public int getPriorityInt(PmContext context) {
        return m_priorityInt;
    }

	@Override
	public Date getCreationDate(PmContext context) {
		return creationDate;
	}

	@Deprecated
	public List<PmAttribute> getAllIndexedAttributes(PmContext context, DataType dataType) {
		// Delegates to the inherited getAttributes with a filter that keeps indexed attributes of
		// the given data type.
		return getAttributes(context, new PmFilterIndexedAttrsByDataType(dataType)); 
	}

	@Override
	public IpmCompiledTask getTask(int index){
		return this.m_tasks[index];
	}
		
	@Override
	public IpmCompiledLink getLink(int index){
		return this.m_links[index];
	}
	
	@Override
	public IpmCompiledTask[] getTasks() {
		return m_tasks;
	}

	@Override
	public IpmCompiledLink[] getLinks() {
		return m_links;
	}

	@Override
	protected Map<String, IpmProperty> getProperties() {
		return IpmSysProps.PROCESS_DEF.getProperties();
	}

	public void initialize(PmContext context, IpmCmpIdMapper taskIdMapper, IpmCompiledTask[] tasks, IpmCompiledLink[] links) {
		// Translates the uncompiled root task id into its index in the compiled array;
		// getRootTaskId later returns this index as a long.
		m_rootTaskIdx = taskIdMapper.getCompiledId(rootTaskId);
        m_tasks = tasks;
        m_links = links;
        // Tasks and links are compiled only after both arrays are in place.
        for (IpmCompiledTask task : m_tasks) {
            task.compile();
        }
        for (IpmCompiledLink link : m_links) {
            link.compile();
        }
	}

	@Override
	public Long getRootTaskId() {
		return (long) m_rootTaskIdx;
	}

	@Override
	public PmPriority getPriority() {
		return m_priority;
	}

    @Override
    public int getPriorityInt() {
        return m_priorityInt;
    }

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // Only this class's fields are written here, and readObject must read them back in this
        // same order.
        out.writeInt(m_rootTaskIdx);
        if (creationDate == null) {
        	out.writeLong(NO_CREATION_TIME);
        } else {
        	out.writeLong(creationDate.getTime());
        }
        // Priority is written as a short holding m_priorityInt. On read, both fields are rebuilt
        // from that value.
        out.writeShort(m_priorityInt);
        // Each array length goes out as a short ahead of its elements, so readObject can size the
        // array before reading.
        out.writeShort(m_tasks.length);
        for (PmTask task : m_tasks) {
            out.writeObject(task);
        }
        out.writeShort(m_links.length);
        for (PmLink link : m_links) {
            out.writeObject(link);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        m_rootTaskIdx = in.readInt();
        long creationTime = in.readLong();
        if (creationTime != NO_CREATION_TIME) {
        	creationDate = new Date(creationTime);
        }

         m_priorityInt = in.readShort();
         // The enum priority is not stored; it is rebuilt as the PmPriority nearest to the code
         // just read.
         m_priority = PmPriority.nearestFromCode((short) m_priorityInt);

        int len = in.readShort();
        m_tasks = new IpmCompiledTask[len];
        for (int i = 0; i < len; i++) {
            m_tasks[i] = (IpmCompiledTask) in.readObject();
        }
        len = in.readShort();
        m_links = new IpmCompiledLink[len];
        for (int i = 0; i < len; i++) {
            m_links[i] = (IpmCompiledLink) in.readObject();
        }
    }

    @Override
    protected IpmDsCtx getDeserializationCtx(PmObjectInputStream ois) {
    	// The first lookup on a stream that has no context installs a new IpmProcessDsCtx for this
    	// process, and later lookups on that stream reuse it; the base readObject asks for it
    	// before reading its own fields.
    	IpmDsCtx deserializationCtx = (IpmDsCtx) ois.getDeserializationCtx();
    	if (deserializationCtx == null) {
    		deserializationCtx = new IpmProcessDsCtx(this);
    		ois.setDeserializationCtx(deserializationCtx);
    	}
    	return deserializationCtx;
    }
}
