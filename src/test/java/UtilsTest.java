/*
 * Draws the Utils plots into labels inside one shared visible frame and reads pixels back from
 * each label's icon. Also reads the straight-line residuals that PlotSpectrogram writes to
 * slice.txt in the working directory, which is deleted after the class.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plots draw into label.createImage, so the labels sit in a shown frame (xvfb-run in CI). */
public class UtilsTest {
	static JFrame frame;

	@BeforeClass
	public static void show() {
		frame = new JFrame();
		// With no layout manager, each label keeps the 200 by 100 bounds set in label(), so pixel
		// positions are predictable.
		frame.setLayout(null);
		frame.setSize(300, 200);
		frame.setVisible(true);
	}

	@AfterClass
	public static void hide() {
		frame.dispose();
		new File("slice.txt").delete();
	}

	private static JLabel label() {
		JLabel l = new JLabel();
		l.setBounds(0, 0, 200, 100);
		frame.add(l);
		return l;
	}

	private static BufferedImage drawing(JLabel l) {
		// Converts the label's icon image to an RGB BufferedImage so single pixels can be read.
		return Funciones.toBufferedImage(((ImageIcon) l.getIcon()).getImage());
	}

	private static double[] ramp() {
		// Holds 101 values from 0 to 1 in steps of 0.01.
		double[] w = new double[101];
		for (int i = 0; i < w.length; i++)
			w[i] = i / 100.0;
		return w;
	}

	@Test
	public void waveformsAreDrawnScaledAndUnscaled() {
		JLabel l = label();
		double[] w = { 0, 0.5, 0, -0.5, 0 };
		Utils.PlotWaveformScaled(w, l, 50, 100);
		BufferedImage img = drawing(l);
		assertEquals(Color.getHSBColor(0.166f, 1f, 0.9f).getRGB(), img.getRGB(75, 10));
		assertEquals(Color.BLACK.getRGB(), img.getRGB(50, 0));
		Utils.PlotWaveform(w, l);
		img = drawing(l);
		assertEquals(Color.BLACK.getRGB(), img.getRGB(50, 25));
		assertNotEquals(Color.BLACK.getRGB(), img.getRGB(50, 0));
	}

	@Test
	public void gradientBrightnessFollowsTheValues() {
		JLabel l = label();
		Utils.PlotGradient(ramp(), l);
		BufferedImage img = drawing(l);
		// At the middle column the ramp is 0.5, drawn green with brightness 0.5; further right the
		// green channel is stronger.
		assertEquals(Color.getHSBColor(0.33f, 1f, 0.5f).getRGB(), img.getRGB(100, 50));
		assertTrue((img.getRGB(190, 50) & 0xFF00) > (img.getRGB(20, 50) & 0xFF00));
	}

	@Test
	public void spectrogramDrawsValuesGreyAndPeaksRed() {
		JLabel l = label();
		double[][] spec = { ramp() };
		int[][] starts = { new int[101] };
		int[][] ends = new int[1][101];
		java.util.Arrays.fill(ends[0], 10);
		spec[0][60] = 0.9;
		spec[0][61] = 0.1;
		Utils.PlotSpectrogram(spec, starts, ends, l, 0, 10);
		BufferedImage img = drawing(l);
		int dark = img.getRGB(100, 10) & 0xFFFFFF;
		// Equal red and blue channels mean a grey pixel.
		assertEquals(dark & 0xFF, (dark >> 16) & 0xFF);
		assertTrue((dark & 0xFF) < (img.getRGB(100, 90) & 0xFF));
		// Bin 60 stands above both neighbours (0.59 and 0.1), so it is marked red; counting bins
		// up from the bottom, its row is 100 − 60 = 40.
		assertEquals(0xFF0000, img.getRGB(100, 40) & 0xFFFFFF);
	}

	@Test
	public void spectrogramTrendLeavesUnsetRowsOutOfTheFit() throws Exception {
		// 50 bins on 100 rows: the top row gets no value, the rest follow a straight line
		double[][] spec = { new double[50] };
		for (int i = 0; i < 50; i++)
			spec[0][i] = 0.2 + 0.01 * i;
		int[][] ends = new int[1][50];
		java.util.Arrays.fill(ends[0], 10);
		Utils.PlotSpectrogram(spec, new int[1][50], ends, label(), 0, 10);
		java.util.List<String> slice = java.nio.file.Files.readAllLines(new File("slice.txt").toPath());
		for (int j = 0; j < 99; j++)
			assertEquals(slice.get(j), 0, Double.parseDouble(slice.get(j).split(" ")[1]), 1e-9);
	}
}
