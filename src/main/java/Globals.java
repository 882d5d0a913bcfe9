/**
 * Process-wide mutable settings: the sample rate, buffer sizes in bytes, and the record flag that
 * stops the capture thread.
 */
public class Globals {
	public static boolean start = true;
	public static int DISPLAY_WIDTH = 800;
	public static int DISPLAY_HEIGHT = 600;
	public static int MAXMINUTES = 20;
	public static float FrameRate = 44100.0f;
	public static int shortbufferlength = 16384;
	public static int bufferlength = 44100 * MAXMINUTES * 2;
	public static int totalbufferlength = 44100 * MAXMINUTES * 2;
	public static boolean record = false;
}
