/*
 * Builds and reads the fixed-position header of a URI string. After the prefix come two characters
 * for the object-space code, one for the version, one content character holding flag bits, and
 * then the id characters. Each getter takes the prefix length and reads a fixed offset past it, so
 * the URI must have been built with a prefix of that length.
 */
package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.util.IpmBase32Util;

/**
 * This class provides the routines for building and decomposing a uri string.
 *
 */
public class IpmUriUtil {

  public static final String DEFAULT_URI_PREFIX = "pvm:";

  public static final char URI_SEP = '.';

  private static final int IDX_SPACE_HI_OFFSET = 0;
  private static final int IDX_SPACE_LO_OFFSET = 1;
  private static final int IDX_VERSION_OFFSET = IDX_SPACE_LO_OFFSET + 1;
  public static final int IDX_CONTENT_OFFSET = IDX_VERSION_OFFSET + 1;
  public static final int IDX_ID_OFFSET = IDX_CONTENT_OFFSET + 1;

  private static final short DEF_FLAG_BIT = 1;
  private static final short PERSISTENT_FLAG_BIT = 2;

  private IpmUriUtil() {
  }

  /**
   * The length argument is only the initial capacity. The content character and the id are left
   * for the caller to append after the version character.
   */
  public static StringBuilder newUriBuilder(String uriPrefix, PmObjectSpace objectSpace, int version, int length) {
    StringBuilder uriBuilder = new StringBuilder(length);

    uriBuilder.append(uriPrefix);
    IpmBase32Util.append2Chars(uriBuilder, objectSpace.toCode());
    uriBuilder.append(IpmBase32Util.encodeChar(version));

    return uriBuilder;
  }

  /**
   * Flag bit 1 marks a definition, for which null is returned; otherwise bit 2 picks the mode. For
   * example, info 2 gives PERSISTENT, 0 gives IN_MEMORY and 3 gives null.
   */
  public static PmExecMode getExecMode(int uriPrefixLen, String uri) {
    int contentIdx = uriPrefixLen + IDX_CONTENT_OFFSET;
    int info = IpmBase32Util.decode(uri.charAt(contentIdx));

    boolean isDef = (info & DEF_FLAG_BIT) != 0;

    PmExecMode execMode = null;

    if (!isDef) {
      if ((info & PERSISTENT_FLAG_BIT) != 0) {
        execMode = PmExecMode.PERSISTENT;
      } else {
        execMode = PmExecMode.IN_MEMORY;
      }
    }

    return execMode;
  }

  public static PmObjectSpace getObjectSpace(int uriPrefixLen, String uri) {
    int IDX_SPACE_HI = uriPrefixLen + IDX_SPACE_HI_OFFSET;
    int IDX_SPACE_LO = uriPrefixLen + IDX_SPACE_LO_OFFSET;

    short code = (short) IpmBase32Util.decode(uri.charAt(IDX_SPACE_HI), uri.charAt(IDX_SPACE_LO));

    return PmObjectSpace.fromCode(code);
  }

  public static int getVersion(int uriPrefixLen, String uri) {
    int IDX_VERSION = uriPrefixLen + IDX_VERSION_OFFSET;

    return IpmBase32Util.decode(uri.charAt(IDX_VERSION));
  }

  /**
   * Reading starts just after the content character, which is the same position as IDX_ID_OFFSET
   * past the prefix.
   */
  public static long getProcessId(int uriPrefixLen, String uri) {
    int IDX_ID = uriPrefixLen + IDX_CONTENT_OFFSET + 1;

    return IpmBase32Util.decode(uri, IDX_ID, uri.length() - 1);
  }
}
