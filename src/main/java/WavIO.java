import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A 16-bit PCM WAV file as samples: data holds the first channel scaled by 1/32768, as
 * Funciones.byteToDouble scales it. datafiltered and residual are filled by Analysis.Framing.
 */
public class WavIO {
	public String path;
	public double data[];
	public double datafiltered[];
	public double residual[];
	public int samplerate;

	public WavIO() {
	}

	public WavIO(String path) {
		this.path = path;
	}

	public void read() throws IOException, UnsupportedAudioFileException {
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
		AudioFormat format = in.getFormat();
		byte[] bytes = in.readAllBytes();
		in.close();
		int framesize = format.getFrameSize();
		samplerate = (int) format.getSampleRate();
		data = new double[bytes.length / framesize];
		for (int i = 0; i < data.length; i++) {
			data[i] = (short) ((bytes[i * framesize + 1] & 255) << 8 | (bytes[i * framesize] & 255)) / 32768.0;
		}
	}
}
