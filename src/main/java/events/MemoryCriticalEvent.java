package events;

/**
 * The device is critically low on memory.
 */
public class MemoryCriticalEvent {
}
