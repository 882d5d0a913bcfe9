/**
 * Plain record of a word with per-entry mean and standard-deviation arrays, holding no logic.
 */
public class Reference {

	String word;
	String[] pho;
	int npho;
	double[] meanf0;
	double[] meanenergy;
	double[] meanduration;
	double[] meanscore;
	double[] stdf0;
	double[] stdenergy;
	double[] stdduration;
	double[] stdscore;

}
