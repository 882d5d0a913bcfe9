/*
 * Unit tests of the static helpers in Funciones: 16-bit little-endian decoding, convolution and
 * autocorrelation, peak and mean helpers, trimming to the voiced span, pitch tracking, text output
 * and image copying.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FuncionesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void byteConversionsReadLittleEndianSixteenBitSamples() {
		// two stereo frames: (1000, -1), (-32768, 7)
		byte[] b = { (byte) 0xE8, 0x03, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0x80, 0x07, 0x00 };
		assertArrayEquals(new short[] { 1000, -32768 }, Funciones.byteToshort(b));
		// byteToDouble keeps only the first channel of each stereo frame, while byteToDouble2
		// decodes every sample; both divide by 32768.
		assertArrayEquals(new double[] { 1000 / 32768.0, -1 }, Funciones.byteToDouble(b, 8), 0);
		assertArrayEquals(new double[] { 1000 / 32768.0, -1 / 32768.0, -1, 7 / 32768.0 },
				Funciones.byteToDouble2(b, 8), 0);
		assertArrayEquals(new double[] { 0.5, -2 }, Funciones.FloatToDouble(new float[] { 0.5f, -2f }), 0);
	}

	@Test
	public void arrayHelpersOnSmallArrays() {
		// A full convolution of lengths 3 and 2 gives 3 + 2 − 1 = 4 values.
		assertArrayEquals(new short[] { 1, 4, 7, 6 }, Funciones.Conv(new short[] { 1, 2, 3 }, new short[] { 1, 2 }));
		// Each lag k sums the overlapping products and divides by their count N − k, so lag 1 is
		// (1·2 + 2·3 + 3·4) / 3 = 20/3.
		assertArrayEquals(new double[] { 7.5, 20 / 3.0, 5.5, 4 }, Funciones.Corr(new short[] { 1, 2, 3, 4 }), 1e-12);
		// The double version returns the index of the first maximum; the short version returns the
		// largest value itself, not the largest magnitude.
		assertEquals(1, Funciones.Maximo(new double[] { 1, 5, 5, 2 }));
		assertEquals(9, Funciones.Maximo(new short[] { 3, 9, -12 }));
		assertEquals(2.5, Funciones.Mean(new double[] { 1, 2, 3, 4 }), 0);
		assertTrue(Funciones.IsVoiced(new double[] { 0.1, -0.1 }, 0.01));
		assertFalse(Funciones.IsVoiced(new double[] { 0.05, -0.05 }, 0.01));
	}

	@Test
	public void voicedTrimsARecordingToItsVoicedSpan() {
		double[] x = Tones.tone(150);
		double[] v = Funciones.Voiced(x);
		// The tone lasts 2 s, so the trimmed span is 88200 samples within 400.
		assertEquals(2 * 44100, v.length, 400);
		assertEquals(0, Funciones.Mean(Arrays.copyOf(v, 30)), 0.05);
		assertTrue(Funciones.IsVoiced(Arrays.copyOfRange(v, 400, 800), 0.01));
		// voiced up to the last sample: the span runs to the end
		double[] tail = Arrays.copyOf(x, 44100);
		// The first second holds 0.3 s of silence and then tone, so 44100 − 13230 = 30870 samples
		// remain.
		assertEquals(tail.length - (int) (0.3 * 44100), Funciones.Voiced(tail).length, 400);
		double[] loud = Arrays.copyOfRange(x, (int) (0.3 * 44100), (int) (2.3 * 44100));
		assertEquals(loud.length, Funciones.Voiced(loud).length);
	}

	@Test
	public void pitchFindsTheToneFrequency() {
		double[] x = Tones.tone(150);
		short[] s = new short[x.length];
		for (int i = 0; i < x.length; i++)
			s[i] = (short) (x[i] * 32767);
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		short[] out = Funciones.Pitch(s, format, 1024, 44100);
		assertEquals(150, out[0], 1);
		// one period on is nearly the same frame, so the energy ratio is large
		assertTrue(String.valueOf(out[1]), out[1] > 1000);

		// Tracks one second starting at 0.3 s, inside the tone. The median of the hops after the
		// first is the period in samples: 44100 / 150 = 294.
		short[] periods = Funciones.PitchCompleto(Arrays.copyOfRange(s, 13230, 13230 + 44100), format, 441);
		short[] hops = Arrays.copyOfRange(periods, 1, 98);
		Arrays.sort(hops);
		assertEquals(294, hops[hops.length / 2], 3);
	}

	@Test
	public void grabararchivoWritesOneValueALine() throws Exception {
		File f = new File(dir.getRoot(), "values.txt");
		Funciones.grabararchivo(f.getPath(), new double[] { 1.5, -2 });
		assertEquals(Arrays.asList("1.5", "-2.0"), Files.readAllLines(f.toPath()));
	}

	@Test
	public void imagesAreCopiedPixelForPixel() {
		BufferedImage src = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		Graphics g = src.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 3);
		g.setColor(Color.BLUE);
		g.fillRect(2, 1, 1, 1);
		BufferedImage rgb = Funciones.toBufferedImage(src);
		// The result is an RGB image, and the 0xFFFFFF mask drops the alpha byte that getRGB adds.
		assertEquals(BufferedImage.TYPE_INT_RGB, rgb.getType());
		assertEquals(0xFF0000, rgb.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, rgb.getRGB(2, 1) & 0xFFFFFF);
		Image copy = Funciones.CopyImage(src);
		assertEquals(0x0000FF, Funciones.toBufferedImage(copy).getRGB(2, 1) & 0xFFFFFF);
		assertEquals(3, copy.getHeight(null));
	}
}
