/**
 * Plain data holder with no methods and no constructor logic: every array field starts null and
 * every number starts at zero until other code sets it. The fields are double arrays first, then
 * scalar doubles and ints, with four package-private fields at the end.
 */
public class Frame {
	public double s[];
	public double sfiltered[];
	public double szeroed[];
	public double sltas[];
	public double lpc[];
	public double lsf[];
	public double rfft[];
	public double ifft[];
	public double fft[];
	public double fftltas[];
	public double mfcc[];
	public double residual[];
	public double fftresidual[];
	
	public double f0;
	public double HNR; 
	public double SPI;
	public double VTI;
	public double SpectralFlux;
	public double jitter;
	public double jittr;
	public double jitta;
	public double jittrap;
	public double jittppq5;
	public double shimmer;
	public double shimr;
	public double shima;
	public double shimrap;
	public double shimppq5;
	public double peak;
	public int T0;
	public int[] T0c;
	public double acc[];
	public int nopitch;
		
	public double energy;
	public double energyvowel;
	public double e;
	public double voicing;
	public int start,end;

	String pho;
	int idxpho;
	double t;
	int idx;
	
	
}
