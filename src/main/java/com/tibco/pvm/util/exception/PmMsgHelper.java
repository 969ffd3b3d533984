/*
 * Builds a display message from a bundle, a component ID and a code. It forms the key "ID-code",
 * takes the pattern from the bundle, and returns "key: formatted text".
 */
package com.tibco.pvm.util.exception;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PmMsgHelper {

	private PmMsgHelper() {
		//hide constructor for utility class (since only static methods)
	}
	
	public static String getMessage(ResourceBundle bundle, String componentID, int msgCode, Object[] args) {
		
		// String.valueOf turns a null ID into "null", so the key becomes "null-42" rather than
		// failing.
		StringBuilder messageKeyBuilder = new StringBuilder(String.valueOf(componentID));
		messageKeyBuilder.append('-').append(msgCode);
		String messageKey = messageKeyBuilder.toString();
		
		String message;
		if (bundle != null) {
			String pattern;
			try {
				pattern = bundle.getString(messageKey);
			} catch (MissingResourceException missingException) {
				// A missing key still yields text, naming the locale, or "default" when the
				// locale's display name is empty.
				String locale = "".equals(bundle.getLocale().getDisplayName()) ? "default" : bundle.getLocale().getDisplayName();
				pattern = messageKey + " (No message; locale=" + locale + ")";
			}
			
			MessageFormat messageFormat = new MessageFormat(pattern, bundle.getLocale());
			
			StringBuilder messageBuilder = new StringBuilder(messageKey);
			messageBuilder.append(": ").append(messageFormat.format(args));
			message = messageBuilder.toString();
			
		} else {
			// Without a bundle only the key is returned, for example "PVM-CONN-100001".
			message = messageKey;
		}
	
		return message;
	}
}
