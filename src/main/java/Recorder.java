/*
 * Captures audio through static Java Sound lines obtained from AudioSystem. start opens a 16-bit
 * stereo capture line and a matching playback line. It then runs a low-priority thread that
 * appends captured bytes to one large buffer until the next read would not fit or capture is
 * stopped. A separate short path opens a mono line and keeps only the newest bytes of each read.
 * SaveWav writes a mono 16-bit 44100 Hz WAV file from samples in [-1, 1].
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class Recorder {

	public Recorder() {

	}

	/**
	 * Must run before startshort. If getting or opening the line fails, the message is printed and
	 * shortLinea stays null, so the start call below throws NullPointerException.
	 */
	public static void initializestartshort() {
		shortLinea = null;
		int shortByteBufferSize = 88200; // byte size of the line buffer
		try {
			AudioFormat format = new AudioFormat(Globals.FrameRate, 16, 1, true, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class,
					format, shortByteBufferSize);
			shortLinea = (TargetDataLine) AudioSystem.getLine(info);
			shortLinea.open(format, shortByteBufferSize);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		shortTotalBuffer = new byte[256];
		shortLinea.start();
	}

	public static void startshort() {
		// Blocks until 1024 bytes, 512 mono 16-bit samples, are read, then copies the last 256
		// bytes, the newest 128 samples, into the window.
		int cantidad = shortLinea.read(shortBuffer, 0, 1024);
		System.arraycopy(shortBuffer, cantidad - shortTotalBuffer.length, shortTotalBuffer, 0, shortTotalBuffer.length);
	}

	/**
	 * Any LineUnavailableException is printed and not rethrown.
	 */
	public static void start() { // Prepara todo la primera vez

		Linea = null;
		try {
			AudioFormat format = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED, Globals.FrameRate, 16, 2, 4,
					Globals.FrameRate, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class,
					format, Globals.bufferlength * 2);
			Linea = (TargetDataLine) AudioSystem.getLine(info);
			Linea.open(format, Globals.bufferlength * 2);

			DataLine.Info saveinfo = new DataLine.Info(SourceDataLine.class,
					format, Globals.bufferlength * 2);

			m_sourceLine = (SourceDataLine) AudioSystem.getLine(saveinfo);
			m_sourceLine.open(format, Globals.bufferlength * 2);

		} catch (LineUnavailableException ex) {
			System.out.println(ex.getMessage());
		}

		// At the default settings this is 44100*20*2 = 1,764,000 bytes, 10 seconds of stereo
		// 16-bit audio at 176,400 bytes per second.
		TotalBuffer = new byte[Globals.totalbufferlength];

		Linea.start();
		while (!Linea.isOpen()) {
			Linea.start();
		}

		m_sourceLine.start();
		while (!m_sourceLine.isOpen()) {
		}
		m_sourceLine.start();

		// The flag, write index and done marker are reset before the thread starts, because its
		// loop tests the flag and writes from the index.
		Globals.record = true;
		idxTotalBuffer = 0;
		isdone = false;
		Audio = new ThreadAudio();
		TAudio = new Thread(Audio);
		TAudio.setPriority(Thread.MIN_PRIORITY);
		TAudio.start();
	}

	/**
	 * Clearing TAudio ends the capture loop at its next check. Lines are closed only while the
	 * capture line is open, so a second call does nothing more.
	 */
	public static void stop() {

			TAudio = null;
			if (Linea.isOpen()) {
				Linea.stop();
				Linea.close();
				m_sourceLine.stop();
				m_sourceLine.close();

				Globals.record = false;
			}
	}
	
	static class ThreadAudio implements Runnable {
		public ThreadAudio() {
		}

		@Override
		public void run() {

			// The non-short-circuit & evaluates all three tests; the loop exits when recording is
			// off, TAudio is cleared or the playback line is closed.
			while (Globals.record & (TAudio != null) & m_sourceLine.isOpen()) {

				int cantidad = Linea.read(Buffer, 0, 44100);

				// The test is strict. With 1,764,000 bytes, 39 reads fill 1,719,900, and the 40th
				// would reach exactly 1,764,000, so it is not copied and capture stops.
				if ((idxTotalBuffer + cantidad) < TotalBuffer.length) {
					System.arraycopy(Buffer, 0, TotalBuffer, idxTotalBuffer,
							cantidad);
					idxTotalBuffer = idxTotalBuffer + cantidad;
				} else { // termino la copia

					stop();
					// isdone becomes true only here, when the buffer limit ends capture, not when
					// stop is called from outside.
					isdone=true;
				}
			}
		}
	}
	
	/**
	 * Failures are printed and not thrown. A name without ".wav" gets it appended.
	 */
	public void SaveWav( double[] PCM, String namewav ){
		try{
			
			if( !namewav.endsWith(".wav"))
				namewav = namewav + ".wav";			
			
			DataOutputStream dataWav = new DataOutputStream( new FileOutputStream(namewav) );
			
			dataWav.writeBytes("RIFF");
			dataWav.write( intToByteArray( ( ( PCM.length * 2 ) + 0x24 ) ), 0, 4 ); // data body +44 bytes -8 bytes
			
			
			dataWav.writeBytes("WAVEfmt ");
			dataWav.write( intToByteArray( 0x10 ), 0, 4 );
			// Format code 1 is plain PCM.
			dataWav.write( shortToByteArray( (short) 1 ), 0, 2 );
			dataWav.write( shortToByteArray( (short) 1 ), 0, 2 );// 1 MONO // 2 STEREO
			dataWav.write( intToByteArray( 44100 ), 0, 4 );
			// The byte rate is 44100 samples times 2 bytes for mono 16-bit.
			dataWav.write( intToByteArray( ( 44100 * 2 ) ), 0, 4 );
				
			dataWav.write( shortToByteArray( (short) 2 ), 0, 2 );//NUMBER OF BYTES BY SLICE  SLICE = CHANNELS * ( BITSPERSAMPLES/8 )
			dataWav.write( shortToByteArray( (short) 16 ), 0, 2 );

			
			dataWav.writeBytes("data");
			// Example: 1000 samples give a 2000-byte data chunk, a RIFF size of 2036 and a
			// 2044-byte file.
			dataWav.write( intToByteArray( ( PCM.length * 2 ) ), 0, 4 );
			
			byte[] WaveData = new byte[PCM.length*2]; // size of sound
			
			for (int i=0;i<PCM.length;i++) 
			{
			     // Samples lie in [-1, 1]; 1.0 scales to 32768, which is clipped to 32767.
			     byte[] shortvalue = shortToByteArray((short)Math.min(PCM[i] * 32768, 32767)); 
			     WaveData[2*i] = shortvalue[0]; 
			     WaveData[2*i+1] = shortvalue[1]; 
			} 

			dataWav.write(WaveData, 0, WaveData.length);
			dataWav.close();
			
		    
		}catch(Exception e2)
		{
			System.out.println(e2);
		}
	}
		
	
	/**
	 * Little-endian, low byte first; 0x24 becomes 24 00 00 00.
	 */
	public static byte[] intToByteArray(int value) {         
		   return new byte[] {             
				                (byte)(value       & 0xff),             
				                (byte)(value >> 8  & 0xff),             
				                (byte)(value >> 16 & 0xff),             
				                (byte)(value >> 24 & 0xff) 
		   		             };     
		   }
	
	/**
	 * Little-endian. The short is sign-extended when shifted, and the mask keeps only the wanted
	 * byte, so (short)-2 gives FE FF.
	 */
	public static byte[] shortToByteArray(short value) {     
		    
		   return    new byte[] { (byte)(value & 0x00FF), (byte)((value >>> 8) & 0x00FF)};
		}

	/**
	 * Capture reads fill only the first 44100 bytes of this array per call.
	 */
	static byte Buffer[] = new byte[Globals.bufferlength];
	static byte TotalBuffer[] = new byte[Globals.totalbufferlength];
	static byte shortBuffer[] = new byte[Globals.bufferlength];
	static byte shortTotalBuffer[];
	/**
	 * Count of valid bytes in TotalBuffer, advanced only by the capture thread.
	 */
	static int idxTotalBuffer;
	private static Thread TAudio;
	static TargetDataLine Linea = null;
	static SourceDataLine m_sourceLine = null;
	static TargetDataLine shortLinea = null;
	static SourceDataLine shortm_sourceLine = null;
	static boolean isdone;
	
	private static Recorder.ThreadAudio Audio;
}
