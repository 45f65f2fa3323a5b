/**
 * Program version string, logged at startup and sent to the device manager.
 */
class Version {

    static String version = "1.05.6";
}
