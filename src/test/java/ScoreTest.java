import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Runs the scoring chain on one.wav in the order it needs, from decoding and confidence through
 * framing, pitch and phone statistics to Score. Also checks that a word without a reference scores
 * zero.
 */
public class ScoreTest {
	@Test
	public void scoresEachPhoneOfASpokenWordAgainstItsReference() throws Exception {
		String wav = "src/test/resources/one.wav";
		Analysis a = new Analysis();
		a.Decoder(wav, "one");
		a.DecoderConfidence(wav, "one");
		a.wavfile = new WavIO(wav);
		a.wavfile.read();
		a.VoiceActivityDetection();
		a.Framing();
		a.PitchEstimation(null);
		a.PhoneStats();
		a.LoadReferences();
		a.Score("one");
		assertArrayEquals(new String[] { "W", "AH", "N" }, a.pho);
		for (double[] s : new double[][] { a.scoref0, a.scoreenergy, a.scoreduration, a.scorecorrect })
			for (int i = 0; i < 3; i++)
				assertTrue(s[i] > 0 && s[i] < 2 && s[i] != s[(i + 1) % 3]);
	}

	@Test
	public void aWordMissingFromTheListScoresZero() {
		Analysis a = new Analysis();
		// npho is set by hand, and the zero score arrays come out with that length.
		a.npho = 2;
		a.LoadReferences();
		a.Score("xylophone");
		for (double[] s : new double[][] { a.scoref0, a.scoreenergy, a.scoreduration, a.scorecorrect })
			assertArrayEquals(new double[2], s, 0);
	}
}
