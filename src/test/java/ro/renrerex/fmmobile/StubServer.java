package ro.renrerex.fmmobile;

/**
 * Starts the stand-in fleet server (stubs/server) once per test JVM.
 */
public class StubServer {
    public static void start() {
        fleetserver.FleetServer.start();
    }
}
