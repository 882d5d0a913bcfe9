import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A 16-bit PCM WAV file, mono or stereo, as samples: data holds the first channel scaled by
 * 1/32768, through Funciones.byteToDouble (stereo) or byteToDouble2 (mono). datafiltered and
 * residual are filled by Analysis.Framing.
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
		samplerate = (int) format.getSampleRate();
		if (format.getChannels() == 2)
			data = Funciones.byteToDouble(bytes, bytes.length);
		else
			data = Funciones.byteToDouble2(bytes, bytes.length);
	}
}
