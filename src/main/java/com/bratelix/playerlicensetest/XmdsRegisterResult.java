/*
 * Result of a RegisterDisplay call: the root's code and message attributes, the raw payload text,
 * and one "name=value" string for each direct child element that has a name attribute.
 */
package com.bratelix.playerlicensetest;

import java.util.ArrayList;
import java.util.List;

public class XmdsRegisterResult {
    public final String code;
    public final String message;
    public final String rawXml;
    public final List<String> settings;

    public XmdsRegisterResult(String code, String message, String rawXml, List<String> settings) {
        this.code = code;
        this.message = message;
        this.rawXml = rawXml;
        this.settings = settings;
    }

    /**
     * Used when the payload is not XML. It keeps the raw text, leaves code and message blank, and
     * gives a new empty list.
     */
    public static XmdsRegisterResult empty(String rawXml) {
        return new XmdsRegisterResult("", "", rawXml, new ArrayList<>());
    }
}
