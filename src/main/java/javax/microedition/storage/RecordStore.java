package javax.microedition.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A record store is a folder under the records.dir property (default ~/.unnamed-game) holding one
 * file a record, named by its id from 1; records are written as they change.
 */
public final class RecordStore
{
	private final File dir;

	private RecordStore(File dir)
	{
		this.dir = dir;
	}

	/**
	 * Throws FileNotFoundException when the store is missing and create is false.
	 */
	public static RecordStore open(String name, boolean create) throws IOException
	{
		final File dir = new File(System.getProperty("records.dir", System.getProperty("user.home") + "/.unnamed-game"), name);
		// mkdirs runs only when create is true; a failed mkdirs also counts as a missing store.
		if (!dir.isDirectory() && !(create && dir.mkdirs())) throw new FileNotFoundException(dir.getPath());
		return new RecordStore(dir);
	}

	private File file(int id)
	{
		return new File(dir, Integer.toString(id));
	}

	public int size()
	{
		int n = 0;
		while (file(n + 1).isFile()) n++;
		return n;
	}

	public byte[] getRecord(int id) throws IOException
	{
		return Files.readAllBytes(file(id).toPath());
	}

	/**
	 * Returns the new record's id.
	 */
	public int addRecord(byte[] data, int offset, int length) throws IOException
	{
		// The new id follows the last one in the counted run.
		final int id = size() + 1;
		write(id, data, offset, length);
		return id;
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws IOException
	{
		// setRecord only replaces; a missing id throws instead of creating the record.
		if (!file(id).isFile()) throw new FileNotFoundException(file(id).getPath());
		write(id, data, offset, length);
	}

	private void write(int id, byte[] data, int offset, int length) throws IOException
	{
		// FileOutputStream truncates the file, so a shorter record leaves no old bytes behind.
		try (FileOutputStream out = new FileOutputStream(file(id)))
		{
			out.write(data, offset, length);
		}
	}

	/**
	 * Every change is already on disk, so nothing is left to write or release.
	 */
	public void close()
	{
	}
}
