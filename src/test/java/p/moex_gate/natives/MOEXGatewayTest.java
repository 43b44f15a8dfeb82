/*
 * Runs against the native library: connects when each test instance is created, places an order
 * and finds it in an opened order book, and parses the structure block and a refresh block.
 */
package p.moex_gate.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

import mice.metadata.Structure;
import mice.metadata.Table;

public class MOEXGatewayTest {
	private final MOEXGateway mg = MOEXGateway.getInstance();
	/**
	 * Each test gets a new connection index, because JUnit creates a new instance per test method.
	 */
	private final int idx = mg.establichConnectionWithMoex("USERID=U\r\nINTERFACE=IFC\r\n");

	@Test
	public void ordersReachTheBook() {
		mg.MTESelectBoards(idx, "TQBR");
		// A return code of 0 means the transaction was accepted.
		assertEquals(0, mg.MTEExecTrans(idx, "ORDER", "S0TQBRSBER        0003990000000000007"));
		OpenTableResult r = mg.MTEOpenTable(idx, "ORDERBOOK", "TQBRSBER        ", 1);
		assertTrue(new String(r.getData()).contains("TQBRSBER        S0003990000000000007"));
	}

	@Test(timeout = 9000)
	public void readsTheDescriptionAndRefreshData() throws Exception {
		Structure s = Structure.getStructure();
		s.readMetaData(new ByteArrayInputStream(mg.MTEStructureEx(idx, 3)));
		assertEquals("IFC", s.getName());
		// Only BOARDS has its updateable bit clear.
		assertEquals(List.of("BOARDS"), Structure.getStaticTables());
		// Index 1 is the second output column of TESYSTIME.
		assertEquals("DATE", s.getTable("TESYSTIME").getOutputFields()[1].getName());
		mg.MTEAddTable(idx, mg.MTEOpenTable(idx, "TESYSTIME", "", 1).getTableDescriptor(), 0);
		// Only checks that the refresh block parses as table metadata without throwing.
		new Table().readMetaData(new ByteArrayInputStream(mg.MTERefresh(idx).getData()));
	}
}
