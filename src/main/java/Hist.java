/*
 * Holds one session record in nested inner-class holders and appends it to a binary file. The
 * record has a time of day, an app name, a session number, a word, four double arrays and a wav
 * name. Load methods set the fields and Read methods return them. The copy constructor goes
 * through both, and SaveHist writes every field in a fixed order.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Hist {
	
	
	public class campos{
		hour Hour;
		String AppName;
		int SesNumber;
		String Word;
		parameters Parameters;
		String WavName;
	}
		
	public class parameters{
		double [] Energy;
		double [] F0;
		double [] Duration;
		double [] Correct;		
	}
	
	public class hour{
		int Hour;
		int Minutes;
		int Seconds;
	}
	
	/**
	 * Built at construction; both constructors then attach its parameters and hour holders, so the
	 * Load and Read methods never see those holders null.
	 */
	campos hist = new campos();
	
	public Hist(){
		hist.Parameters = new parameters();
		hist.Hour = new hour();
	}
	
	/**
	 * Loads the word before the arrays, as the array loaders need it. Arrays are taken by
	 * reference, so the copy and the source share them.
	 */
	public Hist( Hist histcopia ){
		hist.Parameters = new parameters();
		hist.Hour = new hour();
		LoadHour(histcopia.ReadHour("Hour"),histcopia.ReadHour("Min"),histcopia.ReadHour("Sec"));
		LoadAppName(histcopia.ReadAppName());
		LoadSesNumber(histcopia.ReadSesNumber());
		LoadWord(histcopia.ReadWord());
		LoadEnergy(histcopia.ReadEnergy());		
		LoadF0(histcopia.ReadF0());		
		LoadDuration(histcopia.ReadDuration());	
		LoadCorrect(histcopia.ReadCorrect());	
		LoadWavName(histcopia.ReadWavName());	
	}
	
	public void LoadHour(int hora, int min, int sec){
		hist.Hour.Hour = hora;
		hist.Hour.Minutes = min;		
		hist.Hour.Seconds = sec;	
		}
	public void LoadAppName(String StorkName){
			
		hist.AppName = StorkName;		
	}
	public void LoadSesNumber(int SesNumber){
			
		hist.SesNumber = SesNumber;		
	}	
	public void LoadWord(String Word){
		
		hist.Word = Word;		
	}	
	/**
	 * The word must be loaded first, as its length is read here; the stored array is the caller's
	 * own reference. The three array loaders below follow the same rule.
	 */
	public void LoadEnergy(double[]Energy){
		hist.Parameters.Energy = new double[this.ReadWord().length()];
		hist.Parameters.Energy = Energy;		
	}	
	public void LoadF0(double[]F0){
		hist.Parameters.F0 = new double[this.ReadWord().length()];
		hist.Parameters.F0 = F0;		
	}	
	public void LoadDuration(double[]Duration){
		hist.Parameters.Duration = new double[this.ReadWord().length()];
		hist.Parameters.Duration = Duration;		
	}	
	public void LoadCorrect(double[]Correct){
		hist.Parameters.Correct = new double[this.ReadWord().length()];
		hist.Parameters.Correct = Correct;		
	}	
	public void LoadWavName(String WavName){	        
		hist.WavName = WavName;		
	}
	
	
	/**
	 * Takes the keys "Hour", "Min" and "Sec"; any other key returns 0, and a null key throws
	 * NullPointerException.
	 */
	public int ReadHour(String Hour){
		
			if(Hour.equals("Hour"))
				return hist.Hour.Hour;
			if(Hour.equals("Min"))
				return hist.Hour.Minutes;
			if(Hour.equals("Sec"))
				return hist.Hour.Seconds;
			return 0;
		}
	public String ReadAppName(){
			
			return hist.AppName;
		}
	public int ReadSesNumber(){
		
		return hist.SesNumber;
	}	
	public String ReadWord(){
		
		return hist.Word;
	}	
	public double[] ReadEnergy(){
		
			return hist.Parameters.Energy;		
	}	
	public double[] ReadF0(){
		
		return hist.Parameters.F0;		
	}	
	public double[] ReadDuration(){
		
		return hist.Parameters.Duration;		
	}	
	
	public double[] ReadCorrect(){
		
		return hist.Parameters.Correct;		
	}	
	public String ReadWavName(){
		
			return hist.WavName;
	}
	
	/**
	 * Appends one record, since the stream opens with append set. The layout is three big-endian
	 * ints, then the app name as a length byte followed by one byte per char, the session int, and
	 * the word in the same form. Then come the energy, F0, duration and correct arrays as 8-byte
	 * doubles with no length prefix, and last the wav name. Example: app "ab", word "sol", four
	 * arrays of 3 and wav "x.wav" give 12+3+4+4+96+6 = 125 bytes.
	 */
	public void SaveHist(String url)throws IOException{
		
		// Errors are printed and thrown on, and bytes already written remain in the file.
		DataOutputStream out = null;
		try{			 
			out = new DataOutputStream(new FileOutputStream(url, true));			
			out.writeInt(this.ReadHour("Hour"));
			out.writeInt(this.ReadHour("Min"));
			out.writeInt(this.ReadHour("Sec"));
			// writeByte keeps only the low 8 bits of the length, and writeBytes keeps only the low
			// byte of each char.
			out.writeByte(this.ReadAppName().length());
			out.writeBytes(this.ReadAppName());
			out.writeInt(this.ReadSesNumber());
			out.writeByte(this.ReadWord().length());
			out.writeBytes(this.ReadWord());
			
			double[] temporal = this.ReadEnergy();
			
			for(int i = 0; i < temporal.length ; i++ )
				out.writeDouble(temporal[i]);
			
			temporal = this.ReadF0();
			
			for(int i = 0; i < temporal.length ; i++ )
				out.writeDouble(temporal[i]);
			
			temporal = this.ReadDuration();
			
			for(int i = 0; i < temporal.length ; i++ )
				out.writeDouble(temporal[i]);
			
			temporal = this.ReadCorrect();
			
			for(int i = 0; i < temporal.length ; i++ )
				out.writeDouble(temporal[i]);
			
			out.writeByte(this.ReadWavName().length());
			out.writeBytes(this.ReadWavName());
			
		    out.close();
			}
			 catch(Exception e){System.out.println(e);
			 throw e;
			}
			 finally{if(out != null) out.close();}		
	}
	
}
