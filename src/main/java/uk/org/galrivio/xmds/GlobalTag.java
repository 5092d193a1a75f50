package uk.org.galrivio.xmds;

/**
 * A display tag from the CMS: a name and its value, which may be null.
 */
public class GlobalTag {
    /**
     * Gson fills both fields by name from the stored tag list.
     */
    public String name;
    public String value;
}
