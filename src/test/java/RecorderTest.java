/*
 * Feeds known PCM as the microphone input to Recorder's static capture buffers and to
 * Funciones.grabar. Then checks that SaveWav writes a WAV that WavIO and Analysis read back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs through stubs/asound.conf, whose capture reads target/mic.raw. */
public class RecorderTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the samples as 16-bit PCM for the capture to read, and returns the same bytes for
	 * comparison.
	 */
	private static byte[] microphone(double[] x, int channels) throws Exception {
		byte[] bytes = Tones.pcm(x, channels);
		Files.write(Paths.get("target/mic.raw"), bytes);
		return bytes;
	}

	@Test
	public void startCapturesTheInputIntoTotalBuffer() throws Exception {
		byte[] in = microphone(Tones.tone(150), 2);
		Recorder.start();
		// Polls isdone every 50 ms for at most 100 tries, about 5 s, before stopping.
		for (int i = 0; i < 100 && !Recorder.isdone; i++)
			Thread.sleep(50);
		Recorder.stop();
		assertTrue(Recorder.idxTotalBuffer >= in.length);
		assertArrayEquals(in, Arrays.copyOf(Recorder.TotalBuffer, in.length));
		Analysis a = new Analysis();
		// The capture is stereo, so byteToDouble takes the first channel over just the
		// idxTotalBuffer bytes that were filled.
		a.RunNOASR(Funciones.byteToDouble(Recorder.TotalBuffer, Recorder.idxTotalBuffer));
		int voiced = 0;
		for (Frame f : a.frames)
			if (f.f0 > 0) {
				voiced++;
				assertEquals(150, f.f0, 3);
			}
		assertTrue(voiced > 300);
	}

	@Test
	public void startshortKeepsTheLatestBytesRead() throws Exception {
		byte[] in = microphone(Tones.tone(150), 1);
		Recorder.initializestartshort();
		Recorder.startshort();
		Recorder.startshort();
		// After two calls, shortTotalBuffer holds the 256 bytes ending at byte 2048 of the input.
		assertArrayEquals(Arrays.copyOfRange(in, 2048 - 256, 2048), Recorder.shortTotalBuffer);
	}

	@Test
	public void grabarReturnsTheFirstChannel() throws Exception {
		double[] x = Tones.tone(150);
		microphone(x, 2);
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		short[] s = Funciones.grabar(20000, AudioSystem.getTargetDataLine(format), format);
		assertEquals(20000, s.length);
		for (int i = 0; i < s.length; i++)
			assertEquals((short) (x[i] * 32767), s[i]);
	}

	@Test
	public void saveWavWritesAFileTheAnalysisReadsBack() throws Exception {
		double[] x = Tones.tone(150);
		new Recorder().SaveWav(x, new File(dir.getRoot(), "take").getPath());
		// the file is closed: no descriptor of this process points at it
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("take.wav"));
		WavIO wav = new WavIO(new File(dir.getRoot(), "take.wav").getPath());
		wav.read();
		assertEquals(44100, wav.samplerate);
		// SaveWav appends ".wav" to the base path it is given, and the samples come back within
		// one 16-bit step.
		assertArrayEquals(x, wav.data, 1 / 32768.0);
		Analysis a = new Analysis();
		a.Run(wav.path, null);
		a.calculatestatistics();
		assertEquals(150, a.statf0mean, 1);
	}
}
