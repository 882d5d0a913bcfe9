/*
 * Reads the binary record from SaveHist back field by field with DataInputStream, in the order the
 * Load methods filled it. Saving a copy made with the Hist copy constructor must append an
 * identical record.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HistTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void saveHistAppendsTheRecordAndACopySavesTheSame() throws Exception {
		Hist h = new Hist();
		h.LoadHour(14, 5, 9);
		h.LoadAppName("Sing");
		h.LoadSesNumber(3);
		h.LoadWord("one");
		h.LoadEnergy(new double[] { 1.1, 0.9, 1.0 });
		h.LoadF0(new double[] { 1.2, 0.8, 1.0 });
		h.LoadDuration(new double[] { 0.7, 1.3, 1.0 });
		h.LoadCorrect(new double[] { 1.5, 0.5, 1.0 });
		h.LoadWavName("one.wav");
		File f = new File(dir.getRoot(), "hist.dat");
		h.SaveHist(f.getPath());

		DataInputStream in = new DataInputStream(new FileInputStream(f));
		assertEquals(14, in.readInt());
		assertEquals(5, in.readInt());
		assertEquals(9, in.readInt());
		// Each string is stored as one length byte followed by its bytes, with no terminator.
		assertEquals("Sing", new String(in.readNBytes(in.readByte())));
		assertEquals(3, in.readInt());
		assertEquals("one", new String(in.readNBytes(in.readByte())));
		// The four arrays follow as bare doubles with no count, so a reader must know the number
		// of values beforehand.
		for (double[] a : new double[][] { h.ReadEnergy(), h.ReadF0(), h.ReadDuration(), h.ReadCorrect() })
			for (double v : a)
				assertEquals(v, in.readDouble(), 0);
		assertEquals("one.wav", new String(in.readNBytes(in.readByte())));
		assertEquals(-1, in.read());
		in.close();

		byte[] one = Files.readAllBytes(f.toPath());
		new Hist(h).SaveHist(f.getPath());
		byte[] two = Files.readAllBytes(f.toPath());
		// SaveHist appends: the second save doubles the file, and its second half matches the
		// first byte for byte.
		assertEquals(2 * one.length, two.length);
		for (int i = 0; i < one.length; i++)
			assertEquals(one[i], two[one.length + i]);
	}
}
