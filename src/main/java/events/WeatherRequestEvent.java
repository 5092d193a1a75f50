package events;

/**
 * Asks for an XMDS run now: DisplayManager2 starts XmdsService.
 */
public class WeatherRequestEvent {
}
