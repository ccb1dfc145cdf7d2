/*
 * Runs the file-backed RecordStore against a temporary folder. records.dir points there before
 * each test and is put back after, so no test touches the user's own store.
 */
package javax.microedition.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordStoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String oldDir;

	@Before
	public void useTempFolder()
	{
		// setProperty returns the previous value, or null when it was unset, which restore uses to
		// clear or reset it.
		oldDir = System.setProperty("records.dir", folder.getRoot().getPath());
	}

	@After
	public void restore()
	{
		if (oldDir == null) System.clearProperty("records.dir");
		else System.setProperty("records.dir", oldDir);
	}

	@Test
	public void recordsOutliveClose() throws Exception
	{
		RecordStore rs = RecordStore.open("s", true);
		assertEquals(0, rs.size());
		// Offset 1 with length 3 stores only 1, 2, 3, and ids count up from 1.
		assertEquals(1, rs.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 3));
		assertEquals(2, rs.addRecord(new byte[] { 4 }, 0, 1));
		rs.setRecord(1, new byte[] { 7, 8 }, 0, 2);
		rs.close();
		rs = RecordStore.open("s", false);
		assertEquals(2, rs.size());
		assertArrayEquals(new byte[] { 7, 8 }, rs.getRecord(1));
		assertArrayEquals(new byte[] { 4 }, rs.getRecord(2));
		rs.close();
	}

	@Test(expected = IOException.class)
	public void missingStoreWithoutCreateThrows() throws Exception
	{
		RecordStore.open("missing", false);
	}
}
