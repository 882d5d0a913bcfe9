import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class Funciones {
	/**
	 * Convolution.
	 * 
	 * @param signal
	 * @param kernel
	 * @return
	 */
	public static short[] Conv(short[] signal, short[] kernel) {
		int n = signal.length;
		int m = kernel.length;
		short[] result = new short[n + m - 1];

		for (int i = 0; i < result.length; i++) {
			// The sum is kept in a short, so each += narrows it and totals beyond the short range
			// wrap.
			short temp = 0;
			// These bounds keep signal[i - j] and kernel[j] inside their arrays; output length is
			// n + m - 1.
			for (int j = Math.max(0, i - n + 1); j <= i && j < m; j++) {
				temp += kernel[j] * signal[i - j];
			}
			result[i] = temp;
		}
		return result;
	}

	/**
	 * Autocorrelation, each lag normalized by the number of overlapping
	 * samples.
	 * 
	 * @param signal
	 * @return
	 */
	public static double[] Corr(short[] signal) {
		int n = signal.length;
		double[] result = new double[n];
		int i, j;

		for (i = 0; i < n; i++) {
			for (j = 0; j < (n - i); j++)
				result[i] += signal[j] * signal[j + i];

			// Lag i has n - i overlapping products; with n = 4, lag 1 sums 3 and divides by 3.
			result[i] = result[i] / (n - i);
		}

		return result;
	}

	/**
	 * Index of the maximum value
	 * 
	 * @param p
	 * @return
	 */
	public static int Maximo(double[] p) {
		// Strict > keeps the first index on ties; an empty array returns 0.
		int i = 0, pos = 0, n = p.length;

		for (i = 0; i < n; i++) {
			if (p[i] > p[pos])
				pos = i;
		}
		return pos;

	}

	/**
	 * Maximum value of the shorts
	 * 
	 * @param p
	 * @return
	 */
	public static int Maximo(short[] p) {
		// Returns the value, not the index; an empty array throws.
		int i = 0, pos = 0, n = p.length;

		for (i = 0; i < n; i++) {
			if (p[i] > p[pos])
				pos = i;
		}
		return p[pos];

	}


	/**
	 * Pitch period tracking over the whole signal.
	 */
	public static short[] PitchCompleto(short[] signal, AudioFormat format, int hopsize) {
		double fs = format.getSampleRate();

		int framesize = (3 * (int) Math.floor(fs / 100.0d));
		int n = signal.length - framesize;

		double sqCi = 0, sqC = 0;

		short[] p = new short[framesize];
		short[] periodT0n = new short[n];

		double[] ecj = new double[n];
		double[] difj = new double[n];
		double[] dj = new double[n];
		double[] R_p;

		int pos = 0, j = 1;

		double fmin = 75.0d;
		double fmax = 600.0d;

		// At 44100 Hz Min is lag 588 and Max is lag 73, giving 515 candidate lags.
		int Min = (int) Math.floor(fs / fmin);
		int Max = (int) Math.floor(fs / fmax);
		int idx_cc = (Min - Max);

		double[] Rp_opt = new double[idx_cc];

		while (pos < n) {
			System.arraycopy(signal, pos, p, 0, framesize);
			R_p = Corr(p);

			// The candidates start at lag Max, as periodT0n adds Max back; the normalised
			// correlation can peak at a long lag, so its maximum is no start.
			System.arraycopy(R_p, Max, Rp_opt, 0, idx_cc);
			periodT0n[j] = (short) (Maximo(Rp_opt) + Max);
			// Hasta la posición que eligio como mas probable de T0j

			for(int i=1;i<periodT0n[j]-1;i++, j++){
				sqCi = sqCi + Math.pow(signal[pos+i] - signal[pos+i+periodT0n[j]], 2.0);
				sqC = sqC + Math.pow(signal[pos+i], 2.0);
				
				difj[j] = Math.sqrt(sqCi);
				ecj[j] = Math.sqrt(sqC);
				
				dj[j] = Math.log10(ecj[j])-Math.log10(difj[j]);
			}

			pos += hopsize;
		}

		return periodT0n;

	}

	/**
	 * Pitch of one frame starting at offset. Returns the estimated F0 and
	 * 100 times the ratio of the frame energy to the energy of its difference
	 * with the shifted frame, or zeros when the correlation peak is out of
	 * range.
	 * 
	 * @param p
	 * @return
	 */
	public static short[] Pitch(short p[], AudioFormat format, int hopsize, int offset) {
		double fs = format.getSampleRate();

		// At 44100 Hz the frame is 3 * 588 + 1 = 1765 samples.
		int framesize = (3 * (int) Math.round(fs / 75) + 1);

		short[] w = new short[framesize];

		double[] R_p;

		double fmin = 75.0d;
		double fmax = 600.0d;

		int Min = (int) Math.floor(fs / fmin);
		int Max = (int) Math.floor(fs / fmax);
		int idx_cc = (Min - Max);
		int p_cc = 0;

		double[] Rp_opt = new double[idx_cc];

		double Ec = 0.0;
		double difEc = 0.0;

		short[] out = new short[2];

		// Only hopsize samples are copied, so offset + hopsize must fit in p and hopsize in w; the
		// rest of w stays zero.
		System.arraycopy(p, offset, w, 0, hopsize);
		R_p = Corr(w);
		p_cc = Maximo(R_p);

		// At 44100 Hz the 515 lags after the peak fit in R_p only when p_cc is below 1177;
		// otherwise both outputs are 0.
		if (p_cc + Max + idx_cc < R_p.length) {
			System.arraycopy(R_p, p_cc + Max, Rp_opt, 0, idx_cc);
			// A best lag of 200 samples at 44100 Hz gives 220 Hz after truncation.
			int T0 = Maximo(Rp_opt) + Max;
			short f0 = (short) (fs / T0);

			// The frame is compared with itself one period T0 later.
			for (int k = 1; k < T0 - 1; k++) {
				difEc += Math.pow((double) p[offset + k] - p[offset + k + T0], 2.0);
				Ec += Math.pow(p[offset + k], 2.0);
			}
			double difEcROOT = Math.sqrt(difEc);
			double ratio = Math.sqrt(Ec) / difEcROOT;

			out[0] = f0;
			out[1] = (short) (100.0d * ratio);
		} else {
			out[1] = 0;
			out[0] = 0;
		}

		return out;

	}

	/**
	 * Keeps bytes 0 and 1 of each 4-byte group as little-endian signed 16-bit, so 16-bit stereo
	 * yields the first channel.
	 */
	public static short[] byteToshort(byte[] array) {
		
		short[] arrayn = new short[array.length / 4];
		int i = 0;
		int j = 0;
		while (i < (array.length - 1)) {
			arrayn[j] = (short) ((array[i+1] & 255) << 8 | (array[i] & 255));
			i = i+4;
			j++;
		}

		return arrayn;
	}

	/**
	 * Convert the byte array to a double array
	 * 
	 * @param array
	 * @return
	 */
	public static double[] byteToDouble(byte[] array, int length) {
		// Scaled by 1/32768 into [-1, 1); length counts bytes and must be a multiple of 4.
		double[] arrayn = new double[length / 4];
		int i = 0;
		int j = 0;

		while (i < (length)) {
			arrayn[j] = (short) ((array[i + 1] & 255) << 8 | (array[i] & 255));

			arrayn[j] = arrayn[j] / 32768.0;
			i = i + 4;
			j++;

		}

		return arrayn;
	}

	/**
	 * Two bytes per sample, for 16-bit mono; length must be even.
	 */
	public static double[] byteToDouble2(byte[] array, int length) {
		double[] arrayn = new double[length / 2];
		int i = 0;
		int j = 0;

		while (i < (length)) {
			arrayn[j] = (short) ((array[i + 1] & 255) << 8 | (array[i] & 255));

			arrayn[j] = arrayn[j] / 32768.0;
			i = i + 2;
			j++;

		}

		return arrayn;
	}

	public static double[] FloatToDouble(float[] array) {
		double[] arrayn = new double[array.length];

		for (int i = 0; i < array.length; i++) {
			arrayn[i] = array[i];
		}

		return arrayn;
	}
	public static short[] grabar(int i, TargetDataLine line, AudioFormat format) throws LineUnavailableException {

		int byteBufferSize = i * 4;
		byte[] byteBuffer = new byte[byteBufferSize];

		line.open(format, byteBufferSize);
		line.start();
		line.read(byteBuffer, 0, byteBufferSize);
		line.stop();
		line.close();

		return byteToshort(byteBuffer);
	}

	public static void grabararchivo(String filename, double buff[]) throws IOException {
		File file = new File(filename);
		if (!file.exists())
			file.createNewFile();
		file.setWritable(true);

		Writer output = new BufferedWriter(new FileWriter(file));

		for (int i = 0; i < buff.length; i++) {
			output.write(String.valueOf(buff[i]) + "\n");
		}
		output.close();
	}

	public static boolean IsVoiced(double[] w, double th) {
		int i = 0;
		int n = w.length;
		double e = 0.0D;

		for (i = 0; i < n; i++)
			e += w[i] * w[i];

		e = e / n;

		if (e >= th)
			return true;

		return false;
	}

	public static double Mean(double[] s) {
		double sum = 0.0D;
		int i;
		for (i = 0; i < s.length; i++) {
			sum = sum + s[i];
		}

		sum = sum / s.length;

		return sum;
	}

	/**
	 * Keeps the span from the first 400-sample block with mean power above 0.0003 (RMS about
	 * 0.017) to the first later block below it, or to the end when none is.
	 */
	public static double[] Voiced(double[] x) {
		boolean flagstart = false;
		boolean flagend = false;
		double threshold = 0.0003D;
		int w = 400;
		int start = 0;
		int end = 0;
		int i = 0;
		int n = x.length - w;
		double[] temp = new double[w];

		double e = 0.0D;

		while (i < n) {
			System.arraycopy(x, i, temp, 0, w);

			e = 0.0D;
			for (int j = 0; j < w; j++) {
				e += (temp[j] * temp[j]);
			}
			e = e / w;

			if (e > threshold && flagstart == false) {
				start = i;
				flagstart = true;
			}
			if (e < threshold && flagstart == true && flagend == false) {
				end = i;
				flagend = true;
			}

			i += w;
		}
		// With no quiet block after the start, the voiced span runs to the end.
		if (flagstart && !flagend)
			end = x.length;
		double[] infile = new double[end - start];
		System.arraycopy(x, start, infile, 0, end - start);

		return infile;
	}

	/**
	 * Draws the image into a new RGB BufferedImage
	 * 
	 * @param image
	 * @return
	 */
	public static BufferedImage toBufferedImage(Image image) {
		// TYPE_INT_RGB drops alpha; an unloaded image reports width -1, which this constructor
		// rejects.
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D gc = bi.createGraphics();
		gc.drawImage(image, 0, 0, null);
		gc.dispose();

		return bi;
	}

	/**
	 * Copy the image
	 * @param source
	 * @return
	 */
	public static Image CopyImage(Image source) {
	    GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    GraphicsDevice graphicsDevice = environment.getDefaultScreenDevice();
	    GraphicsConfiguration configuration = graphicsDevice.getDefaultConfiguration();
	    int width = source.getWidth(null);
	    int height = source.getHeight(null);
	    Image target = configuration.createCompatibleImage(width, height);
	    Graphics g = target.getGraphics();
	    g.drawImage(source,0,0,null);
	    g.dispose();
	    return target;
	}

}
