package events;

/**
 * Asks for the screenshot image file at path to be sent to the CMS.
 */
public class ScreenShotExternalEvent {
    public String path;

    /**
     * path is stored as given; nothing checks that the file exists.
     */
    public ScreenShotExternalEvent(String path) {
        this.path = path;
    }
}
