/*
 * Callbacks the client fires from its worker thread as a connection is made, refused, used or
 * ended.
 */
package prime_tass.connect.client_api.interf;

public interface INetworkStatusInterface {
	void connectionEstablished();
	void networkActivity();
	void serverRefusedConnection(String reason);
	void wrongCredentials();
	void disconnectedFromServer();
	void serverAcceptedCredentials();
}
