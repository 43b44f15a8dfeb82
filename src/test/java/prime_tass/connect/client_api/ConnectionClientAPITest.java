/*
 * Drives ConnectionClientAPI end to end, using one dynamic proxy as both the status listener and
 * the sink, with a queue that records every callback. One test sends four commands in a single
 * poll and checks each answer; the other checks that an empty user is reported as wrong
 * credentials.
 */
package prime_tass.connect.client_api;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import prime_tass.connect.client_api.interf.INetworkStatusInterface;
import prime_tass.connect.client_api.interf.ISimpleNetworkInterface;

public class ConnectionClientAPITest {
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
	/**
	 * Handed out once by getAndSet; later polls get an empty array and produce empty answer
	 * arrays.
	 */
	private final AtomicReference<byte[][]> commands = new AtomicReference<>(new byte[][] {
			"Open\tA\tEXT_ORDERBOOK\tBUYSELL,PRICE\tTQBRSBER        01\r".getBytes(), "Open\tB\tNOSUCH\tX\t\r".getBytes(),
			"G\tC\r".getBytes(), "G\tA\r".getBytes() });
	/**
	 * getCommands returns the pending commands, and every other call queues its first argument, or
	 * its method name when it has none.
	 */
	private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { INetworkStatusInterface.class, ISimpleNetworkInterface.class },
			(o, m, a) -> m.getName().equals("getCommands") ? commands.getAndSet(new byte[0][])
					: events.add(a == null ? m.getName() : a[0]));
	private final ConnectionClientAPI api = new ConnectionClientAPI((INetworkStatusInterface) listener);

	private void connect(String user) {
		// The mixed-case key checks that keys are upper-cased before run reads REQUESTED_BOARDS.
		api.assignNewDefaultMOEXConnectionParameters(Map.of("Requested_Boards", "TQBR"));
		api.assignNewConnectCredentials(user, "", "localhost", ConnectionClientAPI.TYPE.MOEX, 1, 0, 0, 100);
	}

	@Test(timeout = 9000)
	public void servesTableCommandsToTheSink() throws Exception {
		api.assignSink((ISimpleNetworkInterface) listener);
		connect("U");
		assertEquals("connectionEstablished", events.take());
		assertEquals("serverAcceptedCredentials", events.take());
		// reciveAnswers is called before networkActivity, so the third event is the answer array.
		byte[][] answers = (byte[][]) events.take();
		// Rows of BUYSELL and PRICE, each field tab-separated and each row ending in \r.
		assertEquals("B\t000301000\rS\t000302000\r", new String(answers[0]));
		assertEquals("Unknown table", new String(answers[1]));
		// Alias C was never opened, so handle -1 is passed and the gateway's error text comes
		// back.
		assertEquals("Unknown table handle", new String(answers[2]));
		// Refreshing alias A returns the same rows its Open returned.
		assertEquals(new String(answers[0]), new String(answers[3]));
	}

	@Test(timeout = 9000)
	public void emptyUserIsWrongCredentials() throws Exception {
		// Only the credentials callback is expected, because run returns when connect gives -2.
		connect("");
		assertEquals("wrongCredentials", events.take());
	}
}
