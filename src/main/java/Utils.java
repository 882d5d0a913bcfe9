/*
 * Static helpers that draw numeric arrays into an off-screen image the size of a JLabel and then
 * install that image as the label's icon. The waveform plots stretch samples across the full width
 * around a horizontal centre line. The gradient plot turns values into green brightness. The
 * spectrogram plot rasterises value runs into a grid, fills gaps and removes each column's linear
 * trend. It then marks up to five peaks per column in red and writes column 1 to slice.txt. Every
 * method reads the label's current width and height, so the label must already be sized.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class Utils {

	/**
	 * start and end are pixel columns of a highlighted band, and -1 suppresses that marker.
	 */
	public static void PlotWaveformScaled(double wave[], JLabel label, int start, int end){
		
		double width = label.getWidth();
		double height = label.getHeight()/2;
		
		double peak = 0;

		Image img = label.createImage(label.getWidth(),label.getHeight());
		Graphics g = img.getGraphics();
				
		g.setColor(label.getBackground());
    	g.fillRect(1, 1, (int)width-1, (int)(height)*2-1);
    	g.setColor(Color.getHSBColor(0.166f, 1.00f, 0.9f));
    	// The band needs both bounds with end after start, while each edge line is drawn on its
    	// own.
    	if(start>-1&&end>start){
    		g.fillRect(start, 1, end-start, (int)height*2-1);
    	}
    	if(start>-1){
    		g.drawLine(start, 1, start, (int)height*2-1);
    	}
    	if(end>-1){
    		g.drawLine(end, 1, end, (int)height*2-1);
    	}
    	
		// Dividing by the largest absolute sample makes that sample reach the top or bottom edge.
		for (int i=0; i<wave.length; i++){
    		if(Math.abs(wave[i])>peak){peak = Math.abs(wave[i]);}
		}
		
		g.setColor(Color.BLACK);
		
		for (int i=0; i<wave.length-1; i++){
			// With width 200 and 5 samples the step is 50, so sample i lands at x=50i and the last
			// one at 200.
			int x1 = (int)(width/(wave.length-1)*i);
			int x2 = (int)(width/(wave.length-1)*(i+1));
			g.drawLine(x1, (int)(height-height/peak*wave[i]), x2, (int)(height-height/peak*wave[i+1]));
		}
    	
		ImageIcon imageIcon = new ImageIcon();
		imageIcon.setImage(img);
		label.setIcon(imageIcon);
		
	}
		public static void PlotGradient(double wave[], JLabel label){
		
		double width = label.getWidth();
		double height = label.getHeight();

		Image img = label.createImage(label.getWidth(),label.getHeight());
		Graphics g = img.getGraphics();
		
		for (int i=0; i<width; i++){
			// Each pixel column samples the array proportionally; with 11 values and width 100,
			// column 55 reads index 5.
			int index = (int)((wave.length-1)/width*i);
			if(wave[index] >= 0){
			g.setColor(Color.getHSBColor(0.33f, 1.00f, (float)wave[index]));
			} else {
				g.setColor(label.getBackground());				
			}
			// Skipping the first and last columns and rows leaves a background border.
			if(i>0&&i<width-1){g.drawLine(i, 1, i, (int)height-2);}
		}
    	
		ImageIcon imageIcon = new ImageIcon();
		imageIcon.setImage(img);
		label.setIcon(imageIcon);
		
	}
	
	/**
	 * Each spec[ix][i] becomes a horizontal run from starts[ix][i] to ends[ix][i], mapped from the
	 * range start to stop onto the label width.
	 */
	public static void PlotSpectrogram(double spec[][], int starts[][], int ends[][], JLabel label, int start, int stop){
		
		double width = label.getWidth();
		double height = label.getHeight();
		
		double[][] canvas = new double[label.getWidth()][label.getHeight()];
		double[][] detrended = new double[label.getWidth()][label.getHeight()];
		
		int[][] mask = new int[label.getWidth()][label.getHeight()];

		Image img = label.createImage(label.getWidth(),label.getHeight());
		Graphics g = img.getGraphics();
		
		for (int i=0; i<label.getWidth(); i++){
			for (int j=0; j<label.getHeight(); j++){
				// -1000 marks an empty cell, and where runs overlap the larger value wins.
				canvas[i][j] = -1000;
				mask [i][j] = 0;
			}
		}
		
		for (int ix=0; ix<spec.length; ix++){
			for (int i=0; i<spec[ix].length; i++){
				int x1 = (int)(width/(stop-start)*(starts[ix][i]-start));
				int x2 = (int)(width/(stop-start)*(ends[ix][i]-start));
				// Bins stack from the bottom: with height 100 and 10 bins, i=0 goes to row 99 and
				// i=9 to row 9.
				int y = (int)(height-height/spec[ix].length*i-1);
				for (int j=x1; j<x2; j++){
					if(spec[ix][i]>canvas[j][y]){canvas[j][y] = spec[ix][i];}
				}
			}
		}
		
		// fill unset cells with the mean of their vertical neighbours
		for (int i=0; i<canvas.length; i++){
			// The pass runs top-down, so a filled cell feeds the next one, and gaps taller than
			// one row are averaged with the -1000 sentinel.
			for (int j=1; j<canvas[i].length-1; j++){
				if(canvas[i][j] == -1000){canvas[i][j] = (canvas[i][j+1]+canvas[i][j-1])/2;}
			}
		}
		
		try{
			// Column 1 is written bottom row first; the second dump below overwrites this file.
			PrintStream out = new PrintStream(new FileOutputStream("slice.txt"));
			for (int j=0; j<label.getHeight(); j++){
				out.println(canvas[1][label.getHeight()-j-1]);
			}
			out.close();
		} catch (FileNotFoundException e){
			e.printStackTrace();
		}
		
		// remove the linear trend of each column (least squares fit)
		for (int i=0; i<canvas.length; i++){
			// For values 1, 3, 5 at rows 0 to 2 the fit gives a=2 and b=1, leaving all residuals
			// 0.
			double sx = 0;
			double sy= 0;
			double sxy = 0;
			double sx2 = 0;
			double n = 0;
			for (int j=0; j<canvas[i].length; j++){
				// Cells still at -1000 hold no value and stay out of the fit.
				if(canvas[i][j] == -1000){continue;}
				n++;
				sy+=canvas[i][j];
				sx+=j;
				sx2+=j*j;
				sxy+=j*canvas[i][j];
			}
			// a is the least-squares slope of cell value against row index and b its intercept.
			// detrended keeps the residual.
			double a = (sxy-sy*sx/n)/(sx2-sx*sx/n);
			double b = (sy-a*sx)/n;
			for (int j=0; j<canvas[i].length; j++){
				detrended[i][j]=canvas[i][j]-(a*j+b);
			}
		}
		
		try{
			// Rewrites slice.txt with raw and detrended values of column 1 side by side.
			PrintStream out = new PrintStream(new FileOutputStream("slice.txt"));
			for (int j=0; j<label.getHeight(); j++){
				out.println(canvas[1][label.getHeight()-j-1]+" "+detrended[1][label.getHeight()-j-1]);
			}
			out.close();
		} catch (FileNotFoundException e){
			e.printStackTrace();
		}
		
		// mark up to five strongest local maxima per column, masking their surroundings
		for (int i=0; i<canvas.length; i++){
			// Each pass takes the strongest unmasked strict local maximum of the residual.
			for (int p=0; p<5; p++){
				int peak = -1;
				for (int j=1; j<canvas[i].length-1; j++){
					if(
							mask[i][j-1] == 0&&
							mask[i][j] == 0&&
							mask[i][j+1] == 0&&
							detrended[i][j] > detrended[i][j-1]&&
							detrended[i][j] > detrended[i][j+1]
						){
						if(peak < 0){peak = j;}
						if(detrended[i][j] > detrended[i][peak])
						{peak = j;}
					}
							
				}
				if(peak>0){
					int b = peak-10; if(b < 0){b=0;}
					// The mask covers rows peak-10 to peak+9, and -2000 is written into canvas to
					// flag the peak.
					int e = peak+10; if(e>label.getHeight()-1){e=label.getHeight()-1;}
					for (int k=b; k<e; k++){mask[i][k]=1;}
					canvas[i][peak] = -2000;
				}
			}
		}

		
		for (int i=0; i<canvas.length; i++){
			for (int j=0; j<canvas[i].length; j++){
				// Values in 0..1 become grey, darker when larger; anything else, including the
				// -2000 flags, becomes a red dot.
				if(canvas[i][j]>= 0&&canvas[i][j]<=1){
						 g.setColor(Color.getHSBColor(0f, 0.00f, (float)(1-canvas[i][j])));
						 g.drawLine(i, j, i, j);
				} else {
						 g.setColor(new Color(1.0f, 0.0f, 0.0f));
					 g.fillOval(i-2, j-2, 5, 5);
				}
			}
		}
		
    	
		ImageIcon imageIcon = new ImageIcon();
		imageIcon.setImage(img);
		label.setIcon(imageIcon);
		
	}

	
	/**
	 * Like PlotWaveformScaled but with a fixed scale of 1, so only samples within -1..1 stay
	 * inside the label.
	 */
	public static void PlotWaveform(double wave[], JLabel label){
		
		double width = label.getWidth();
		double height = label.getHeight()/2;

		Image img = label.createImage(label.getWidth(),label.getHeight());
		Graphics g = img.getGraphics();
		
		
    	g.setColor(label.getBackground());
    	g.fillRect(1, 1, (int)width-1, (int)(height)*2-1);
    	g.setColor(Color.getHSBColor(0.166f, 1.00f, 0.9f));
		
		// With scale 1 and a half-height of 50, a sample of 0.5 lands at y=25.
		double scale = 1;
		
		g.setColor(Color.BLACK);
		for (int i=0; i<wave.length-1; i++){
			int x1 = (int)(width/(wave.length-1)*i);
    		int x2 = (int)(width/(wave.length-1)*(i+1));
			g.drawLine(x1, (int)(height-height/scale*wave[i]), x2, (int)(height-height/scale*wave[i+1]));
		}
    	
		ImageIcon imageIcon = new ImageIcon();
		imageIcon.setImage(img);
		label.setIcon(imageIcon);
		
	}
	
	
}
