// Stand-in for the connection type the chat screen closes in its teardown (ChatFragment's connector,
// never assigned there): only the three calls made on it.
package core.service.connection;

public interface Connector {

    boolean isReady();

    boolean isConnected();

    void connect();
}
