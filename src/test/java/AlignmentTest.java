/*
 * Checks forced alignment on the bundled hello.wav: Decoder fills pho, t1, t2, frame1 and score
 * for each phone, and DecoderConfidence then overwrites score in place. A silent file only prints
 * a message and leaves the fields unset, without throwing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlignmentTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static final String HELLO = new File("src/test/resources/hello.wav").getPath();

	@Test
	public void decoderAlignsThePhonesOfTheExpectedWords() throws Exception {
		Analysis a = new Analysis();
		a.Decoder(HELLO, "hello world");
		assertArrayEquals(new String[] { "HH", "AH", "L", "OW", "W", "ER", "L", "D" }, a.pho);
		for (int i = 0; i < a.npho; i++) {
			// Phone times are in seconds, fall inside 0.3 s to 1.4 s, and each phone starts after
			// the previous one ends.
			assertTrue(a.t1[i] >= 0.3 && a.t1[i] < a.t2[i] && a.t2[i] < 1.4);
			assertTrue(i == 0 || a.t1[i] > a.t2[i - 1]);
			// frame1 counts 10 ms frames, so a phone starting at 0.45 s sits at frame 45, give or
			// take one.
			assertEquals(a.t1[i] * 100, a.frame1[i], 1);
			assertTrue(Double.isFinite(a.score[i]));
		}
	}

	@Test
	public void decoderConfidenceReplacesEachScoreWithAConfidence() throws Exception {
		Analysis a = new Analysis();
		a.Decoder(HELLO, "hello world");
		double[] acoustic = a.score.clone();
		a.DecoderConfidence(HELLO, "hello world");
		assertEquals(8, a.score.length);
		for (int i = 0; i < 8; i++) {
			assertTrue(Double.isFinite(a.score[i]));
			// Each confidence must be smaller in magnitude than the acoustic score of the same
			// phone.
			assertTrue(Math.abs(a.score[i]) < Math.abs(acoustic[i]));
		}
	}

	@Test
	public void aSilentFileCanNotBeAnalyzed() throws Exception {
		File silence = Tones.wav(new File(dir.getRoot(), "silence.wav"), new double[44100], 1);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		Analysis a = new Analysis();
		try {
			a.Decoder(silence.getPath(), "hello world");
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains(silence.getPath() + " can not be analyzed ..."));
		assertEquals(0, a.npho);
		assertNull(a.pho);
	}
}
