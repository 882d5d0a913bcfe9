/*
 * Measures the voice in a recorded word and scores its phones against stored per-word reference
 * statistics. Decoder force-aligns the audio to the given text with Sphinx and fills the phone
 * boundary fields, and DecoderConfidence then turns each phone's score into a mean per-frame gap
 * against an unconstrained pass. Run reads the audio and cuts it into overlapping frames. It then
 * takes pitch from a cache file or estimates it, and derives jitter, shimmer, HNR, spectra, SPI,
 * VTI, spectral flux, LTAS and SNR into each Frame. PhoneStats and Score read those frame values,
 * so Decoder must come before Run, and LoadReferences must come before Score.
 */
import edu.cmu.sphinx.decoder.search.Token;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.FloatData;
import edu.cmu.sphinx.frontend.util.AudioFileDataSource;
import edu.cmu.sphinx.jsgf.JSGFGrammarException;
import edu.cmu.sphinx.jsgf.JSGFGrammarParseException;
import edu.cmu.sphinx.jsgf.JSGFRuleGrammar;
import edu.cmu.sphinx.jsgf.parser.JSGFParser;
import edu.cmu.sphinx.jsgf.JSGFGrammar;
import edu.cmu.sphinx.linguist.HMMSearchState;
import edu.cmu.sphinx.linguist.SearchState;
import edu.cmu.sphinx.linguist.acoustic.Unit;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.util.props.ConfigurationManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Scanner;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JTextField;

//Program for acoustic analysis and automatic scoring of speech
public class Analysis
    {

    /**
     * Start time in seconds of each aligned phone, taken as the first sample of its first token's
     * data divided by the sample rate.
     */
    public double t1[];
    /**
     * Time in seconds of each phone's last emitting token; VoiceActivityDetection later makes each
     * t2 equal the next phone's t1.
     */
    public double t2[];
    public String pho[];
    /**
     * Number of non-silence phones found by Decoder, and the length of t1, t2, pho, frame1, frame2
     * and score.
     */
    public int npho;
    /**
     * Recognizer frame indices (token collect time divided by 10) bounding each phone; they index
     * framescore and framebestscore.
     */
    public int frame1[];
    public int frame2[];
    public double f0[];
    public double energy[];
    public double duration[];
    /**
     * Acoustic score of each phone's first token after Decoder, then replaced by DecoderConfidence
     * with a mean per-frame score difference.
     */
    public double score[];
    /**
     * Acoustic score of each emitting token on the forced-alignment path, indexed by recognizer
     * frame.
     */
    public double framescore[];
    public double framebestscore[];
    /**
     * Set by Framing to the length of the pre-emphasised signal.
     */
    int N; //number of signal samples
    /**
     * 2048 samples, about 46 ms at 44100 Hz; every frame, FFT and lookup table has this length.
     */
    public int WS; //window size
    public int NFFT; //fft size
    /**
     * Number of bits reversed for the FFT reorder; 2^11 equals WS, so the two must change
     * together.
     */
    int LOG2WS;
    /**
     * Number of low FFT bins used by DFT, HNR correlation and the MFCC filterbank.
     */
    public int WS2; //window size
    /**
     * Hop between frame starts in samples; Run resets it to the signal length divided by 400.
     */
    public int OV; //overlap between frames
    int NMFCC=13; //number of MFC coefficients
    /**
     * T0min and T0max are computed from FS when the object is built, so changing FS later leaves
     * the lag range unchanged.
     */
    public int FS=44100;//sampling frequency in Hertz
    double windowsize=0.025F; //window size in seconds
    double overlap=0.01F; //overlap in seconds
    /**
     * Triangular mel filter weights, one row per coefficient over WS2 bins, filled by InitMFCC.
     */
    double[][] HMFCC;
    double f0min=80; //fundamental frequency minimal value in Hertz
    double f0max=400; //fundamental frequency maximal value in Hertz
    /**
     * 44100/400 gives 110 samples, the shortest lag searched by PitchEstimation.
     */
    int T0min=(int)(FS/f0max); //minimal autocorrelation shift (fundamental period minimal value)
    /**
     * 44100/80 gives 551 samples; lags up to 550 are searched and autoc arrays are sized to it.
     */
    int T0max=(int)(FS/f0min); //maximal autocorrelation shift (fundamental period maximal value)
    //fft variables
    double cosine[];
    /**
     * cosine and sine hold one period sampled at WS points; crosses holds the bit-reversed index
     * of each position.
     */
    double sine[];
    int crosses[];
    public WavIO wavfile;
    public Frame frames[];
    /**
     * Start in seconds of the kept segment in the original file; zero unless
     * VoiceActivityDetection ran.
     */
    double offset;
    /**
     * One entry per line of refs.dat, indexed in the same order as words, so Score uses the
     * position of a word in words to find its reference.
     */
    Reference references[];
    /**
     * Per-phone scores written by Score, each in the open range 0 to 2 with 1 meaning the
     * reference mean.
     */
    public double scoreenergy[];
    public double scoref0[];
    public double scoreduration[];
    public double scorecorrect[];
    String[] words;
    public String wavfilename;
    /**
     * Whole-recording summaries filled by calculatestatistics, LTASParametersEstimation and
     * SNREstimation.
     */
    double statf0mean;
    double statf0std;
    double statf0min;
    double statf0max;
    double statf0st;
    double statT0mean;
    double statjittrmean;
    double statjittamean;
    double statjittrapmean;
    double statjittppq5mean;
    double statshimrmean;
    double statshimamean;
    double statshimrapmean;
    double statshimppq5mean;
    double statHNRmean;
    double statSPImean;
    double statVTImean;
    double statSpectralFluxmean;
    double statA1A2;
    double statA1A3;
    double statA1A4;
    double statslopeA1A2;
    double statslopeA1A3;
    double statslopeA1A4;
    double statSpectralSlope;
    double statSNR;
    
  /**
   * Sets the frame geometry before building the tables, because InitMFCC reads WS and WS2 and
   * InitFFT reads WS and LOG2WS.
   */
  public Analysis()    
    {
    WS=2048;
    WS2=512;
    NFFT=512;
    OV=256;
    LOG2WS=11;
    InitMFCC();
    InitFFT();
    }


/**
 * Fills words and references from two space-separated text files in the working directory, each
 * holding at most 57 entries. A failure in either read loop is printed, and loading stops at that
 * line, leaving the later entries null.
 */
public void LoadReferences()
//LOAD RERERENCU STATISTICS FROM FILE

    {
    String line;
    try
        {
        // words.lst gives one word per line; only the first space-separated token of each
        // non-empty line is kept.
        File wordsfile=new File("words.lst");
        words=new String[57];
        Scanner input=new Scanner(wordsfile);
        try
            {
            int i=0;
            while(input.hasNextLine())
                {
                line=input.nextLine();
                Scanner columns = new Scanner(line);
                columns.useDelimiter(" ");
                if(columns.hasNext())
                    {
                    words[i]=columns.next();
                    i++;
                    }
                }
           }
        catch(Exception ex){
            System.out.println(ex);
        }
        finally
            {
            input.close();
            }

        // Each refs.dat line holds a 1-based word number, the phone count, then nine fields per
        // phone.
        File f=new File("refs.dat");
        references=new Reference[57];
        input=new Scanner(f);
        try
            {
            int i=0;
            while(input.hasNextLine())
                {
                line=input.nextLine();
                Scanner columns = new Scanner(line);
                columns.useDelimiter(" ");
                if(columns.hasNext())
                    {
                    references[i]=new Reference();
                    // The file numbers words from 1, so 1 is subtracted to index words.
                    references[i].word=words[columns.nextInt()-1];
                    references[i].npho=columns.nextInt();
                    references[i].pho=new String[references[i].npho];
                    references[i].meanf0=new double[references[i].npho];
                    references[i].meanenergy=new double[references[i].npho];
                    references[i].meanduration=new double[references[i].npho];
                    references[i].meanscore=new double[references[i].npho];
                    references[i].stdf0=new double[references[i].npho];
                    references[i].stdenergy=new double[references[i].npho];
                    references[i].stdduration=new double[references[i].npho];
                    references[i].stdscore=new double[references[i].npho];
                    for(int j=0;j<references[i].npho;j++)
                        {
                        // The per-phone order is name, f0 mean and std, energy mean and std,
                        // duration mean and std, score mean and std.
                        references[i].pho[j]=columns.next();
                        references[i].meanf0[j]=columns.nextDouble();
                        references[i].stdf0[j]=columns.nextDouble();
                        references[i].meanenergy[j]=columns.nextDouble();
                        references[i].stdenergy[j]=columns.nextDouble();
                        references[i].meanduration[j]=columns.nextDouble();
                        references[i].stdduration[j]=columns.nextDouble();
                        references[i].meanscore[j]=columns.nextDouble();
                        references[i].stdscore[j]=columns.nextDouble();
                        }
                    i++;
                    }
                }
           }
            catch(Exception ex){
                System.out.println(ex);
                ex.printStackTrace();
            }
            finally
            {
            input.close();
            }
        } 
        catch(Exception ex){
            System.out.println(ex);
            ex.printStackTrace();
        }

    }



/**
 * Runs the full acoustic analysis of one file, using phone times already set by Decoder. Any
 * exception is printed and ends the run, with later measures left unset.
 */
public void Run(final String wavfilename, JTextField progress)
    {
    try{
        wavfile=new WavIO(wavfilename);//read audio file
        wavfile.read();
        this.wavfilename=wavfilename;
        // Tying the hop to the length gives about 400 hops for any file; for example, 88200
        // samples give OV 220.
        OV=wavfile.data.length/400;
        Framing();//create frames

        //FUNDAMENTAL FREQUENCY: read from file if available, otherwise estimate it
        File f=new File(this.wavfilename+".pitchxx");
        // read stays true only when the cache file opens; an I/O error while reading it still
        // counts as read.
        boolean read=false;
        try
            {
            final FileInputStream in = new FileInputStream(f);
            try
                {
                final BufferedInputStream buf = new BufferedInputStream(in);
                final DataInputStream din = new DataInputStream(buf);
                int i=0;
                while(din.available()!=0)
                    {
                    // The cache holds one integer period in samples per line, in frame order; a
                    // period of 0 marks an unvoiced frame.
                    frames[i].T0=Integer.valueOf(din.readLine());
                    // A period of 200 samples gives 44100/200 = 220.5 Hz.
                    if(frames[i].T0>0) frames[i].f0=FS/(double)frames[i].T0;
                    else frames[i].f0=0;
                    i++;
                    }
                in.close();
                buf.close();
                din.close();
                }
            catch(IOException e)
                {
                e.printStackTrace();
                }
            finally
                {
                in.close();
                }
            read=true;
            }
        catch(FileNotFoundException e)
            {
            read=false;
            }

        if(read==false)
            {
             // progress may be null, in which case no percentage is shown.
             PitchEstimation(progress); //estimate pitch automatically using autocorrelation method
             try
                {
                //write pitch data to file
                PrintStream p = new PrintStream( new FileOutputStream(this.wavfilename+".pitch") );
                // Writes one T0 per line in frame order, the same layout the cache reader parses.
                for(int i=0;i<frames.length;i++)
                   p.println(frames[i].T0);
                p.close();
                }
                catch (FileNotFoundException e)
                    {
                    e.printStackTrace();
                    }
            } 

        // Jitter, shimmer and HNR all read frames[i].T0, so they must follow the pitch stage.
        JitterEstimation();
        ShimmerEstimation();
        HNREstimation();

        //FFT anylysis whole signals, LTAS and residual
        for(int i=0;i<frames.length;i++)
             {
             // FFT must come first in each frame: it computes only while rfft is null, and FFTLTAS
             // and FFTResidual leave rfft set.
             FFT(i);
             FFTLTAS(i);
             FFTResidual(i);
             }
        SPIEstimation(); //Soprano Power Index parameter estimation
        VTIEstimation(); //Vocal Tract Index parameter estimation
        SpectralFluxEstimation(); //Spectral flux estimation
        LTASParametersEstimation(); //Long Term Avergage Spectra parameters estimation
        SNREstimation();//Signal to Noise ratio estimation

    }
    catch(Exception ex){
       System.out.println(ex);
       ex.printStackTrace();
    }

    }

//----------------------------------------------------------------------------------
public void RunNOASR(double[] data)
//acoustic analysis but no synchronisation with ASR
    
    {
    try{

        // The sample rate is taken as FS, and OV keeps its current value (256 from the
        // constructor unless Run changed it). Only FFT runs here, so fftltas and fftresidual stay
        // unset for VTI and LTAS.
        wavfile=new WavIO();
        wavfile.data=data;
        wavfile.samplerate=FS;
        Framing();//create frames

        // Passing null skips the progress display.
        PitchEstimation(null); //estimate pitch automatically using autocorrelation method

        JitterEstimation();
        ShimmerEstimation();
        HNREstimation();

        for(int i=0;i<frames.length;i++)
             {
             FFT(i); //compute spectrograms
             }
        SPIEstimation(); //Soprano Power Index parameter estimation
    }
    catch(Exception ex){
       System.out.println(ex);
       ex.printStackTrace();
    }

    }

//----------------------------------------------------------------------------------
public void Score(String word)
//mark the sung word

    {
        // The arrays are sized by npho from Decoder and stay all zero when word is not in words.
        scoref0=new double[npho];
        scoreenergy=new double[npho];
        scoreduration=new double[npho];
        scorecorrect=new double[npho];
        // When a word appears more than once, the last match wins because the loop does not stop.
        int iword=-1;
        for(int j=0;j<words.length;j++)
            {
            if(words[j].equals(word)) iword=j;
            }
        if(iword>-1)
            {
            // The log-f0 range starts from the first voiced phone, so the min and max come only
            // from phones with f0 above zero.
            double maxf0=0;
            double minf0=0;
            for(int i=0;i<npho;i++)
                {
                if(f0[i]>0)
                    {
                    maxf0=Math.log(f0[i]);
                    minf0=Math.log(f0[i]);
                    break;
                    }
                }
            for(int i=0;i<npho;i++)
                {
                if(f0[i]>0)
                    {
                    if(Math.log(f0[i])>maxf0) maxf0=Math.log(f0[i]);
                    if(Math.log(f0[i])<minf0) minf0=Math.log(f0[i]);
                    }
                }

            // Each measure becomes z = (value - mean)/(2·std) and then 2/(1+e^-z); for example,
            // energy at mean plus two std gives z = 1 and a score of about 1.46.
            for(int i=0;i<npho;i++)
                {
                double z=0;
                 //calculate score for the phoenemes f0
                 if(f0[i]>0)
                     {
                     // Phone f0 is placed on a 0..1 log scale within this word, so with phone f0
                     // of 200 and 400 Hz they map to 0 and 1 before comparison with the reference.
                     if(references[iword].stdf0[i]>0 && maxf0>minf0)
                        z=(((Math.log(f0[i])-minf0)/(maxf0-minf0))-references[iword].meanf0[i])/(2*references[iword].stdf0[i]);
                     // Unvoiced phones get the neutral score 1.
                     scoref0[i]=2.0/(1+Math.exp(-z));
                     }
                   else scoref0[i]=1;

                 //calculate score for the phoenemes energy
                z=(energy[i]-references[iword].meanenergy[i])/(2*references[iword].stdenergy[i]);
                scoreenergy[i]=2.0/(1+Math.exp(-z));

                 //calculate score for the phoenemes duration
                z=(duration[i]-references[iword].meanduration[i])/(2*references[iword].stdduration[i]);
                scoreduration[i]=2.0/(1+Math.exp(-z));

                 //calculate score for the phoeneme
                z=(score[i]/(2*references[iword].stdscore[i]));
                // Unlike the other measures, no reference mean is subtracted here; a score of 0
                // gives exactly 1.
                scorecorrect[i]=2.0/(1+Math.exp(-z));
                }
            }
    }

//----------------------------------------------------------------------------------
public void PhoneStats()
//calculate statistics for phones: mean F0, energy (root mean squared value of amplitude), duration

    {
        // Needs npho, t1, t2 and frames with f0, e and idxpho already set by Decoder, Framing and
        // pitch estimation.
        int[] num=new int[npho];
        f0=new double[npho];
        energy=new double[npho];
        duration=new double[npho];
        //aggregate f0 by phones
        for(int j=0;j<npho;j++)
            {
            num[j]=0;
            // Duration in milliseconds; t1 = 0.12 s and t2 = 0.30 s give 180 ms.
            duration[j]=1000.0*(t2[j]-t1[j]);
            }
        // Only voiced frames add to a phone's f0 mean; phones with none get 0.
        for(int j=0;j<frames.length;j++)
            {
            int ipho=frames[j].idxpho;
            if(frames[j].f0>0)
                {
                f0[ipho]+=frames[j].f0;
                num[ipho]++;
                }
            }
        for(int j=0;j<npho;j++)
            if(num[j]>0)
                {
                f0[j]=f0[j]/num[j];
                }
            else f0[j]=0;

        //aggregate energy by phones
        for(int j=0;j<npho;j++)
            num[j]=0;
        // Every frame adds to its phone's energy, so each phone's value is the RMS of its frame
        // energies.
        for(int j=0;j<frames.length;j++)
            {
            int ipho=frames[j].idxpho;
            energy[ipho]+=(frames[j].e*frames[j].e);
            num[ipho]++;
            }
        for(int j=0;j<npho;j++)
            {
            // A phone that no frame points to has num 0.
            energy[j]=Math.sqrt(energy[j]/num[j]);
            }
    }

//----------------------------------------------------------------------------------
    public void  Decoder(String wavfilename, String text) throws IOException,
            UnsupportedAudioFileException,JSGFGrammarException,JSGFGrammarParseException
        {
        // config.xml is loaded from the classpath next to this class and supplies the recognizer,
        // audio source and grammar.
        URL url = Analysis.class.getResource("config.xml");
        ConfigurationManager cm = new ConfigurationManager(url);
        Recognizer recognizer = (Recognizer) cm.lookup("recognizer");
        recognizer.allocate();
        // configure the audio input for the recognizer

        File wavfile=new File(wavfilename);
        AudioFileDataSource dataSource = (AudioFileDataSource) cm.lookup("audioFileDataSource");
        dataSource.setAudioFile(wavfile, null);

        JSGFGrammar jsgfGrammar = (JSGFGrammar) cm.lookup("jsgfGrammar");
        JSGFRuleGrammar ruleGrammar = jsgfGrammar.getRuleGrammar();
        // The grammar is reduced to the single rule "words" built from text, which forces the
        // recognizer to align the audio to that text.
        ruleGrammar.setRule("words", JSGFParser.ruleForJSGF(text), true);     
        ruleGrammar.setEnabled("words", true);
        jsgfGrammar.commitChanges();

        Result result = recognizer.recognize();
        // Pick the best token from all the active tokens
              
        if(result != null)
            {
            // The best final token's collect time sets the length of framescore, because the path
            // walked back from it reaches no later frame.
            Token token=result.getActiveTokens().getBestToken();
            framescore=new double[(int)(token.getCollectTime()/10)+1];
            // Walks back from the end, so each emitting token writes its acoustic score into its
            // own frame slot.
            while(token!=null)
                {
                if (token.isEmitting())
               framescore[(int)(token.getCollectTime()/10)]=token.getAcousticScore();
               token=token.getPredecessor();
                }

            // Second walk: repeatedly skips to the next emitting token, which ends a unit, then
            // finds where that unit began.
            Token currentToken=result.getBestToken();
            int i=0;
           // At most 20 units are stored per utterance.
           double[] t1_=new double[20];
           double[] t2_=new double[20];
           double[] tscore=new double[20];
           int[] iframe1=new int[20];
           int[] iframe2=new int[20];
           String[] pho_=new String[20];

           Token previousToken=null;
           while(currentToken!=null)
                {
                while(currentToken!=null && !isLastUnit(currentToken)) currentToken=currentToken.getPredecessor();
                if(currentToken==null) break;
                
                // The unit's time and frame come from its last emitting token, and findFirstToken
                // supplies the start.
                Unit currentUnit=getUnit(currentToken);
                double time = getTime(currentToken.getData());
                int iframe=(int)(currentToken.getCollectTime()/10);
                // A null start ends the walk, so any earlier units are dropped.
                previousToken=findFirstToken(currentToken);
                if(previousToken==null) break;
                double time2 = getTime(previousToken.getData());
                int iframe_prev=(int)(previousToken.getCollectTime()/10);
                if(!"SIL*".equals(currentUnit.getName()) && !"SIL".equals(currentUnit.getName())) //exclude silence
                {
                t1_[i]=time2;
                t2_[i]=time;
                iframe1[i]=iframe_prev;
                iframe2[i]=iframe;
                tscore[i]=previousToken.getAcousticScore();
                pho_[i]=currentUnit.getName();
                i++;
                }
                // Continues from the token before the unit's start so the next iteration finds the
                // preceding unit.
                currentToken=previousToken.getPredecessor();
                }
    
        // Units were collected from last to first, so the copy reverses them into time order.
        t1=new double[i];
        t2=new double[i];
        score=new double[i];
        pho=new String[i];
        frame1=new int[i];
        frame2=new int[i];

        for(int k=0;k<i;k++)
            {
            // With i = 3, k = 0 takes entry 2 and k = 2 takes entry 0.
            t1[k]=t1_[i-k-1];
            t2[k]=t2_[i-k-1];
            score[k]=tscore[i-k-1];
            pho[k]=pho_[i-k-1];
            frame1[k]=iframe1[i-k-1];
            frame2[k]=iframe2[i-k-1];
            }
        npho=i;
        }
        else
            {
            System.out.println(wavfilename+" can not be analyzed ...");
            }
        recognizer.deallocate();
    }
//----------------------------------------------------------------------------------
    public void  DecoderConfidence(String wavfilename, String text) throws IOException,
            UnsupportedAudioFileException,JSGFGrammarException,JSGFGrammarParseException
        {
        // Must follow Decoder, since it reads npho, frame1, frame2, score and framescore.
        URL url = Analysis.class.getResource("configoov.xml");
        ConfigurationManager cm = new ConfigurationManager(url);
        Recognizer recognizer = (Recognizer) cm.lookup("recognizer");
        recognizer.allocate();
        // configure the audio input for the recognizer

        File wavfile=new File(wavfilename);
        AudioFileDataSource dataSource = (AudioFileDataSource) cm.lookup("audioFileDataSource");
        dataSource.setAudioFile(wavfile, null);

        JSGFGrammar jsgfGrammar = (JSGFGrammar) cm.lookup("jsgfGrammar");
        JSGFRuleGrammar ruleGrammar = jsgfGrammar.getRuleGrammar();
        // The rule is fixed to "silence" under configoov.xml instead of the target text, giving a
        // reference pass that is not held to the words.
        ruleGrammar.setRule("words", JSGFParser.ruleForJSGF("silence"), true);
        ruleGrammar.setEnabled("words", true);
        jsgfGrammar.commitChanges();

        Result result = recognizer.recognize();
        // Pick the best token from all the active tokens
        if(result != null)
            {
            Token token=result.getActiveTokens().getBestToken();
            framebestscore=new double[(int)(token.getCollectTime()/10)+1];
            while(token!=null)
                {
                if (token.isEmitting())
               framebestscore[(int)(token.getCollectTime()/10)]=token.getAcousticScore();
               token=token.getPredecessor();
                }

           for(int i=0;i<npho;i++)
               {
               // Each phone score becomes the mean of framescore minus framebestscore over its
               // frames; frames 10 to 12 with differences -5, -3 and -1 give -3.
               score[i]=0;
               for(int j=frame1[i];j<=frame2[i];j++)
                   score[i]=score[i]+framescore[j]-framebestscore[j];
               score[i]=score[i]/(frame2[i]-frame1[i]+1);
               }

           }

        recognizer.deallocate();
    }

    /**
     * Returns the base unit of the HMM behind an HMM search state, otherwise null.
     */
    public Unit getUnit(Token token)
        {
        SearchState searchState = token.getSearchState();
        if (searchState instanceof HMMSearchState)
            {
            return ((HMMSearchState) searchState).getHMMState().getHMM().getBaseUnit();
            }
        return null;
        }

    /**
     * Decoder treats an emitting token as the end of a unit when walking backward.
     */
    public boolean isLastUnit(Token token)
        {
        return token.isEmitting();
        }

    /**
     * Moves back to the first token in HMM state 0, then keeps moving while its predecessor is
     * also in state 0. The result is the earliest token of that state-0 run, or null if none is
     * found.
     */
    public Token findFirstToken(Token token)
        {
        while((token!=null)&&(!isFirstUnit(token))) token=token.getPredecessor();
        while(token!=null && isFirstUnit(token.getPredecessor()))
            {
            token=token.getPredecessor();
            }
        return token;
        }

    /**
     * True only for a token sitting in state 0 of an HMM.
     */
    public boolean isFirstUnit(Token token)
        {
        SearchState searchState = token.getSearchState();
        if (searchState instanceof HMMSearchState)
            {
            return ((HMMSearchState) searchState).getHMMState().getState()==0;
            }
        else
            {
            return false;
            }
        }

    /**
     * Converts a token's feature data to seconds from its first sample number; with a sample rate
     * of 16000, sample 8000 gives 0.5 s.
     */
    public double getTime(Data data)
        {
        if (data == null)
            {
            throw new Error("No data saved in token");
            } 
        else if (!(data instanceof FloatData))
            {
            throw new Error("Expecting double data");
            } 
        else 
            {
            double startSampleNumber = ((FloatData) data).getFirstSampleNumber();
            double sampleRate = ((FloatData) data).getSampleRate();
            return startSampleNumber / sampleRate;
            }
        }


//----------------------------------------------------------------------------------
public void Framing()
        {
        // Needs wavfile data and samplerate, plus npho, t1, t2 and pho if frames are to carry
        // phone labels.
        int i=0;

        //filter signal (second order IIR low-pass)
        double[] a=new double[3];
        // Difference equation y[n] = Σ b[j]x[n-j] - Σ a[j]y[n-j], with a[0] = 1 left out; the
        // filtered copy feeds pitch estimation and HNR.
        double[] b=new double[3];
        double[] data_=new double[wavfile.data.length];
        a[0]=1;
        a[1]=-1.839116797325203;
        a[2]=0.8511283412459719;
        b[0]=0.003002885980192244;
        b[1]=0.006005771960384487;
        b[2]=0.003002885980192244;
        wavfile.datafiltered=new double[wavfile.data.length];
        // Samples before index 0 are treated as zero, so the first two outputs use fewer terms.
        for(int n=0;n<wavfile.data.length;n++)
            {
            wavfile.datafiltered[n]=0;
            for(int j=0;j<3;j++)
                {
                if(n-j>=0)
                    {
                    wavfile.datafiltered[n]+=b[j]*wavfile.data[n-j];
                    }
                }
         for(int j=1;j<3;j++)
             {
             if(n-j>=0)
                 {
                 wavfile.datafiltered[n]-=a[j]*wavfile.datafiltered[n-j];
                 }
             }
        }

        // The pre-emphasised signal replaces wavfile.data in place, so every later step and
        // repeated call sees the emphasised samples.
        double alpha=0.95;
        // data_[0] is never written and stays 0, so the first sample becomes 0.
        for(int n=1;n<wavfile.data.length;n++)  data_[n]=wavfile.data[n]-alpha*wavfile.data[n-1]; //pre-emphasis filtering
        for(int n=0;n<wavfile.data.length;n++)  wavfile.data[n]=data_[n]; //pre-emphasis filtering
        N=wavfile.data.length;
        // Counts frames as starts 0, OV, 2·OV, … below N-WS; with N 10000, WS 2048 and OV 256,
        // starts run 0..7936, giving 32 frames.
        int n_=0;
        for(int j=0;j<N-WS;j+=OV)
            {
            n_++;
            }
        frames=new Frame[n_];
        i=0;
        // Each frame reads WS samples from n, so frames overlap, while start and end mark only the
        // OV-sample hop.
        for(int n=0;n<N-WS;n+=OV)
            {
            frames[i]=new Frame();
            frames[i].s=new double[WS];
            frames[i].sfiltered=new double[WS];
            frames[i].szeroed=new double[WS];
            frames[i].start=n;
            frames[i].end=n+OV;
            double time_=(double)n/wavfile.samplerate;
            frames[i].idx=n+(int)(offset*wavfile.samplerate); //global frame index in the original file
            frames[i].t=time_+offset; //global frame time in the original file
            //find to set the phone index
            for(int j=0;j<this.npho;j++)
                {
                // A frame is labelled by the phone whose [t1,t2) interval holds the frame start;
                // if intervals overlap, the last one wins.
                if(time_>=this.t1[j] && time_<this.t2[j])
                    {
                    frames[i].pho=this.pho[j];
                    frames[i].idxpho=j;
                    }
                }
            //estimate the frame mean
            double s_=0;
            // The frame mean is removed from s, szeroed and sltas, but not from sfiltered.
            for(int j=0;j<WS;j++) s_=s_+wavfile.data[n+j];
            s_=s_/WS;
            frames[i].e=0;
            for(int j=0;j<WS;j++)
                {
                frames[i].s[j]=wavfile.data[n+j]-s_;
                frames[i].sfiltered[j]=wavfile.datafiltered[n+j];
                // The 32768 factor moves the sum into 16-bit sample units before the RMS below.
                frames[i].e+=frames[i].s[j]*frames[i].s[j]*32768.0*32768.0;
                }
            // Only the first NFFT of WS samples get a Gaussian taper centred at NFFT/2; at its
            // ends the weight is e^-3.125, about 0.044, and the rest of szeroed stays zero.
            for(int j=0;j<NFFT;j++) frames[i].szeroed[j]=(wavfile.data[n+j]-s_)*Math.exp(-0.5*(2.5*(j-NFFT/2)/(NFFT/2))*(2.5*(j-NFFT/2)/(NFFT/2)));
            // The LTAS frame takes the same taper over all WS samples, centred at WS/2.
            frames[i].sltas=new double[WS];
            for(int j=0;j<WS;j++) frames[i].sltas[j]=(wavfile.data[n+j]-s_)*Math.exp(-0.5*(2.5*(j-WS/2)/(WS/2))*(2.5*(j-WS/2)/(WS/2)));
            // RMS over the WS samples in 16-bit units.
            frames[i].e=Math.sqrt(frames[i].e/WS);
            // Order-48 predictor from the frame's mean-removed samples; lpc stays null for an
            // all-zero frame.
            LPC(i,48);
            i++;
    }

    //estimate LPC residuals
    wavfile.residual=new double[wavfile.data.length];
    // Each hop is inverse-filtered with its own frame's predictor, computing x[k] + Σ
    // lpc[m]·x[k-m-1]. Frame 0's hop is skipped and stays zero.
    for(int j=1;j<frames.length;j++)
        {
        for(int k=frames[j].start;k<frames[j].end;k++)
            {
            wavfile.residual[k]=wavfile.data[k];
            if(frames[j].lpc!=null)
                for(int m=0;m<frames[j].lpc.length;m++)
                     {
                     // Only previous samples with index above 0 enter the sum.
                     if(k-m-1>0)
                          {
                          wavfile.residual[k]=wavfile.residual[k]+wavfile.data[k-m-1]*frames[j].lpc[m];
                          }
                     }
            }
        }

    // Copies just the frame's OV-sample hop into a WS-long array, with the rest left zero for
    // FFTResidual.
    for(int j=0;j<frames.length;j++)
        {
        frames[j].residual=new double[WS]; //extract frame length of the residual
        for(int k=frames[j].start;k<frames[j].end;k++)
            frames[j].residual[k-frames[j].start]=wavfile.residual[k];
        }
    }
//----------------------------------------------------------------------------------
public void VoiceActivityDetection()
        {
        // Keeps samples from the first phone's start to OV samples past the last phone's end time;
        // it must run after Decoder and before Framing.
        int j=(int)(t1[0]*wavfile.samplerate);
        int k=(int)(t2[npho-1]*wavfile.samplerate)+OV;
        if(k>wavfile.data.length) k=wavfile.data.length;
        double[] data=new double[k-j];
        for(int i=j;i<k;i++) data[i-j]=wavfile.data[i];
        wavfile.data=data;
        //time offset of the kept segment in the original file
        offset=(double)j/wavfile.samplerate;
        // A first phone at 0.5 s with 44100 Hz gives j = 22050 and offset 0.5, so every phone time
        // moves 0.5 s earlier.
        for(int i=0;i<npho;i++)
            {
            this.t1[i]=this.t1[i]-offset;
            this.t2[i]=this.t2[i]-offset;
            }
        // Closes the gaps between phones so that every frame in the kept range falls inside some
        // phone interval.
        for(int i=0;i<npho-1;i++) this.t2[i]=this.t1[i+1];
    }

//----------------------------------------------------------------------------------
    public void LPC(int frame, int order)
    //- Estimate LPC coefficients using the Levinson recursion and autocorrelation method
    {
        // Sized to the frame, but autocorr fills only lags 0..order.
        double[] coef=new double[frames[frame].s.length];
        // wld reads lags 0..order, so order+1 lags are filled.
        autocorr(frames[frame].s,coef,order+1);
        // wld returns null when lag 0 is zero, and Framing then leaves that hop unfiltered.
        frames[frame].lpc=wld(coef, order);
    }

    /**
     * Builds the bit-reversal permutation and the twiddle tables used by FFT, FFTLTAS, FFTResidual
     * and IFFT.
     */
    void InitFFT()
        {
        cosine=new double[WS];
        sine=new double[WS];
        crosses=new int[WS];
        int ii,ij;
        for(int m=0;m<WS;m++)
            {
            // Reverses the low LOG2WS bits of m; for example, with 11 bits m = 1 gives 1024 and m
            // = 3 gives 1536.
            ij=m;
            ii=0;
            for(int k=1;k<=LOG2WS;k++)
                {
                ii=ii+ii;
                if((ij&1)==1) ii=ii|1;
                ij=ij/2;
                }
            crosses[m]=ii;
            }

        // InitDFT rebuilds the same two tables without crosses.
        for(int m=0;m<WS;m++)
            {
            sine[m]=Math.sin(2*Math.PI*m/WS);
            cosine[m]=Math.cos(2*Math.PI*m/WS);
            }
        }


    /**
     * Radix-2 decimation-in-time transform of szeroed into rfft, ifft and the magnitude array fft.
     * It computes only once per frame, so a later call, such as the one from MFCC, reuses fft.
     */
    void FFT(int i)
    //- Calculate the FFT (Fast Fourier Transform) from the signal s
    //- The size of  FFT is equal to the signal size
    {
        double co,si,real,imag;
        int i1,j,j1,m2,k,ii;
        if(frames[i].rfft==null)
        {
            frames[i].rfft=new double[WS];
            frames[i].ifft=new double[WS];
            frames[i].fft=new double[WS];
            for(k=0;k<WS;k++)
            {
                // Loading in bit-reversed order lets the butterflies below write their results in
                // natural order in place.
                frames[i].rfft[k]=frames[i].szeroed[crosses[k]];
                frames[i].ifft[k]=0;
           }
            int n=WS;
            m2=1;
            // n halves each stage (groups left) and m2 doubles (butterfly span), so the stages run
            // log2(WS) = 11 times.
            while (n!=1)
                {
                n/=2;
                k=0;
                for(ii=1;ii<=n;ii++)
                    {
                    j=k+m2;
                    i1=0;
                    for(j1=1;j1<=m2;j1++)
                        {
                        // Twiddle index i1 advances by n, giving angle 2π·j1·n/WS; this product
                        // multiplies by cos θ - i·sin θ.
                        co=cosine[i1];
                        si=sine[i1];
                        real = co * frames[i].rfft[j] + si *
                               frames[i].ifft[j];
                        imag = -si * frames[i].rfft[j] + co *
                               frames[i].ifft[j];
                        frames[i].rfft[j]=frames[i].rfft[k]-real;
                        frames[i].ifft[j]=frames[i].ifft[k]-imag;
                        frames[i].rfft[k] += real;
                        frames[i].ifft[k] += imag;
                        k++;
                        j++;
                        i1 += n;
                        }
                    k=j;
                    }
                m2+=m2;
                }
            // Magnitudes are scaled by 1/√WS.
            for(k=0;k<WS;k++)
                 frames[i].fft[k]=Math.sqrt((frames[i].rfft[k]*frames[i].rfft[k]+
                                        frames[i].ifft[k]*frames[i].ifft[k])/(WS));
        }
   }

/**
 * Same transform as FFT applied to sltas, with magnitudes in fftltas; it overwrites rfft and ifft.
 */
void FFTLTAS(int i)
    //- Calculate the FFT (Fast Fourier Transform) from the LTAS windowed signal
    //- The size of  FFT is equal to the signal size
    {
        double co,si,real,imag;
        int i1,j,j1,m2,k,ii;
        // Clearing fftltas first makes every call recompute.
        frames[i].fftltas=null;
        if(frames[i].fftltas==null)
        {
            frames[i].rfft=new double[WS];
            frames[i].ifft=new double[WS];
            frames[i].fftltas=new double[WS];
            for(k=0;k<WS;k++)
            {
                frames[i].rfft[k]=frames[i].sltas[crosses[k]];
                frames[i].ifft[k]=0;
           }
            int n=WS;
            m2=1;
            while (n!=1)
                {
                n/=2;
                k=0;
                for(ii=1;ii<=n;ii++)
                    {
                    j=k+m2;
                    i1=0;
                    for(j1=1;j1<=m2;j1++)
                        {
                        co=cosine[i1];
                        si=sine[i1];
                        real = co * frames[i].rfft[j] + si *
                               frames[i].ifft[j];
                        imag = -si * frames[i].rfft[j] + co *
                               frames[i].ifft[j];
                        frames[i].rfft[j]=frames[i].rfft[k]-real;
                        frames[i].ifft[j]=frames[i].ifft[k]-imag;
                        frames[i].rfft[k] += real;
                        frames[i].ifft[k] += imag;
                        k++;
                        j++;
                        i1 += n;
                        }
                    k=j;
                    }
                m2+=m2;
                }
            for(k=0;k<WS;k++)
                 frames[i].fftltas[k]=Math.sqrt((frames[i].rfft[k]*frames[i].rfft[k]+
                                        frames[i].ifft[k]*frames[i].ifft[k])/(WS));
        }
   }

/**
 * Same transform on the frame's LPC residual, with magnitudes in fftresidual, computed once per
 * frame.
 */
void FFTResidual(int i)
    //- Calculate the FFT (Fast Fourier Transform) from the LPC residual
    //- The size of  FFT is equal to the signal size
    {
        double co,si,real,imag;
        int i1,j,j1,m2,k,ii;
        if(frames[i].fftresidual==null)
        {
            frames[i].rfft=new double[WS];
            frames[i].ifft=new double[WS];
            frames[i].fftresidual=new double[WS];
            for(k=0;k<WS;k++)
            {
                // Needs frames[i].residual from Framing.
                frames[i].rfft[k]=frames[i].residual[crosses[k]];
                frames[i].ifft[k]=0;
           }
            int n=WS;
            m2=1;
            while (n!=1)
                {
                n/=2;
                k=0;
                for(ii=1;ii<=n;ii++)
                    {
                    j=k+m2;
                    i1=0;
                    for(j1=1;j1<=m2;j1++)
                        {
                        co=cosine[i1];
                        si=sine[i1];
                        real = co * frames[i].rfft[j] + si *
                               frames[i].ifft[j];
                        imag = -si * frames[i].rfft[j] + co *
                               frames[i].ifft[j];
                        frames[i].rfft[j]=frames[i].rfft[k]-real;
                        frames[i].ifft[j]=frames[i].ifft[k]-imag;
                        frames[i].rfft[k] += real;
                        frames[i].ifft[k] += imag;
                        k++;
                        j++;
                        i1 += n;
                        }
                    k=j;
                    }
                m2+=m2;
                }
            for(k=0;k<WS;k++)
                 frames[i].fftresidual[k]=Math.sqrt((frames[i].rfft[k]*frames[i].rfft[k]+
                                        frames[i].ifft[k]*frames[i].ifft[k])/(WS));
        }
   }

//----------------------------------------------------------------------------------
    void IFFT(int i)
    //- Calculate the IFFT (Inverse Fast Fourier Transform) from the signal s
    //- The size of IFFT is equal to the signal size
    {
        double co,si,real,imag;
        int i1,j,j1,m2,k,ii;
        // Starts both arrays as new zeroed arrays rather than taking an existing spectrum.
        frames[i].rfft=new double[WS];
        frames[i].ifft=new double[WS];
        int n=WS;
        m2=1;
        while (n!=1)
            {
            n/=2;
            k=0;
            for(ii=1;ii<=n;ii++)
               {
               j=k+m2;
               i1=0;
               for(j1=1;j1<=m2;j1++)
                     {
                     co=cosine[i1];
                     // The negated sine gives the conjugate twiddle of the forward transform.
                     si=-sine[i1];
                     real = co * frames[i].rfft[j] + si * frames[i].ifft[j];
                     imag = -si * frames[i].rfft[j] + co * frames[i].ifft[j];
                     frames[i].rfft[j]=frames[i].rfft[k]-real;
                     frames[i].ifft[j]=frames[i].ifft[k]-imag;
                     frames[i].rfft[k] += real;
                     frames[i].ifft[k] += imag;
                     k++;
                     j++;
                     i1 += n;
                    }
                 k=j;
              }
            m2+=m2;
            }
    }

//----------------------------------------------------------------------------------
public void InitDFT()
    {
    // Same cosine and sine tables as InitFFT, without the bit-reversal table.
    cosine=new double[WS];
    sine=new double[WS];
    for(int k=0;k<WS;k++)
        {
        cosine[k]=Math.cos(2*Math.PI*k/(WS));
        sine[k]=Math.sin(2*Math.PI*k/(WS));
        }
}
//----------------------------------------------------------------------------------
public void DFT(int frame)

{
//calculate only the first WS2 frequency bins
frames[frame].rfft=new double[WS2]; //real part of the DFT
frames[frame].ifft=new double[WS2]; //imaginary part of the DFT

// Direct O(WS·WS2) sum over the mean-removed frame s for bins 0..WS2-1.
for(int k=0;k<WS2;k++)
    {
    frames[frame].rfft[k]=0;
    frames[frame].ifft[k]=0;
    for(int i=0;i<WS;i++)
        {
        // Taking i·k modulo WS keeps the table index in range, as the tables hold one full period;
        // for example, i = 1500 and k = 3 give 404.
        int m=(i*k)%WS;
        frames[frame].rfft[k]=frames[frame].rfft[k]+frames[frame].s[i]*cosine[m];
        frames[frame].ifft[k]=frames[frame].ifft[k]+frames[frame].s[i]*sine[m];
        }
   }
}

//----------------------------------------------------------------------------------
    public void InitMFCC()
    //Ititialize filterbank frequency response
{
// Splits 0..2840 mel into NMFCC equal slices, converts each edge with f = 700(e^(mel/1127) - 1)
// and scales by WS/FS to get FFT bins.
HMFCC=new double[NMFCC][WS2];
for(int i=0;i<NMFCC;i++)
    {
    //melfrequency
    double fstart=700.0*(Math.exp(2840.0F/NMFCC*i/1127.0F)-1)/FS*WS; //starting bin of the coefficient filterbank
    // For i = 0 the slice ends at about 218 mel, or 150 Hz, which is bin 6.95; the top edge at
    // 2840 mel is about 8000 Hz, or bin 371, below WS2.
    double fend=700.0*(Math.exp(2840.0F/NMFCC*(i+1)/1127.0F)-1)/FS*WS; //finishing bin of the coefficient filterbank
    int fstartint=(int)fstart;
    int fendint=(int)fend;
    // Each filter is a triangle rising from the start bin to the centre bin and falling to the end
    // bin; for i = 0 that is bins 0, 3 and 6.
    int fcenterint=(int)((fstart+fend)/2.0);
    for(int j=0;j<WS2;j++)
       if(j<fstartint || j>fendint) HMFCC[i][j]=0;
       else
           {
           if(j>=fstartint && j<=fcenterint)
               HMFCC[i][j]=(double)(j-fstartint)/(fcenterint-fstartint);
           else HMFCC[i][j]=(double)(fendint-j)/(fendint-fcenterint);
           }
    }
}

//----------------------------------------------------------------------------------
    public void MFCC(int frame)
        //- Calculate the MFCC
{
double[] fftmelfrequency=new double[NMFCC];
// Reuses fft when the frame was already transformed.
FFT(frame);
for(int i=0;i<NMFCC;i++)
    {
    fftmelfrequency[i]=0;
    for(int j=0;j<WS2;j++)
        fftmelfrequency[i]=fftmelfrequency[i]+frames[frame].fft[j]*HMFCC[i][j];
    // Log of each mel band energy, then a DCT-II over the NMFCC bands to give the coefficients.
    fftmelfrequency[i]=Math.log(fftmelfrequency[i]);
   }
frames[frame].mfcc=new double[NMFCC];
for(int i=0;i<NMFCC;i++)
    {
    frames[frame].mfcc[i]=0;
    for(int m=0;m<NMFCC;m++)
        frames[frame].mfcc[i]+=fftmelfrequency[m]*Math.cos(Math.PI*i*(m+0.5F)/NMFCC);
    }
// Overwrites the energy Framing set with a plain RMS of s without the 16-bit scaling.
frames[frame].e=0;
for (int i=0;i<frames[frame].s.length;i++)
    frames[frame].e=frames[frame].e+frames[frame].s[i]*frames[frame].s[i];
frames[frame].e=Math.sqrt(frames[frame].e/frames[frame].s.length);
}

//----------------------------------------------------------------------------------
    public void PitchAutocorrelation(int i, int Tmin, int Tmax)
    //- Estimate the fundamental period T0 (lag that maximizes the autocorrelation function)
{
    //estimate autocorrelation
    double[] autoc=new double[WS2];
    // Produces three period candidates per frame in T0c with costs in acc, the input
    // PitchEstimationViterbi expects. autoc has WS2 entries, so Tmax may be at most 512.
    double meanj=0,mean=0;
    double std=0,stdj=0;
    int maxindex=Tmin;
    // For each lag j, correlates the first j samples with the next j samples after removing each
    // block's own mean and std, giving a value in -1..1.
    for(int j=Tmin;j<Tmax;j++)
        {
        mean=0;
        meanj=0;
        std=0;
        stdj=0;
        for(int k=0;k<j;k++)
           {
           mean=mean+frames[i].s[k];
           std=std+frames[i].s[k]*frames[i].s[k];
           meanj=meanj+frames[i].s[k+j];
           stdj=stdj+frames[i].s[k+j]*frames[i].s[k+j];
           }
        mean=mean/j;
        std=Math.sqrt(std/j-mean*mean);
        meanj=meanj/j;
        stdj=Math.sqrt(stdj/j-meanj*meanj);
        autoc[j]=0;
        for(int k=0;k<j;k++)
           autoc[j]=autoc[j]+(frames[i].s[k]-mean)/std*((frames[i].s[k+j]-meanj)/stdj);
        autoc[j]=autoc[j]/j;
        if(autoc[j]>autoc[maxindex]) maxindex=j;
        }

    //normalise
    double maxval=autoc[maxindex];
    for(int j=Tmin;j<Tmax;j++)
           {
           autoc[j]=autoc[j]/maxval;
           }
    // voicing is the energy of the one-period difference at the best lag divided by the signal
    // energy; below 0.1 the frame counts as periodic.
    double err=0,sum=0;
    for(int j=0;j<maxindex;j++)
        {
        err=err+(frames[i].s[j]-frames[i].s[j+maxindex])*(frames[i].s[j]-frames[i].s[j+maxindex]);
        sum=sum+frames[i].s[j]*frames[i].s[j];
        }
    double voicing=err/sum;
    frames[i].voicing=voicing;
    //evaluation of the estimated T0
    frames[i].T0c=new int[3] ;
    frames[i].acc=new double[3];
    if(voicing<0.1)
        {
        // After normalising by the peak, 1 - autoc is 0 at the best lag, so lower cost means
        // stronger periodicity.
        for(int j=Tmin;j<Tmax;j++) autoc[j]=(1-autoc[j]);
        frames[i].T0c[1]=maxindex;
        frames[i].acc[1]=autoc[frames[i].T0c[1]];
        //find local minimum in the correlation function
        int minindex=Tmin;
        // T0c[2] is the best lag under 0.75 times the main lag, such as 110..149 when the main lag
        // is 200.
        for(int j=Tmin;j<maxindex*0.75;j++)
            if(autoc[j]<autoc[minindex]) minindex=j;
        frames[i].T0c[2]=minindex;
        frames[i].acc[2]=autoc[frames[i].T0c[2]];
        //find min highest frquency index
        minindex=Tmax-1;
        // T0c[0] is the best lag from 1.5 times the main lag upward, such as 300..Tmax-1 when the
        // main lag is 200.
        for(int j=(int)(maxindex*1.5);j<Tmax;j++)
            if(autoc[j]<autoc[minindex]) minindex=j;
        frames[i].T0c[0]=minindex;
        frames[i].acc[0]=autoc[frames[i].T0c[0]];
        }
   else
        {
        // Aperiodic frames get three zero candidates with the highest cost 1.
        for(int j=Tmin;j<Tmax;j++) autoc[j]=1;
        frames[i].T0c[0]=0;
        frames[i].T0c[1]=0;
        frames[i].T0c[2]=0;
        frames[i].acc[0]=1;
        frames[i].acc[1]=1;
        frames[i].acc[2]=1;
        }
}

//----------------------------------------------------------------------------------
public void SPIEstimation()
    //Compute the Soprano Power Index (SPI)
    {
    // Needs fft from FFT for every frame.
    int n=frames.length;
    //compute SPI for each frame
    for(int i=0;i<n;i++)
        {
        // Bin for a frequency is f·len/FS; with len 2048, 70, 1600 and 4500 Hz give bins 3, 74 and
        // 208.
        int fmin=(int)((double)frames[i].fft.length/FS*70);
        int fmax=(int)((double)frames[i].fft.length/FS*1600);
        int fmin1=(int)((double)frames[i].fft.length/FS*1600);
        int fmax1=(int)((double)frames[i].fft.length/FS*4500);
        double energy=0;
        for(int j=fmin;j<fmax;j++)
            energy=energy+frames[i].fft[j]*frames[i].fft[j];
        double energy1=0;
        for(int j=fmin1;j<fmax1;j++)
            energy1=energy1+frames[i].fft[j]*frames[i].fft[j];
        // SPI is the dB ratio of 70–1600 Hz energy to 1600–4500 Hz energy, or 0 when either band
        // is empty.
        if(energy>0 && energy1>0)
            frames[i].SPI=10*Math.log10(energy/energy1);
        else
            frames[i].SPI=0;
        }
    }

//----------------------------------------------------------------------------------
public void VTIEstimation()
    //Compute the Vocal Tract Index (VTI)
{
    int n=frames.length;
    //compute VTI for each frame
    for(int i=0;i<n;i++)
        {
        // Residual energy in 2800–5800 Hz (bins 130–268 for len 2048) over signal energy in
        // 70–4500 Hz; needs fftresidual.
        int fmin=(int)((double)frames[i].fft.length/FS*2800);
        int fmax=(int)((double)frames[i].fft.length/FS*5800);
        int fmin1=(int)((double)frames[i].fft.length/FS*70);
        int fmax1=(int)((double)frames[i].fft.length/FS*4500);
        double energy=0;
        for(int j=fmin;j<fmax;j++)
            energy=energy+frames[i].fftresidual[j]*frames[i].fftresidual[j];
        double energy1=0;
        for(int j=fmin1;j<fmax1;j++)
            energy1=energy1+frames[i].fft[j]*frames[i].fft[j];
        if(energy>0 && energy1>0)
            frames[i].VTI=10*Math.log10(energy/energy1);
        else
            frames[i].VTI=0;
        }
}

//----------------------------------------------------------------------------------
    public void HNREstimation()
    {
        // Needs sfiltered and T0 for each frame.
        int n=frames.length;
        double meani,meanij,stdi,stdij;
        for(int i=0;i<n;i++)
        {
            // The lagged block reaches sample WS2 + T0 at most, which stays within WS since T0 is
            // at most 550.
            int shift=frames[i].T0;
            //normalised correlation at lag T0
            meani=0;
            meanij=0;
            for(int p=0;p<WS2;p++)
            {
                meani=meani+frames[i].sfiltered[p];
                meanij=meanij+frames[i].sfiltered[p+shift];
            }
            meani=meani/WS2;
            meanij=meanij/WS2;
            stdi=0;
            stdij=0;
            for(int p=0;p<WS2;p++)
            {
                stdi=stdi+(frames[i].sfiltered[p]-meani)*(frames[i].sfiltered[p]-meani);
                stdij=stdij+(frames[i].sfiltered[p+shift]-meanij)*(frames[i].sfiltered[p+shift]-meanij);
            }
            stdi=Math.sqrt(stdi/WS2);
            stdij=Math.sqrt(stdij/WS2);
            double acc0=0,acc1=0;

            // acc0 equals WS2 after normalising, so rho = acc1/acc0 is the correlation between the
            // block and the block one period later.
            for(int p=0;p<WS2;p++)
                acc0=acc0+(frames[i].sfiltered[p]-meani)*(frames[i].sfiltered[p]-meani)/(stdi*stdi);
            for(int p=0;p<WS2;p++)
                acc1=acc1+(frames[i].sfiltered[p]-meani)*(frames[i].sfiltered[p+shift]-meanij)/(stdi*stdij);
            double rho=acc1/acc0;
            // Clamping to 0.0001..0.9999 keeps the log finite; rho of 0.9999 gives 40 dB.
            if(rho<0) rho=0.0001;
            if(rho>0.9999) rho=0.9999;
            // An unvoiced frame (T0 0) has no lag to correlate at and keeps -1.
            if(rho>0 && shift>0)
                {

                // HNR = 10·log10(rho/(1-rho)); for example, rho 0.9 gives 9.54 dB.
                frames[i].HNR=-10.0*Math.log10((1.0-rho)/rho);
                if(frames[i].HNR>40) frames[i].HNR=40;
                if(frames[i].HNR<0) frames[i].HNR=0;
                }
            else frames[i].HNR=-1;
        }
    }

//----------------------------------------------------------------------------------
    public void JitterEstimation()
        //Compute Jitter indexes after each frame using the estimate T0
{
// Needs T0 per frame. Each index defaults to -1, meaning not computed, and calculatestatistics
// averages only values above 0.
int n=frames.length;
double sumt0=0;
int nt0=0;
for(int i=0;i<n;i++)
    {
    frames[i].jitter=-1.0;
    frames[i].jittr=-1.0;
    frames[i].jitta=-1.0;
    frames[i].jittrap=-1.0;
    frames[i].jittppq5=-1.0;
    if(frames[i].T0>0)
        {
        sumt0+=frames[i].T0;
        nt0++;
        }
    }
// Mean period over all voiced frames, the divisor for the relative jitter measures.
double meant0=sumt0/nt0;
for(int i=3;i<n-3;i++)
    if(frames[i].T0>0 && frames[i-1].T0>0)
        {
        double v1=frames[i-1].T0;
        double v2=frames[i].T0;
        // Local jitter between consecutive periods; frames within three of either end keep -1.
        frames[i].jitter=Math.abs((v2-v1)/meant0);
        frames[i].jittr=100.0*Math.abs(v2-v1)/meant0;
        // Absolute jitter in microseconds: a 2-sample period change at 44100 Hz gives about 45.4
        // µs.
        frames[i].jitta=1000000.0*Math.abs(v2-v1)/FS;
        }
for(int i=1;i<n-1;i++)
    if(frames[i].T0>0 && frames[i-1].T0>0 && frames[i+1].T0>0)
        {
        double v2_=frames[i-1].T0;
        double v2=frames[i].T0;
        double v2p=frames[i+1].T0;
        double meanj=(v2_+v2+v2p)/3.0;
        // RAP: distance of the period from its 3-frame local mean, as a percent of the global mean
        // period.
        frames[i].jittrap=Math.abs(100.0*(v2-meanj)/meant0);
        }
for(int i=2;i<n-2;i++)
    if(frames[i].T0>0 && frames[i-1].T0>0 && frames[i+1].T0>0 && frames[i-2].T0>0 && frames[i+2].T0>0)
        {
        double v2_2=frames[i-2].T0;
        double v2_=frames[i-1].T0;
        double v2=frames[i].T0;
        double v2p=frames[i+1].T0;
        double v2p2=frames[i+2].T0;
        double meanj=(v2_2+v2_+v2+v2p+v2p2)/5.0;
        // PPQ5 is divided by the 5-frame local mean rather than by meant0.
        frames[i].jittppq5=Math.abs(100.0*(v2-meanj)/meanj);
        }
}

/**
 * Same measures as JitterEstimation but relative to local means; for example, periods 200 and 202
 * give jittr 2/201 × 100 ≈ 0.995 %.
 */
public void JitterEstimationOLD()
        //Compute Jitter indexes after each frame using the estimate T0
{
int n=frames.length;
for(int i=0;i<n;i++)
    {
    frames[i].jitter=-1.0;
    frames[i].jittr=-1.0;
    frames[i].jitta=-1.0;
    frames[i].jittrap=-1.0;
    frames[i].jittppq5=-1.0;
    }
for(int i=3;i<n-3;i++)
    if(frames[i].T0>0 && frames[i-1].T0>0)
        {
        double v1=frames[i-1].T0;
        double v2=frames[i].T0;
        frames[i].jitter=Math.abs((v2-v1)/((v1+v2)/2.0));
        frames[i].jittr=100*Math.abs((v2-v1)/((v1+v2)/2.0));
        frames[i].jitta=1000000*Math.abs((v2-v1)/FS);
        }
for(int i=1;i<n-1;i++)
    if(frames[i].T0>0 && frames[i-1].T0>0 && frames[i+1].T0>0)
        {
        double v2_=frames[i-1].T0;
        double v2=frames[i].T0;
        double v2p=frames[i+1].T0;
        double meanj=(v2_+v2+v2p)/3.0;
        frames[i].jittrap=100*Math.abs((v2-meanj)/meanj);
        }
for(int i=2;i<n-2;i++)
    if(frames[i].T0>0 && frames[i-1].T0>0 && frames[i+1].T0>0 && frames[i-2].T0>0 && frames[i+2].T0>0)
        {
        double v2_2=frames[i-2].T0;
        double v2_=frames[i-1].T0;
        double v2=frames[i].T0;
        double v2p=frames[i+1].T0;
        double v2p2=frames[i+2].T0;
        double meanj=(v2_2+v2_+v2+v2p+v2p2)/5.0;
        frames[i].jittppq5=100*Math.abs((v2-meanj)/meanj);
        }
}

//----------------------------------------------------------------------------------
public void ShimmerEstimation()
//Compute Shimmer indexes after each frame using T0
{
// Per frame, finds the largest absolute sample within the first two periods, then takes a
// Hann-weighted RMS around it as the frame's peak amplitude.
int n=frames.length;
for(int i=0;i<n;i++)
    {
    frames[i].peak=0;
    double max=0;
    int idx=0;
    // With T0 = 200 this searches samples 1..399.
    for(int j=1;j<2*frames[i].T0;j++)
       {
       if(Math.abs(frames[i].s[j])>max)
           {
           max=Math.abs(frames[i].s[j]);
           idx=j;
           }
       }
    // The window spans 0.4 of a period centred on the peak, so T0 = 200 gives width 80 and samples
    // idx-40..idx+39, clipped to 0..2·T0.
    int width=(int)(0.4*frames[i].T0);
    int start=idx-width/2;
    int ends=idx+width/2;
    if(start<0) start=0;
    if(ends>2*frames[i].T0) ends=2*frames[i].T0;
    double w=0,p3s=0;
    frames[i].peak=0;
    for(int j=start;j<ends;j++)
       {
       if(j>=0)
           {
           // Weight is about 1 at the peak and about 0 at ±width/2.
           w=0.5+0.5*Math.cos(6.28/width*(j-idx)); //short-term hanning window
           double vw=frames[i].s[j]*w;
           frames[i].peak=frames[i].peak+vw*vw; //estimate short-term signal energy
           p3s+=w*w;
           }
       }
    frames[i].peak=Math.sqrt(frames[i].peak/p3s); //root mean squared value of the closest peak in the signal
    }
//Compute average peak among voied frames
double sumpeak=0;
int npeak=0;
for(int i=0;i<n;i++)
    {
    // -1 marks a measure that was not computed; calculatestatistics averages only positive values.
    frames[i].shimmer=-1.0;
    frames[i].shimr=-1.0;
    frames[i].shima=-1.0;
    frames[i].shimrap=-1.0;
    frames[i].shimppq5=-1.0;
    if(frames[i].T0>0)
      {
      sumpeak+=frames[i].peak;
      npeak++;
      }

    }
// Mean peak over voiced frames, the divisor for the relative shimmer measures.
double meanpeak=sumpeak/npeak;
for(int i=1;i<n;i++)
    if(frames[i].peak>0 && frames[i-1].peak>0 && frames[i].T0>0)
        {
        double v1=frames[i-1].peak;
        double v2=frames[i].peak;
        frames[i].shimmer=Math.abs((v2-v1)/meanpeak);
        frames[i].shimr=100*Math.abs((v2-v1)/meanpeak);
        // Amplitude ratio in dB; a 10 % rise gives about 0.83 dB. A fall gives a negative value,
        // which calculatestatistics leaves out of its mean.
        frames[i].shima=20*Math.log10(Math.abs(v2/v1));
        }
for(int i=1;i<n-1;i++)
    if(frames[i].peak>0 && frames[i-1].peak>0 && frames[i+1].peak>0 && frames[i].T0>0)
        {
        double v1=frames[i-1].peak;
        double v2=frames[i].peak;
        double v3=frames[i+1].peak;
        // RAP-style shimmer: distance from the 3-frame mean as a percent of the global mean peak.
        frames[i].shimrap=100*Math.abs((v2-(v1+v2+v3)/3.0)/meanpeak);
        }
for(int i=2;i<n-2;i++)
    if(frames[i].peak>0 && frames[i-1].peak>0 && frames[i+1].peak>0 && frames[i-2].peak>0 && frames[i+2].peak>0 && frames[i].T0>0)
        {
        double v1=frames[i-2].peak;
        double v2=frames[i-1].peak;
        double v3=frames[i].peak;
        double v4=frames[i+1].peak;
        double v5=frames[i+2].peak;
        // PPQ5-style shimmer over the 5-frame neighbourhood.
        frames[i].shimppq5=100*Math.abs((v3-(v1+v2+v3+v4+v5)/5.0)/meanpeak);
        }
}

//----------------------------------------------------------------------------------


    public void RemoveLowSNR()
    {
        //calculate maximum energy
        int n=frames.length;
        // Unvoices every frame more than 10 dB below the loudest, meaning e below about max/3.16;
        // max 1000 and e 300 give 10.46 dB, so that frame is cleared.
        double maxenergy=0;
        for(int i=0;i<n;i++)
            if(frames[i].e>maxenergy) maxenergy=frames[i].e;
        for(int i=0;i<n;i++)
            {
            double snr=20*Math.log10(maxenergy/frames[i].e);
            if(snr>10)//remove if more than 10dB below the maximum energy
                {
                frames[i].T0=0;
                frames[i].f0=0;
                }
            }
     }

//----------------------------------------------------------------------------------
public void PitchEstimation(JTextField progress)
        //- Estimate the fundamental period T0 (lag that maximizes the autocorrelation function)
{
// Two-pass autocorrelation pitch tracker on sfiltered: a wide search sets a per-file lag range, a
// narrow search picks each frame's lag, and an adaptive threshold plus a continuity check decide
// which frames keep it. Results go to T0 and f0.
int n=frames.length;
double[] autoc=new double[T0max];
double[] ei=new double[T0max];
int voiced;
double T0mean=0;
int nT0=0;
//for all frames
for(int i=0;i<n;i++)
    {
        int percent=(int) ((float)i/n*100.0F);
        if(progress != null)
        {
            progress.setText("Progreso del análisis "+percent+"%");
            // Repaints the field straight away so the percentage updates while this loop runs.
            progress.paintImmediately(0, 0, 400, 20);
        }

    //initiaze some variables
    voiced=0;
    //estimate autocorrelation
    for(int j=T0min;j<T0max;j++)
        {
        autoc[j]=0;
        ei[j]=0;
        //autocorrelation
        for(int k=0;k<j;k++)
            {
            // For lag j, autoc sums x[k]·x[k+j] and ei sums x[k]² over the first j samples, each
            // divided by j below.
            autoc[j]=autoc[j]+frames[i].sfiltered[k]*frames[i].sfiltered[k+j];
            ei[j]=ei[j]+frames[i].sfiltered[k]*frames[i].sfiltered[k];
            }
        autoc[j]=autoc[j]/j;
        ei[j]=ei[j]/j;
        }

    //normalize autocorrelation
    for(int j=T0min;j<T0max;j++)
        autoc[j]=1-autoc[j]/ei[j];
    // After normalising, 1 - r/e is near 0 for a strongly periodic lag, so the search looks for
    // the minimum.
    int idx=T0min;
    frames[i].acc=new double[3];
    frames[i].T0c=new int[3];
    //find minimum in the correlation function
    for(int j=T0min;j<T0max;j++)
        if(autoc[j]<autoc[idx]) {
            idx=j;
            // A frame counts as voiced here only when some lag beats the first lag tried.
            voiced=1;
            }
    frames[i].acc[1]=autoc[idx];
    frames[i].T0c[1]=idx;

    if(voiced==1)
        {
        T0mean=T0mean+idx;
        nT0++;
        }
    }
// Mean of the first-pass best lags over voiced frames.
T0mean=T0mean/nT0;//mean fundamental period
// The second pass searches 0.75 to 1.5 times the mean; a mean of 200 gives lags 150..299.
int Tmin=(int)(0.75*T0mean);
int Tmax=(int)(1.50*T0mean);
if(Tmax>T0max) Tmax=T0max;

for(int i=0;i<n;i++)
    {
    for(int j=Tmin;j<Tmax;j++)
        {
        autoc[j]=0;
        ei[j]=0;
        //autocorrelation
        for(int k=0;k<j;k++)
            {
            autoc[j]=autoc[j]+frames[i].sfiltered[k]*frames[i].sfiltered[k+j];
            ei[j]=ei[j]+frames[i].sfiltered[k]*frames[i].sfiltered[k];
            }
        autoc[j]=autoc[j]/j;
        ei[j]=ei[j]/j;
        }
    //normalize autocorrelation
    for(int j=Tmin;j<Tmax;j++)
            autoc[j]=1-autoc[j]/ei[j];
    //find minimum in the correlation function
    int idx=Tmin;
    frames[i].acc=new double[3];
    frames[i].T0c=new int[3];
    boolean voiced_=false;
    for(int j=Tmin;j<Tmax;j++)
        if(autoc[j]<autoc[idx])
            {idx=j;voiced_=true;}
    // A frame gets no candidate (0) when no lag beats Tmin or the best normalised value is above
    // 0.4.
    if(voiced_==false) idx=0;
    else if(autoc[idx]>0.4) idx=0;
    frames[i].acc[1]=autoc[idx];
    frames[i].T0c[1]=idx;
    }

int nvoiced=0;
double threshold=0.05;
// Raises threshold in 0.05 steps from 0.1 until at least 80% of frames have a candidate below it;
// nvoiced counts those frames. If fewer than 80% ever have T0c[1] > 0, the threshold>2 exit ends
// the loop.
while(( nvoiced < n*0.8))
    {
    threshold+=0.05;
    nvoiced=0;
    for(int i=0;i<n;i++)
        if(frames[i].T0c[1]>0 && frames[i].acc[1]<threshold)
            nvoiced++;
    if(threshold>2) break;
    }

// Frame 0 always ends unvoiced.
frames[0].nopitch=1; //use to smooth f0 contour
for(int i=1;i<n;i++)
    {
    if(frames[i].acc[1]>threshold) frames[i].nopitch=1;
    if(frames[i].T0c[1]==0) frames[i].nopitch=1;
    // Neighbouring candidates differing by more than 15 % both lose pitch; for example, 200 vs 240
    // gives |200/240 - 1| ≈ 0.167.
    if(frames[i].T0c[1]>0 && frames[i-1].T0c[1]>0 && Math.abs((double)frames[i-1].T0c[1]/frames[i].T0c[1]-1.0)>0.15)
        {frames[i].nopitch=1;frames[i-1].nopitch=1;}
    }
for(int i=0;i<n;i++) //smooth f0 contours
   {
   if(frames[i].nopitch==0)
     {
     frames[i].T0=frames[i].T0c[1];
     // A kept lag of 200 samples gives f0 = 220.5 Hz.
     frames[i].f0=(double)FS/(double)frames[i].T0c[1];
     }
   else
     {
     frames[i].T0=0;
     frames[i].f0=0;
     }
   }
for(int i=0;i<n;i++) //smooth f0 contours
   {
   // Every frame marked with nopitch ends with T0 and f0 at zero.
   if(frames[i].nopitch==1)
     {
     frames[i].T0=0;
     frames[i].f0=0;
     }
  }
}

//----------------------------------------------------------------------------------
public void PitchEstimationEnvelope()
        //- Estimate the fundamental period T0 (peak-to-peak distance)
{
// Estimates each frame's period from the distance between two steep falling edges. It removes the
// mean from s in place, so later users of s see the centred samples.
int n=frames.length;
int delta=3;
for(int k=0;k<n;k++)
    {
    int nframe=frames[k].s.length;
    double[] v_=new double[nframe];
    double[] d_=new double[nframe];
    int[] t=new int[nframe];
    double mean=0;
    for(int i=0;i<nframe;i++) mean+=frames[k].s[i];
    mean=mean/nframe;
    // Centring first means the positive/negative tests on extremes below are taken around the
    // frame mean.
    for(int i=0;i<nframe;i++) frames[k].s[i]=frames[k].s[i]-mean;
    //find all edges
    for(int i=delta;i<nframe-delta;i++)
        {
        //find maxima
        int a=0;
        for(int j=-delta;j<=delta;j++)
               if(frames[k].s[i+j]<=frames[k].s[i]) a++;
        // A sample is a maximum (t = 1) when it is at least as large as all six neighbours within
        // ±3, and a minimum (t = -1) by the mirror test.
        if(a==2*delta+1)
            {
            t[i]=1;
            }
        //find minima
        a=0;
        for(int j=-delta;j<=delta;j++)
               if(frames[k].s[i+j]>=frames[k].s[i]) a++;
        if(a==2*delta+1)
            {
            t[i]=-1;
            }
        }
    for(int i=0;i<nframe;i++)
        {
        if(t[i]>0)
            {
            //find next minima
            for(int j=i+1;j<nframe;j++)
                {
                if(t[j]<0)
                    {
                    double a,b,ia,ib;
                    ia=i;
                    ib=j;
                    a=frames[k].s[i];
                    b=frames[k].s[j];
                    ia=ia/FS;
                    ib=ib/FS;
                    // Only a positive maximum followed by a negative minimum gives an edge; d_ is
                    // its fall rate per second and v_ its midpoint level.
                    if(a>0 && b<0)
                        {
                        d_[i]=(a-b)/(ib-ia);
                        v_[i]=(a+b)/2.0;
                        }
                    break;
                    }
               }
             }
        }

    double sign=0;
    int s=-1;
    int max1=-1,max2=-1;
    for(int i=0;i<nframe;i++)
       {
       // A stretch opened where v_ is positive and closed where it is negative bounds one
       // candidate edge group.
       if(v_[i]>0 && sign!=1)
           {
           sign=1;
           s=i;
           }
        if(v_[i]<0 && sign!=-1)
           {
           sign=-1;
           int e=i;
           // The steepest edge in each stretch is found; the first stretch gives max1 and the next
           // later one gives max2.
           if(s<e && s>0)
           {
           //find maxima of d_ in this interval i.e slope changes
           double max=0;
           int imax=0;
           for(int j=s;j<e;j++)
               if(d_[j]>max)
                   {
                   max=d_[j];
                   imax=j;
                   }
            if(max1<0)
                {
                max1=imax;
                }
            else if(max2<0 && imax>max1)
                {
                max2=imax;
                }
            }//end if
       }
    }

     //extract the pitch
     //if two slope maxima were found then mark the frame as pitch otherwise unvoiced

     if(max1>0 && max2>max1)
      {
      // The two edges are one period apart, so a spacing of 200 samples gives 220.5 Hz.
      frames[k].f0=(double)FS/(double)(max2-max1);
      frames[k].T0=max2-max1;
      frames[k].peak=0;
      for(int i=max1;i<max2;i++)
             if(frames[k].s[i]>frames[k].peak) frames[k].peak=frames[k].s[i];
      System.out.println(frames[k].start+" "+frames[k].T0+" ("+max1+","+max2+")");
      }
   else
        {
        frames[k].f0=0;
        frames[k].T0=0;
        frames[k].peak=0;
        }

  }
}
//----------------------------------------------------------------------------------
  public void PitchEstimationViterbi()
        //- Estimate the fundamental period by Viterbi path minimization
{
// Picks one of the three candidates from PitchAutocorrelation per frame by minimising the summed
// acc costs along the frames, then traces back the best path. It needs T0c and acc on every frame.
int n=frames.length;
    //possible models
    double[][] delta=new double[n][3];
    int[][] psi=new int[n][3];

    //init
    for(int i=0;i<n;i++)
        for(int j=0;j<3;j++)
            {
            // 1000 is the starting cost that any path total must beat.
            delta[i][j]=1000;
            psi[i][j]=1000;
            }
    for(int j=0;j<3;j++)
        delta[0][j]=0;

    for(int j=1;j<n;j++)
        {
        System.out.println(j+" "+frames[j].start+" "+frames[j].end);
        for(int k=0;k<3;k++)
            {
            //recursion
            for(int l=0;l<3;l++)
                {
                double dt=0;
                // Reaching candidate k at frame j costs the predecessor's total plus acc[k]; on a
                // tie the lowest l stays, since only a strictly smaller total replaces it.
                if(frames[j-1].T0c[l]>0 && frames[j].T0c[k]>0)
                     dt=delta[j-1][l]+frames[j].acc[k];
                else dt=delta[j-1][l]+frames[j].acc[k];
                if(dt<delta[j][k])
                    {
                    delta[j][k]=dt;
                    psi[j][k]=l;
                    }
                }
            System.out.println(delta[j][k]+" "+psi[j][k]+" "+(double)FS/(double)frames[j].T0c[k]+" "+frames[j].acc[k]);
            }
        }
    //termination
    //find best state in the last time index
    double min=delta[n-1][0];
    // The traceback starts from the cheapest candidate in the last frame.
    int besttraceback=0;
    for(int i=1;i<3;i++)
        if(delta[n-1][i]<min)
            {
            min=delta[n-1][i];
            besttraceback=i;
            }
    //best traceback
    int[] est=new int[n];
    // psi holds each frame's chosen predecessor, so walking from the end back fills est right to
    // left.
    for(int i=0;i<n;i++)
        {
        est[n-i-1]=besttraceback;
        besttraceback=psi[n-i-1][besttraceback];
        }

   //result
   for(int i=0;i<n;i++)
   if(frames[i].T0c[est[i]]>0)
   {
    // A chosen candidate of 0 leaves the frame unvoiced.
    frames[i].T0=frames[i].T0c[est[i]];
            frames[i].f0=(double)FS/(double)frames[i].T0c[est[i]];
   }
        else
            {
            frames[i].T0=0;
            frames[i].f0=0;
            }
   }

 //----------------------------------------------------------------------------------
 ///Estimate Levinson-Robinson autocorrelation algorithm.
 public double[] wld(double[] p, int order)
   {

     double e;
     double acc;
     double[] w=new double[order];//prediction coefficients
     double[] u=new double[order];//parcor coefficients

     // Levinson-Durbin recursion: p holds autocorrelation lags 0..order, and the result is order
     // coefficients, or null when lag 0 is zero.
     e = p[0];
     if(p[0]==0 )
       {
       for(int k=0;k<order;k++)
            u[k]=0;
       return null;//all-zero data
       }
     for(int k=0;k<order;k++)
         {
         // The reflection coefficient for step k comes from lag k+1 and the current coefficients,
         // divided by the prediction error e.
         acc = -p[k+1];
         for(int j=0;j<k;j++)
             acc = acc - w[j]*p[k-j];
         u[k]=acc/e;
         w[k]=u[k];
         // Updates coefficient pairs symmetrically from both ends, so each pair uses its old
         // values.
         int i=0;
         for(;i<k/2;i++)
             {
             double tmp=w[i];
             w[i]=w[i]+w[k-1-i]*u[k];
             w[k-1-i]=w[k-1-i]+tmp*u[k];
             }
         // When k is odd the middle coefficient has no partner and is updated on its own.
         if((k % 2)!=0)
             w[i]+=w[i]*u[k];
         // Each step shrinks the error by (1 - u²).
         e=e*(1-u[k]*u[k]);
         }
     // The signs match Framing's use, where the residual is x[k] + Σ w[m]·x[k-m-1].
     return w;
}

/**
 * Unnormalised autocorrelation: out[i] is the sum of in[j]·in[j-i], for lags lpcorder-1 down to 0.
 */
public void autocorr(double[] in, double[] out, int lpcorder)
   {
     int i,j;
     int windowsize=in.length;
     double sum;

     i= lpcorder;
     while(i-- >0)
        {
         sum=0;
         for(j=i;j<windowsize;j++)
             sum+=in[j]*in[j-i];
         out[i]=sum;
        }
   }

/**
 * Summarises the frame measures into the stat fields over voiced frames. It also runs
 * LTASParametersEstimation and SNREstimation, which write .ltas and .ltasparams files next to
 * wavfilename.
 */
public void calculatestatistics() throws FileNotFoundException

   {
    //calculate statistics f0 mean, std, min, max...
    int n=0;
    double mean=0,min=1000,max=0,std=0,T0tot=0;
    for(int i=0;i<frames.length;i++)
        {
        if(frames[i].f0>0)
            {
            mean+=frames[i].f0;
            std+=frames[i].f0*frames[i].f0;
            // Period in milliseconds; 200 samples at 44100 Hz give about 4.54 ms.
            T0tot+=(double)frames[i].T0/FS*1000.0;
            if(frames[i].f0>max) max=frames[i].f0;
            if(frames[i].f0<min) min=frames[i].f0;
            n++;
            }
        }
    if(n>0)
        {
        statf0mean=mean/n;
        statT0mean=T0tot/n;
        statf0min=min;
        statf0max=max;
        // Standard deviation from E[f0²] - mean².
        statf0std=Math.sqrt(std/n-(mean/n)*(mean/n));
        // Range in semitones, 12·log2(max/min); 200 to 400 Hz gives 12.
        statf0st=12.0*Math.log(max/min)/Math.log(2);

        }
    //averaged statistics jitter, shimmer, HNR
    double sum=0;
    // Each mean below counts only positive values; for jitter and shimmer this leaves out -1
    // markers and exact zeros.
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].jittr>0)
            {
            sum+=frames[i].jittr;
            n++;
            statjittrmean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].jitta>0)
            {
            sum+=frames[i].jitta;
            n++;
            statjittamean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].jittrap>0)
            {
            sum+=frames[i].jittrap;
            n++;
            statjittrapmean=sum/n;
            }
    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].jittppq5>0)
            {
            sum+=frames[i].jittppq5;
            n++;
            statjittppq5mean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].shimr>0)
            {
            sum+=frames[i].shimr;
            n++;
            statshimrmean=sum/n;
            }
    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].shima>0)
            {
            sum+=frames[i].shima;
            n++;
            statshimamean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].shimrap>0)
            {
            sum+=frames[i].shimrap;
            n++;
            statshimrapmean=sum/n;
            }
    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].shimppq5>0)
            {
            sum+=frames[i].shimppq5;
            n++;
            statshimppq5mean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].T0>0 && frames[i].HNR>0)
            {
            sum+=frames[i].HNR;
            n++;
            statHNRmean=sum/n;
            }

    // SPI, VTI and spectral flux are averaged over frames with T0 above 0.
    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].T0>0)
            {
            sum+=frames[i].SPI;
            n++;
            statSPImean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].T0>0)
            {
            sum+=frames[i].VTI;
            n++;
            statVTImean=sum/n;
            }

    sum=0;
    n=0;
    for(int i=0;i<frames.length;i++)
        if(frames[i].T0>0)
            {
            sum+=frames[i].SpectralFlux;
            n++;
            statSpectralFluxmean=sum/n;
            }
    LTASParametersEstimation();//estimate long term average spectra parameters such as A1A2, A1A3, A1A4 and the spectral slope
    SNREstimation(); //estimate signal to noise ratio
   }
//----------------------------------------------------------------------------------
    public void SpectralFluxEstimation()
    //Estimate neighboring spectral vectors similarity
        {
        // Cosine similarity of consecutive magnitude spectra, 1 for identical shapes; frame 0
        // keeps its earlier value.
        int n=frames.length;
        double norm=0,normi1=0,normi2=0;
        for(int i=1;i<n;i++)
            {
            norm=0;
            normi1=0;
            normi2=0;
            for(int j=0;j<frames[i].fft.length;j++)
                {
                norm+=frames[i-1].fft[j]*frames[i].fft[j];
                normi1+=frames[i-1].fft[j]*frames[i-1].fft[j];
                normi2+=frames[i].fft[j]*frames[i].fft[j];
                }
            if(normi1>0 && normi2>0)
                frames[i].SpectralFlux=norm/Math.sqrt(normi1*normi2);
            else
                frames[i].SpectralFlux=0;
            }
}

/**
 * Averages the tapered power spectra of voiced frames in dB and writes them to wavfilename +
 * ".ltas". It then finds the first four spectral peaks between 100 and 8000 Hz for level
 * differences, slopes and a least-squares slope. It needs fft and fftltas for every frame.
 */
public void LTASParametersEstimation() throws FileNotFoundException
//FFT anylysis whole signals, LTAS
    {
        double[] ltaso=new double[WS];
        int voicednf=0;
        double f1=0,f2=0,f3=0,f4=0;
        double fp1=0,fp2=0,fp3=0,fp4=0;
        int nf=0;
        double fi=0,a=0,b=0,c=0,d=0;
        for(int i=0;i<ltaso.length;i++) ltaso[i]=0;
        // Needs fftltas as long as fft in each voiced frame.
        for(int i=0;i<frames.length;i++)
            {
            if(frames[i].T0>0) //use only voiced frames during the summation
                {
                for(int j=0;j<frames[i].fft.length;j++)
                    ltaso[j]+=frames[i].fftltas[j]*frames[i].fftltas[j];
                voicednf++;
                }
            }
        PrintStream out5=new PrintStream(new FileOutputStream(wavfilename+".ltas"));
        for(int j=0;j<ltaso.length;j++)
            {
            // Mean power per bin in dB, one value per line of the file.
            ltaso[j]=10*Math.log10(ltaso[j]/voicednf);
            out5.println(ltaso[j]);
            }
        out5.close();
        //find f1
        int maxf1=(int)((double)ltaso.length/FS*100);
        // With len 2048 the search runs from bin 4 (100 Hz) to bin 370 (8000 Hz is bin 371.5).
        int maxf2=(int)((double)ltaso.length/FS*8000); //maximum frequency to search to
        int df=2;//+-df
        for(int j=maxf1;j<maxf2;j++)
            {
            boolean peak=true;
            // A bin counts as a peak when no bin within ±2 is higher, so ties on a plateau can
            // each count.
            for(int k=-df;k<=df;k++)
                if(ltaso[j+k]>ltaso[j])
                    {
                    peak=false;
                    break;
                    }
            if(peak==true)
                 {
                 // The first four peaks in frequency order fill f1..f4 as levels and fp1..fp4 as
                 // frequencies, bin·FS/len; bin 10 is about 215 Hz.
                 if(nf==0)
                     {
                     f1=ltaso[j];
                     fp1=FS/(double)ltaso.length*j;
                     nf=1;
                     }
                 else if(nf==1)
                     {
                     f2=ltaso[j];
                     fp2=FS/(double)ltaso.length*j;
                     nf=2;
                     }
                 else if(nf==2)
                     {
                     f3=ltaso[j];
                     fp3=FS/(double)ltaso.length*j;
                     nf=3;
                     }
                 else if(nf==3)
                     {
                     f4=ltaso[j];
                     fp4=FS/(double)ltaso.length*j;
                     nf=4;
                     }
                 // Every peak, not just the first four, adds to the least-squares sums: count fi,
                 // Σj in a, Σlevel in b, Σj·level in c and Σj² in d. The slope in dB per bin is
                 // then scaled by len/FS and 1000 to give dB per kHz.
                 b+=ltaso[j];
                 fi++;
                 a+=j;
                 c+=j*ltaso[j];
                 d+=j*j;
                 }
        }
   statA1A2=f1-f2;
   // Slopes are dB per kHz between consecutive peaks: 1 to 2 here, 2 to 3 and 3 to 4 for the next
   // two.
   statslopeA1A2=(f2-f1)/(fp2-fp1)*1000.0;
   statA1A3=f1-f3;
   statslopeA1A3=(f3-f2)/(fp3-fp2)*1000.0;
   statA1A4=f1-f4;
   statslopeA1A4=(f4-f3)/(fp4-fp3)*1000.0;
   // Writes each of the four peaks as frequency and level on its own line.
   PrintStream out6=new PrintStream(new FileOutputStream(wavfilename+".ltasparams"));
   out6.println(fp1+" "+f1);
   out6.println(fp2+" "+f2);
   out6.println(fp3+" "+f3);
   out6.println(fp4+" "+f4);
   out6.close();

        //slope of the least squares line through the spectral peaks
        statSpectralSlope=(b*a-c*fi)/(a*a-d*fi)*ltaso.length/FS*1000.0;

    }

//----------------------------------------------------------------------------------
    public void SNREstimation()
        //Estimate Signal to Noise ratio
    {
        // Needs fft from FFT on every frame and T0 to pick voiced frames.
        int nfft=frames[0].fft.length;
        double[] sl=new double[nfft];
        int voicednf=0;
        double noise=0;
        double mean=0,amp=0;
        for(int i=0;i<sl.length;i++) sl[i]=0;
        // Signal power is the mean square of the time samples over voiced frames, and noise comes
        // from their summed power spectrum.
        for(int i=0;i<frames.length;i++)
            {
            if(frames[i].T0>0) //use only voiced frames during the summation
                {
                for(int j=0;j<frames[i].fft.length;j++)
                    sl[j]+=frames[i].fft[j]*frames[i].fft[j];
                voicednf++;
                for(int j=0;j<frames[i].s.length;j++)
                     {
                     mean+=frames[i].s[j]*frames[i].s[j];
                     amp++;
                     }
                }
            }
        mean=mean/amp;

        //noise estimated from the upper half of the spectrum
        double suml=0;
        for(int j=nfft/4;j<nfft/2;j++)
            {
            suml=suml+sl[j];
            }
        // Bins nfft/4 to nfft/2-1 cover FS/4 up to FS/2, about 11 to 22 kHz at 44100 Hz; their sum
        // is scaled by 4/nfft and 0.67.
        noise=suml/sl.length*4.0*0.67;

       // SNR in dB as signal power over the noise estimate.
       statSNR=10*Math.log10(mean/noise);//estimate signal to noise ratio
    }
    
}
