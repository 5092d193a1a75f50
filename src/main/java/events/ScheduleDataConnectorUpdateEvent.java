package events;

import java.util.ArrayList;

import app.web.DataConnector;

/**
 * The data connectors of the newly assessed schedule.
 */
public class ScheduleDataConnectorUpdateEvent {
    public ArrayList<DataConnector> dataConnectors;

    /**
     * Stored as given; the list is neither copied nor checked for null.
     */
    public ScheduleDataConnectorUpdateEvent(ArrayList<DataConnector> dataConnectors) {
        this.dataConnectors = dataConnectors;
    }
}
