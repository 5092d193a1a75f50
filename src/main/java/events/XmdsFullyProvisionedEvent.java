package events;

/**
 * XMDS has finished provisioning, so layout-change actions waiting for it may run.
 */
public class XmdsFullyProvisionedEvent {
}
