/*
 * Drives BatchAnalysis.main with a list file of WAV paths and parses what it prints. It also calls
 * Analysis.Run and calculatestatistics directly to check the side files .pitch, .ltas and
 * .ltasparams, and the .pitchxx file that is read in place of an estimated pitch.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchAnalysisTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the paths one per line into a fresh temporary file and passes that file's path as the
	 * only argument. System.out is restored in finally, so a failing batch cannot swallow later
	 * test output.
	 */
	private String batch(String... wavs) throws Exception {
		File list = dir.newFile();
		Files.write(list.toPath(), java.util.Arrays.asList(wavs));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			BatchAnalysis.main(new String[] { list.getPath() });
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void printsOneRowOfStatisticsPerFileAndWritesTheSpectraBesideIt() throws Exception {
		File mono = Tones.wav(new File(dir.getRoot(), "mono.wav"), Tones.tone(150), 1);
		File stereo = Tones.wav(new File(dir.getRoot(), "stereo.wav"), Tones.tone(120), 2);
		String[] lines = batch(mono.getPath(), stereo.getPath()).trim().split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].trim().startsWith("FILENAME"));
		double[] expected = { 150, 120 };
		for (int r = 1; r < 3; r++) {
			String[] cols = lines[r].trim().split(" +");
			// Each row holds the file name and 24 numbers, and its third column must follow the
			// tone's f0 within 3 Hz.
			assertEquals(25, cols.length);
			for (int c = 1; c < cols.length; c++)
				assertTrue(lines[r], Double.isFinite(Double.parseDouble(cols[c])));
			assertEquals(expected[r - 1], Double.parseDouble(cols[2]), 3);
		}
		for (String ext : new String[] { ".pitch", ".ltas", ".ltasparams" })
			assertTrue(new File(mono.getPath() + ext).length() > 0);
	}

	@Test
	public void theLtasPeaksFindTheFundamental() throws Exception {
		File wav = Tones.wav(new File(dir.getRoot(), "k.wav"), Tones.tone(1000), 1);
		Analysis a = new Analysis();
		a.Run(wav.getPath(), null);
		a.calculatestatistics();
		// the window spans the whole frame, so the spectrum does not leak into ripples below f0
		boolean found = false;
		for (String peak : Files.readAllLines(new File(wav.getPath() + ".ltasparams").toPath()))
			found |= Math.abs(Double.parseDouble(peak.split(" ")[0]) - 1000) < 22;
		assertTrue(found);
	}

	@Test
	public void aMissingFileEndsTheBatchAfterTheHeader() throws Exception {
		String[] lines = batch(new File(dir.getRoot(), "none.wav").getPath()).trim().split("\n");
		assertEquals(2, lines.length);
		// A missing file is reported on stdout as the exception text instead of being thrown out
		// of main.
		assertTrue(lines[1].startsWith("java.io.FileNotFoundException"));
	}

	@Test
	public void takesThePitchFromThePitchxxFileWhenItExists() throws Exception {
		File wav = Tones.wav(new File(dir.getRoot(), "t.wav"), Tones.tone(150), 1);
		Analysis a = new Analysis();
		a.Run(wav.getPath(), null);
		// Writes one line per frame, each a period of 100 samples; at 44100 Hz that is 44100 / 100
		// = 441 Hz, reported as both the mean and the minimum f0.
		Files.write(new File(wav.getPath() + ".pitchxx").toPath(), Collections.nCopies(a.frames.length, "100"));
		Analysis cached = new Analysis();
		cached.Run(wav.getPath(), null);
		cached.calculatestatistics();
		assertEquals(441, cached.statf0mean, 1e-9);
		assertEquals(441, cached.statf0min, 1e-9);
	}

	@Test
	public void runWritesItsProgressIntoTheTextField() throws Exception {
		File wav = Tones.wav(new File(dir.getRoot(), "p.wav"), Tones.tone(150), 1);
		JTextField progress = new JTextField();
		new Analysis().Run(wav.getPath(), progress);
		// The last progress text Run leaves in the field is 99%, not 100%.
		assertEquals("Progreso del análisis 99%", progress.getText());
	}
}
