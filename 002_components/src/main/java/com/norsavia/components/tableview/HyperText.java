/*
 * Holds a table cell link written as display text, an optional '|' and a component name, and turns
 * the display text into a live value. The constructor splits the link with the two static parsers
 * and tokenizes the text into MessageTokens. getDisplayValue returns the raw text until
 * variablesUpdated replaces each variable token with its current value from the IAppLiveData
 * model.
 */
package com.norsavia.components.tableview;

import com.norsavia.design.runtime.data.IAppLiveData;
import com.norsavia.design.utils.MessageToken;

import java.util.ArrayList;

public class HyperText {
    String designComponentName = null;
    String displayText = null;
    ArrayList<MessageToken> messageTokens = null;
    IAppLiveData dataModel;
    String displayValue = null;

    public HyperText(String linkStr, IAppLiveData data) {
        this.displayText = parseDisplayText(linkStr);
        this.designComponentName = parseComponentLink(linkStr);
        dataModel = data;
        this.messageTokens = MessageToken.tokenizeMessage(this.displayText);
        this.displayValue = displayText;
    }

    /**
     * Trims, drops one leading quote, then keeps the part before the first '|'; "'Pump A | panel2"
     * yields "Pump A". A '|' at position 0 is not taken as a separator, so the text keeps it.
     */
    public static String parseDisplayText(String linkStr) {
        if (linkStr == null) return "";
        String s = linkStr.trim();
        if (s.startsWith("'")) s = s.substring(1);
        int sep = s.indexOf('|');
        if (sep > 0) {
            s = s.substring(0, sep);
        }
        return s.trim();
    }

    /**
     * Returns the trimmed text after the first '|', or null when there is no separator, the
     * separator comes first, or nothing follows it.
     */
    public static String parseComponentLink(String linkStr) {
        if (linkStr == null) return null;
        String s = linkStr.trim();
        if (s.startsWith("'")) s = s.substring(1);
        int sep = s.indexOf('|');

        if (sep > 0) {
            String comp = s.substring(sep + 1).trim();
            return comp.isEmpty() ? null : comp;
        }
        return null;
    }

    public String getComponentLink() {
        return designComponentName;
    }

    /**
     * Each variable token is tried first as a string, then as a double formatted by FormatDouble.
     * An exception or a null string falls through to the next attempt. A token that resolves
     * neither way is shown as <name>.
     */
    public void variablesUpdated() {
        StringBuilder strBuilder = new StringBuilder();
        for (MessageToken tok : messageTokens) {
            if (tok.isVariable) {
                boolean resolved = false;
                try {
                    String value = dataModel.getStringValue(tok.getToken());
                    if (value != null) {
                        strBuilder.append(value);
                        resolved = true;
                    }
                } catch (Exception ex) {
                }

                if (!resolved) {
                    try {
                        strBuilder.append(com.norsavia.utils.text.TextUtils.FormatDouble(dataModel.getDoubleValue(tok.getToken())));
                        resolved = true;
                    } catch (Exception ex) {
                    }
                }

                if (!resolved) {
                    strBuilder.append('<').append(tok.getToken()).append('>');
                }
            } else {
                strBuilder.append(tok.getToken());
            }
        }
        displayValue = strBuilder.toString();
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
