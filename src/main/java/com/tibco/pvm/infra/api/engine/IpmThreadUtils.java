/*
 * Finds a named thread group by climbing to the root group and searching its descendants. It then
 * renders that group's threads either as plain text blocks or as a Jackson JSON array of name,
 * state and stack records. getThreadGroupDump chains the lookup and the rendering, and yields an
 * empty string when no live group matches.
 */
package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.infra.api.util.IpmThreadInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class IpmThreadUtils {

	private IpmThreadUtils() {
	}

	private static ThreadGroup getRootThreadGroup() {

		// Follows parent links until it reaches a group with no parent, so every group lies below
		// the result.
		ThreadGroup current = Thread.currentThread().getThreadGroup();
		ThreadGroup parent;
		while ((parent = current.getParent()) != null) {
			current = parent;
		}
		return current;
	}

	public static ThreadGroup getThreadGroup(String threadGroupName) {

		ThreadGroup rootDomainGroup = getRootThreadGroup();
		// The active count is only an estimate; groups created after it is read are missed by
		// enumerate, and only the slots enumerate filled are visited.
		int numGroups = rootDomainGroup.activeGroupCount();
		ThreadGroup[] tgroups = new ThreadGroup[numGroups];
		// This form of enumerate recurses, so it collects nested groups at all depths and not only
		// direct children.
		int count = rootDomainGroup.enumerate(tgroups);
		// The first group with a matching name and live threads wins; a restarted service leaves
		// its earlier, emptied group under the same name.
		for (int i = 0; i < count; i++) {
			ThreadGroup tgroup = tgroups[i];
			String name = tgroup.getName();
			if (name.equals(threadGroupName) && tgroup.activeCount() > 0) {
				return tgroup;
			}
		}
		return null;
	}

	public static String getThreadGroupDump(String threadGroupName, boolean returnJson) {

		ThreadGroup threadGroup = getThreadGroup(threadGroupName);
		return threadGroup == null ? "" : getThreadDump(threadGroup, returnJson);
	}

	public static String getThreadDump(ThreadGroup threadGroup, boolean returnJson) {
		// As with groups, the array is sized from an estimate; threads started after this read are
		// left out, and count bounds the loops.
		final int numThreads = threadGroup.activeCount();
		Thread[] threads = new Thread[numThreads];
		int count = threadGroup.enumerate(threads);

		// A group with no active threads at the moment of reading yields null rather than an empty
		// string.
		if (threads.length == 0) {
			return null;
		}
		if (returnJson) {
			List<IpmThreadInfo> threadInfoArray = new ArrayList<IpmThreadInfo>();
			for (int i = 0; i < count; i++)
				threadInfoArray.add(getThreadDumpJson(threads[i]));
			final ObjectMapper objectMapper = new ObjectMapper();
			try {
				return objectMapper.writeValueAsString(threadInfoArray);
			} catch (IOException e) {
				// A serialization failure comes back as null instead of propagating.
				return null;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Each thread block starts with one newline and ends with two, which leaves a blank
			// line between blocks.
			sb.append('\n');
			sb.append(getThreadDumpString(threads[i]));
			sb.append("\n\n");
		}
		return sb.toString();
	}

	public static String getThreadDumpString(Thread thread) {

		StringBuilder sb = new StringBuilder();
		sb.append('"');
		sb.append(thread.getName());
		sb.append("\" ");
		Thread.State ts = thread.getState();
		sb.append("\n   java.lang.Thread.State: ").append(ts);
		StackTraceElement[] stackTraceElements = thread.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			sb.append("\n        at ").append(stackTraceElement);
		}
		return sb.toString();
	}

	public static IpmThreadInfo getThreadDumpJson(Thread thread) {
		IpmThreadInfo threadInfo = new IpmThreadInfo();
		threadInfo.setName(thread.getName());
		threadInfo.setState(thread.getState().name());
		StackTraceElement[] stackTraceElements = thread.getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			// The stack is kept as one string in the same indented "at" format as the text dump,
			// not as a list of frames.
			sb.append("\n        at ").append(stackTraceElement);
		}
		threadInfo.setStack(sb.toString());

		return threadInfo;
	}
}
