package rdm;

/**
 * Stand-in for the Amazon EMA device management (RDM) AIDL interface, a vendor SDK that is not
 * available; AmazonDeviceControl makes its calls through AmazonRdmStub.
 */
public interface AmazonRdmService {
}
