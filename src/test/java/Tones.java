import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Test helper: harmonic tones with a light vibrato, as samples and as 16-bit WAV files. */
class Tones {
	/** 2 s of a tone at f0 Hz between 0.3 s of silence on each side, at 44100 Hz. */
	static double[] tone(double f0) {
		double[] x = new double[(int) (2.6 * 44100)];
		double phase = 0;
		for (int i = (int) (0.3 * 44100); i < (int) (2.3 * 44100); i++) {
			phase += 2 * Math.PI * f0 * (1 + 0.005 * Math.sin(2 * Math.PI * 5 * i / 44100.0)) / 44100;
			x[i] = 0.3 * Math.sin(phase) + 0.15 * Math.sin(2 * phase) + 0.08 * Math.sin(3 * phase);
		}
		return x;
	}

	/** Little-endian 16-bit PCM with the samples repeated on each channel. */
	static byte[] pcm(double[] x, int channels) {
		byte[] b = new byte[x.length * 2 * channels];
		for (int i = 0; i < x.length; i++)
			for (int c = 0; c < channels; c++) {
				short v = (short) (x[i] * 32767);
				b[(i * channels + c) * 2] = (byte) v;
				b[(i * channels + c) * 2 + 1] = (byte) (v >> 8);
			}
		return b;
	}

	static File wav(File f, double[] x, int channels) throws Exception {
		AudioFormat format = new AudioFormat(44100, 16, channels, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm(x, channels)), format, x.length),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}
}
