/*
 * Builds and parses object URIs. Each starts with what IpmUriUtil.newUriBuilder writes for the
 * prefix and object space, then one Base32 info character, then Base32 ids. The info character
 * holds flags: 0x1 definition, 0x2 persistent, 0x4 virtual. encodeURI picks a layout from the
 * object space and flags. decodeURI reads the space back through IpmUriUtil, calls the matching
 * decoder and prints the fields to standard output. Two-part layouts separate the owner id from
 * the next id with '.'.
 */
package com.tibco.pvm.infra.api.util;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.impl.finder.IpmUriUtil;
import com.tibco.pvm.infra.util.IpmBase32Util;

public class IpmIdUtil
{
  private static final short DEF_FLAG = 1;
  private static final short PERSISTENT_FLAG = 2;
  private static final short VIRTUAL_FLAG = 4;
  private static final short FLAG_16 = 16;
  private static final short DEF_FLAG_ALT = 1;
  private static final short MAX_ID_CHARS = 30;
  private static final short MAX_ID_CHARS_ALT = 30;
  
  private IpmIdUtil() {}
  
  /**
   * PROCESS goes to decodeProcess, and TASK or LINK to decodeInstantiation. Every other space
   * falls to decodeObjectId, which matches the single-id layout that encodeSpaceId writes.
   */
  public static void decodeURI(int uriPrefixLen, String uri)
  {
    PmObjectSpace objectSpace = IpmUriUtil.getObjectSpace(uriPrefixLen, uri);
    System.out.println(new StringBuilder().append("ObjectSpace  : ").append(objectSpace).toString());
    if (objectSpace == PmObjectSpace.PROCESS) {
      decodeProcess(uriPrefixLen, uri);
    } else if ((objectSpace == PmObjectSpace.TASK) || (objectSpace == PmObjectSpace.LINK)) {
      decodeInstantiation(uriPrefixLen, uri);
    } else {
      decodeObjectId(uriPrefixLen, uri);
    }
  }
  
  /**
   * Skips the info character at prefix length + 3 and decodes the rest up to the last index as one
   * id. This fits the process layout, which never has an owner part. For example, with prefix "bw"
   * the id starts at index 6.
   */
  public static long getProcessPrimaryId(String uriPrefix, String uri)
  {
    int uriPrefixLen = uriPrefix.length();
    int IDX_CONTENT = uriPrefixLen + 2 + 1;
    return IpmBase32Util.decode(uri, IDX_CONTENT + 1, (uri.length() - 1));
  }
  
  private static void decodeProcess(int uriPrefixLen, String uri)
  {
    // Each decoder expects the info character three characters past the prefix, with ids from the
    // next character on. The end index passed to decode is uri.length() - 1, which is treated as
    // inclusive.
    int IDX_CONTENT = uriPrefixLen + 2 + 1;
    int info = IpmBase32Util.decode(uri.charAt(IDX_CONTENT));
    // Only bit 0x1 is read here. The persistent bit set by encodeProcessUri is not reported.
    boolean isDef = (info & 0x1) != 0;
    if (isDef) {
      System.out.println("Process Type : Definition");
    } else {
      System.out.println("Process Type : Instance");
    }
    long primaryId = IpmBase32Util.decode(uri, IDX_CONTENT + 1, (uri.length() - 1));
    System.out.println(new StringBuilder().append("Process Id   : ").append(primaryId).toString());
  }
  
  private static void decodeInstantiation(int uriPrefixLen, String uri)
  {
    int IDX_CONTENT = uriPrefixLen + 2 + 1;
    int IDX_ID = IDX_CONTENT + 1;
    int info = IpmBase32Util.decode(uri.charAt(IDX_CONTENT));
    boolean isDef = (info & 0x1) != 0;
    if (isDef)
    {
      System.out.println("Instantiation Type : Definition");
      // The definition layout is owner.index, so the first '.' after the info character splits the
      // owner id, ending at idx - 1, from the index id.
      int idx = uri.indexOf('.', IDX_ID);
      long ownerId = IpmBase32Util.decode(uri, IDX_ID, idx - 1);
      long primaryId = IpmBase32Util.decode(uri, idx + 1, (uri.length() - 1));
      System.out.println(new StringBuilder().append("Owner Id : ").append(ownerId).toString());
      System.out.println(new StringBuilder().append("Index Id : ").append(primaryId).toString());
    }
    else
    {
      System.out.println("Instantiation Type : Instance");
      // Flags are tested in order: virtual, then persistent, then in-memory. Virtual wins even if
      // 0x2 is also set. The encoders in this class never set 0x4. Only the owner and cache ids,
      // between the first and second dots, are printed.
      if ((info & 0x4) != 0)
      {
        System.out.println("- Virtual Object - ");
        int idx = uri.indexOf('.', IDX_ID);
        int idx2 = uri.indexOf('.', idx + 1);
        long ownerId = IpmBase32Util.decode(uri, IDX_ID, idx - 1);
        long cachedId = IpmBase32Util.decode(uri, idx + 1, idx2 - 1);
        System.out.println(new StringBuilder().append("Owner Id : ").append(ownerId).toString());
        System.out.println(new StringBuilder().append("Cache Id : ").append(cachedId).toString());
      }
      else if ((info & 0x2) != 0)
      {
        // A persistent instance carries only its own id, with no owner part, matching
        // encodeInstanceUri.
        long primaryId = IpmBase32Util.decode(uri, IDX_ID, (uri.length() - 1));
        System.out.println(new StringBuilder().append("Object Id : ").append(primaryId).toString());
      }
      else
      {
        System.out.println("- InMemory Object - ");
        // An in-memory instance uses the owner.id layout that encodeInstanceUri writes when
        // isPersistent is false.
        int idx = uri.indexOf('.', IDX_ID);
        
        long ownerId = IpmBase32Util.decode(uri, IDX_ID, idx - 1);
        long primaryId = IpmBase32Util.decode(uri, idx + 1, (uri.length() - 1));
        System.out.println(new StringBuilder().append("Owner Id  : ").append(ownerId).toString());
        System.out.println(new StringBuilder().append("Object Id : ").append(primaryId).toString());
      }
    }
  }
  
  private static void decodeObjectId(int uriPrefixLen, String uri)
  {
    int IDX_CONTENT = uriPrefixLen + 2 + 1;
    int IDX_ID = IDX_CONTENT + 1;
    long primaryId = IpmBase32Util.decode(uri, IDX_ID, (uri.length() - 1));
    System.out.println(new StringBuilder().append("Object Id : ").append(primaryId).toString());
  }
  
  /**
   * isDef affects only PROCESS, TASK and LINK. isPersistent affects only PROCESS and instance TASK
   * or LINK. ownerId is used only for TASK and LINK. For example, TASK with isDef false and
   * isPersistent false writes info 0, then encode(ownerId), '.', encode(id).
   */
  public static String encodeURI(String uriPrefix, PmObjectSpace objectSpace, boolean isPersistent, boolean isDef, long ownerId, long id)
  {
    switch (objectSpace)
    {
    case PROCESS: 
      return encodeProcessUri(uriPrefix, isPersistent, isDef, id);
    case MODULE: 
      return encodeSpaceId(uriPrefix, objectSpace, id);
    case TASK: 
    case LINK: 
      if (isDef) {
        return encodeOwnedUri(uriPrefix, objectSpace, ownerId, id);
      }
      return encodeInstanceUri(uriPrefix, objectSpace, isPersistent, ownerId, id);
    }
    // Any other object space gets the same single-id layout as MODULE, with info 0.
    return encodeSpaceId(uriPrefix, objectSpace, id);
  }
  
  private static String encodeSpaceId(String uriPrefix, PmObjectSpace objectSpace, long id)
  {
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(uriPrefix, objectSpace, 1, 30);
    uriBuilder.append(IpmBase32Util.encodeChar(0));
    uriBuilder.append(IpmBase32Util.encode(id));
    return uriBuilder.toString();
  }
  
  private static String encodeProcessUri(String uriPrefix, boolean isPersistent, boolean isDefinition, long processId)
  {
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(uriPrefix, PmObjectSpace.PROCESS, 1, 30);
    // Info is 1 for a definition, OR 0x2 when persistent. A persistent definition gets 3.
    short info = isDefinition ? (short) 1 : (short) 0;
    if (isPersistent) {
      info |= 0x2;
    }
    uriBuilder.append(IpmBase32Util.encodeChar(info));
    uriBuilder.append(IpmBase32Util.encode(processId));
    return uriBuilder.toString();
  }
  
  private static String encodeOwnedUri(String uriPrefix, PmObjectSpace objectSpace, long ownerId, long id)
  {
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(uriPrefix, objectSpace, 1, 30);
    uriBuilder.append(IpmBase32Util.encodeChar(1));
    uriBuilder.append(IpmBase32Util.encode(ownerId));
    uriBuilder.append('.');
    uriBuilder.append(IpmBase32Util.encode(id));
    return uriBuilder.toString();
  }
  
  private static String encodeInstanceUri(String uriPrefix, PmObjectSpace objectSpace, boolean isPersistent, long ownerId, long id)
  {
    short info = 0;
    if (isPersistent) {
      info = (short)(info | 0x2);
    }
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(uriPrefix, objectSpace, 1, 30);
    uriBuilder.append(IpmBase32Util.encodeChar(info));
    // Persistent instances drop the owner, so decoding them yields only the object id. The owner
    // is not recoverable from such a URI.
    if ((info & 0x2) != 0)
    {
      uriBuilder.append(IpmBase32Util.encode(id));
    }
    else
    {
      uriBuilder.append(IpmBase32Util.encode(ownerId));
      uriBuilder.append('.');
      uriBuilder.append(IpmBase32Util.encode(id));
    }
    return uriBuilder.toString();
  }
  
  public static void main(String[] args)
  {
		// Encodes a non-persistent task instance with owner 40056 and id 1, which takes the
		// owner.id layout, and prints it. It then decodes a fixed literal with the same prefix
		// length.
		String uri = encodeURI("bw", PmObjectSpace.TASK, false, false, 40056, 1);
  	
  	System.out.println(uri);

  	decodeURI("bw".length(), "bw0a102");
  }
}
