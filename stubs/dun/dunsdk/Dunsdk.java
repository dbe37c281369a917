package dun.dunsdk;

/**
 * Stand-in for the SDK's native engine: keeps the info JSON it is given and whether it was
 * stopped, and names its version and platform.
 */
public class Dunsdk {
    public static String infoJSON;
    public static boolean stopped;

    public static String version() {
        return "stand-in";
    }

    public static String platform() {
        return "android";
    }

    public static void setInfoJSON(String json) {
        infoJSON = json;
    }

    public static void stop() {
        stopped = true;
    }
}
