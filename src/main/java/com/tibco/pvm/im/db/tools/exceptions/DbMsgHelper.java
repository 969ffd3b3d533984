/*
 * Builds the text of a coded error message. The key componentID-code is looked up in a resource
 * bundle and formatted with MessageFormat in the bundle's locale; without a bundle, the bare key
 * is returned.
 */
package com.tibco.pvm.im.db.tools.exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DbMsgHelper {

    private DbMsgHelper() {
    }

    public static String getMessage(ResourceBundle bundle, String componentID, int msgCode, Object[] msgArgs) {
        // String.valueOf turns a null componentID into the text null, so code 7 gives the key
        // null-7.
        StringBuilder sb = new StringBuilder(String.valueOf(componentID)).append('-').append(msgCode);
        String messageKey = sb.toString();
        String formattedMsg = null;
        if (bundle != null) {
            String msg;
            try {
                msg = bundle.getString(messageKey);
            } catch (MissingResourceException e) {
                // A missing key does not fail. The key and locale name become the pattern, with
                // default used for an empty display name, e.g. BW_DB-100003: BW_DB-100003 (No
                // message; locale=default).
                String locale = "".equals(bundle.getLocale().getDisplayName()) ? "default" : bundle.getLocale().getDisplayName();
                String errorMsgTemplate = "%s (No message; locale=%s)";
                msg = String.format(errorMsgTemplate, messageKey, locale);
            }
            MessageFormat formatter = new MessageFormat(msg, bundle.getLocale());
            sb.append(": ").append(formatter.format(msgArgs));
            formattedMsg = sb.toString();
        } else {
            formattedMsg = messageKey;
        }
        return formattedMsg;
    }

}
