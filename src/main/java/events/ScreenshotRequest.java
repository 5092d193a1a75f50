package events;

/**
 * Asks for the screenshot image file at path to be sent to the CMS.
 */
public class ScreenshotRequest {
    public String path;

    public ScreenshotRequest(String path) {
        this.path = path;
    }
}
