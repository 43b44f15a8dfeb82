/*
 * Supplies raw command lines and receives answers, one per command and in the same order.
 */
package prime_tass.connect.client_api.interf;

public interface ISimpleNetworkInterface {
	byte[][] getCommands();
	void reciveAnswers(byte[][] answers);
	byte[] unShieldData(byte[] data);
	byte[] unShieldData(byte[] data, int skipBytes);
}
