/*
 * Tests the frame-level steps of Analysis one at a time. speech() reads hello.wav, adds seeded
 * noise, sets OV and calls Framing. MFCC, FFT with InitDFT and DFT, the two pitch estimators and
 * RemoveLowSNR then each work on a.frames.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class FrameAnalysisTest {
	@Test
	public void runNOASRMeasuresEachFrameOfASampleBuffer() {
		Analysis a = new Analysis();
		a.RunNOASR(Tones.tone(150));
		int voiced = 0;
		for (Frame f : a.frames)
			if (f.f0 > 0) {
				voiced++;
				assertEquals(150, f.f0, 3);
			}
		// The tone fills 2 of the 2.6 s, about 77% of the frames, so more than 70% voiced means
		// few tone frames were missed.
		assertTrue(voiced > a.frames.length * 0.7);
		Frame mid = a.frames[200];
		assertEquals(0, mid.jittr, 0.5);
		assertTrue(mid.shimr >= 0 && mid.HNR > 20 && mid.SPI > 20);
	}

	/** Speech framed as Run frames it, with a little noise as a microphone gives. */
	private static Analysis speech() throws Exception {
		Analysis a = new Analysis();
		a.wavfile = new WavIO("src/test/resources/hello.wav");
		a.wavfile.read();
		Random r = new Random(1);
		for (int i = 0; i < a.wavfile.data.length; i++)
			a.wavfile.data[i] += 0.001 * r.nextGaussian();
		// OV must be set before Framing; here it is the sample count divided by 400.
		a.OV = a.wavfile.data.length / 400;
		a.Framing();
		return a;
	}

	@Test
	public void mfccAndDftOfASpeechFrame() throws Exception {
		Analysis a = speech();
		int i = a.frames.length / 2;
		a.MFCC(i);
		assertEquals(13, a.frames[i].mfcc.length);
		for (double c : a.frames[i].mfcc)
			assertTrue(Double.isFinite(c));
		// FFT of the unwindowed frame gives the magnitudes DFT must match
		Frame f = a.frames[i + 1];
		f.szeroed = f.s.clone();
		a.FFT(i + 1);
		a.InitDFT();
		a.DFT(i + 1);
		assertEquals(a.WS2, f.rfft.length);
		for (int k = 0; k < a.WS2; k++)
			assertEquals(f.fft[k], Math.hypot(f.rfft[k], f.ifft[k]) / Math.sqrt(a.WS), 1e-9);
	}

	@Test
	public void autocorrelationCandidatesAndViterbiGivePitchOnSpeech() throws Exception {
		Analysis a = speech();
		for (int i = 0; i < a.frames.length; i++)
			a.PitchAutocorrelation(i, a.T0min, a.WS2);
		a.PitchEstimationViterbi();
		int voiced = 0;
		for (Frame f : a.frames)
			if (f.T0 > 0) {
				voiced++;
				// f0 is exactly FS over the integer period T0; at FS = 44100, a T0 of 200 gives
				// 220.5 Hz.
				assertEquals(a.FS / (double) f.T0, f.f0, 0);
				assertTrue(f.f0 > 80 && f.f0 < 400);
			}
		assertTrue(voiced > 5);
	}

	@Test
	public void envelopePitchThenRemoveLowSNR() throws Exception {
		Analysis a = speech();
		a.PitchEstimationEnvelope();
		for (Frame f : a.frames)
			assertEquals(f.T0 > 0 ? a.FS / (double) f.T0 : 0, f.f0, 0);
		double max = 0;
		for (Frame f : a.frames)
			max = Math.max(max, f.e);
		a.RemoveLowSNR();
		int kept = 0;
		for (Frame f : a.frames) {
			// Any frame whose energy is below the loudest frame's divided by 3.2 must come out
			// unvoiced.
			if (f.e < max / 3.2)
				assertEquals(0, f.f0, 0);
			if (f.f0 > 0)
				kept++;
		}
		assertTrue(kept > 0 && kept < a.frames.length / 2);
	}
}
