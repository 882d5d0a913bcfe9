/*
 * Reads a list file named by the first argument, one audio file path per line, and prints a header
 * row followed by one fixed-width row of summary statistics per listed file. For each line a new
 * Analysis is created, Run is called on the path, and then calculatestatistics is called, before
 * its stat fields are read; the fields are read only after both calls. All output goes to standard
 * output.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BatchAnalysis {

	public static void main(String arg[]) {
		// With no argument, arg[0] throws ArrayIndexOutOfBoundsException before the header is
		// printed.
		File file = new File(arg[0]);
		Analysis s = null; 
		
		FileInputStream fstream = null;
		BufferedInputStream bstream = null;
		DataInputStream in = null;
		
		// Header widths match the row formats below: 30 characters for the name, then 24
		// six-character columns in the same order as the printed values.
		System.out.format(" %30s","FILENAME");
		System.out.format(" %6s","F0MIN");
		System.out.format(" %6s","F0MEAN");
		System.out.format(" %6s","F0MAX");
		System.out.format(" %6s","F0STF");
		System.out.format(" %6s","JITTR");
		System.out.format(" %6s","JITTA");
		System.out.format(" %6s","JRAP");
		System.out.format(" %6s","JPPQ5");
		System.out.format(" %6s","SHIMR");
		System.out.format(" %6s","SHIMA");
		System.out.format(" %6s","SRAP");
		System.out.format(" %6s","SPPQ5");
		System.out.format(" %6s","HNR");
		System.out.format(" %6s","SPI");
		System.out.format(" %6s","VTI");
		System.out.format(" %6s","SF");
		System.out.format(" %6s","A1A2");
		System.out.format(" %6s","A1A3");
		System.out.format(" %6s","A1A4");
		System.out.format(" %6s","sA1A2");
		System.out.format(" %6s","sA1A3");
		System.out.format(" %6s","sA1A4");
		System.out.format(" %6s","SpSl");
		System.out.format(" %6s%n","SNR");
		
		try {
			fstream = new FileInputStream(file);
			bstream = new BufferedInputStream(fstream);
			in = new DataInputStream(bstream);
			int counter = 0;
			// Each pass consumes one line, and the loop ends once the buffered stream reports no
			// bytes left.
			while (in.available() != 0) {
				String filename = in.readLine();
				// A fresh Analysis per file keeps one file's results out of the next row.
				s = new Analysis();
				s.Run(filename,null);
				s.calculatestatistics();
				
				System.out.format(" %30s",filename);
				System.out.format(" %6.2f",s.statf0min);
				System.out.format(" %6.2f",s.statf0mean);
				System.out.format(" %6.2f",s.statf0max);
				System.out.format(" %6.2f",s.statf0std);
				System.out.format(" %6.2f",s.statjittrmean);
				System.out.format(" %6.2f",s.statjittamean);
				System.out.format(" %6.2f",s.statjittrapmean);
				System.out.format(" %6.2f",s.statjittppq5mean);
				System.out.format(" %6.2f",s.statshimrmean);
				System.out.format(" %6.2f",s.statshimamean);
				System.out.format(" %6.2f",s.statshimrapmean);
				System.out.format(" %6.2f",s.statshimppq5mean);
				System.out.format(" %6.2f",s.statHNRmean);
				System.out.format(" %6.2f",s.statSPImean);
				System.out.format(" %6.2f",s.statVTImean);
				System.out.format(" %6.2f",s.statSpectralFluxmean);
				System.out.format(" %6.2f",s.statA1A2);
				System.out.format(" %6.2f",s.statA1A3);
				System.out.format(" %6.2f",s.statA1A4);
				System.out.format(" %6.2f",s.statslopeA1A2);
				System.out.format(" %6.2f",s.statslopeA1A3);
				System.out.format(" %6.2f",s.statslopeA1A4);
				// Only the last two columns use three decimals; all the others use two.
				System.out.format(" %6.3f",s.statSpectralSlope);
				System.out.format(" %6.3f",s.statSNR);
				System.out.println("");
			}
			fstream.close();
			bstream.close();
			in.close();
				
		} catch (Exception e) { // Catch exception if any
			e.printStackTrace();
		} finally {
			// The list file is closed also when a file's analysis throws.
			try {
				if (fstream != null)
					fstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
