package command;

import app.core.LoopbackSocketClient;

import sicp.control.EntryFilter;
import sicp.control.SicpProtocol;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Runs a device command over the display's local control port. Kind 2 is a Philips display: a
 * "tpv|action" command is sent as its SICP message to the SICP port (setting sicpPort, 5000) and must be
 * acknowledged.
 */
public final class DeviceCommand {
    public final int kind;

    public DeviceCommand(int kind) {
        this.kind = kind;
    }

    public final void execute(Command command) throws Exception {
        // Only kind 2 is handled; any other kind returns without sending anything.
        switch (kind) {
            case 2: {
                // Everything after the first '|' is the action. With no '|', indexOf gives -1 and
                // the whole string is used.
                String action = command.commandString.substring(command.commandString.indexOf('|') + 1);
                byte[] message;
                switch (action) {
                    case "screenon":
                        message = SicpProtocol.screenOnCmd;
                        break;
                    case "screenoff":
                        message = SicpProtocol.screenOffCmd;
                        break;
                    case "mute":
                        message = SicpProtocol.muteOnCmd;
                        break;
                    case "unmute":
                        message = SicpProtocol.muteOffCmd;
                        break;
                    case "backlighton":
                        message = SicpProtocol.backlightOnCmd;
                        break;
                    case "backlightoff":
                        message = SicpProtocol.backlightOffCmd;
                        break;
                    default:
                        // An unknown action throws before anything is sent to the port.
                        throw new Exception("Unknown tpv command: " + action);
                }
                // The messages are stored with an empty checksum slot, which is filled in on a copy.
                byte[] request = message.clone();
                request[request.length - 1] = SicpProtocol.checksum(request);
                byte[] reply = new LoopbackSocketClient(PlayerSettings.sicpPort).sendAndReceive(request, new EntryFilter(0));
                // A reply that fails this check makes the whole command fail with an exception.
                if (!SicpProtocol.isValidResponse(reply)) {
                    throw new Exception("No acknowledgement for " + command.commandString);
                }
                break;
            }
        }
    }
}
