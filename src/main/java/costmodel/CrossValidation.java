/*
 * Runs ten rounds of random-split validation of an ordinary least squares linear model for each of
 * four feature/target file pairs. validate reads the feature rows and targets, and each round
 * calls randomSample, which fills the four static arrays with a fresh training and test split. The
 * regression is fitted on the training part, calculateEstimation applies the coefficients to both
 * parts, and the error helpers score them. Each round writes its split and predictions to
 * per-round files, and the per-round test errors are averaged into an appended results file. The
 * split lives in static fields that every randomSample call replaces, so they must be used before
 * the next call.
 */
package costmodel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class CrossValidation {
	public static double[][] trainingX;
	public static double[][] testX;
	public static double[] trainingY;
	public static double[] testY;
	public static void main(String args[]) throws Exception{
		// args[12] is a prefix joined to each name with no separator, so a folder needs its own
		// trailing path separator; args[0] to args[11] are four triples of feature file, target
		// file and output prefix.
		String folderName = args[12];
		validate(folderName+args[0], folderName+args[1], folderName+args[2]);
		validate(folderName+args[3], folderName+args[4], folderName+args[5]);
		validate(folderName+args[6], folderName+args[7], folderName+args[8]);
		validate(folderName+args[9], folderName+args[10], folderName+args[11]);
	}
	public static void validate(String xfname, String yfname, String outfname) throws Exception{
		ArrayList<ArrayList<Double>> dps = new ArrayList<ArrayList<Double>>();
		ArrayList<Double> targetList = new ArrayList<Double>();
		
		
		BufferedReader br = new BufferedReader(new FileReader(xfname));
		String line;
		
		while((line = br.readLine())!=null){
			ArrayList<Double> dp = new ArrayList<Double>();
			 // Empty fields are skipped, so a trailing comma adds no column; a row's length is its
			 // count of non-empty fields.
			 String[] ss = line.split(",");
			for (String ss1 : ss){
				if (ss1.isEmpty())
					continue;
				dp.add(Double.parseDouble(ss1));
			}
			dps.add(dp);
		}
		br.close();
		br = new BufferedReader(new FileReader(yfname));
		while((line=br.readLine())!=null){
			// Each line must hold one number; line k is the target for row k of the feature file.
			targetList.add(Double.parseDouble(line));
		}
		br.close();
		
		// Opened in append mode, so summaries from repeated runs accumulate in the same file.
		BufferedWriter bwResults = new BufferedWriter(new FileWriter(outfname+"10fold-results",true));
			
		double[] trainRMSEs = new double[10];
		double[] trainRelMses = new double[10];
		double[] mses = new double[10];
		double[] rmses = new double[10];
		double[] relMses = new double[10];

		for (int k=0; k<10; k++){
			 // Each call draws a new split, so the ten test sets may overlap and differ in size.
			 randomSample(0.9, dps, targetList);
				
				BufferedWriter bw = new BufferedWriter(new FileWriter(outfname+"train-"+k));
				bw.newLine();
				for (int i=0; i<trainingX.length; i++){
					bw.write(trainingY[i]+", "+Arrays.toString(trainingX[i]));
					bw.newLine();
				}
				bw.close();
				
				bw = new BufferedWriter(new FileWriter(outfname+"train-x-"+k));
				for (int i=0; i<trainingX.length; i++){
					bw.write(Arrays.toString(trainingX[i]).replace("[","").replace("]",""));
					bw.newLine();
				}
				bw.close();
				bw = new BufferedWriter(new FileWriter(outfname+"train-y-"+k));
				for (int i=0; i<trainingY.length; i++){
					bw.write(trainingY[i]+"\n");
				}
				bw.close();
				
				bw = new BufferedWriter(new FileWriter(outfname+"test-x-"+k));
				for (int i=0; i<testX.length; i++){
					bw.write(Arrays.toString(testX[i]).replace("[","").replace("]",""));
					bw.newLine();
				}
				bw.close();
				bw = new BufferedWriter(new FileWriter(outfname+"test-y-"+k));
				for (int i=0; i<testY.length; i++){
					bw.write(testY[i]+"\n");
				}
				bw.close();
				
				
				OLSMultipleLinearRegression reg = new OLSMultipleLinearRegression();
				// With an intercept, beta[0] is the constant and beta[i] weighs feature column
				// i-1, the layout calculateEstimation expects.
				reg.setNoIntercept(false);
				reg.newSampleData(trainingY, trainingX);
				double[] beta = reg.estimateRegressionParameters();
				
				double[] trainResults = calculateEstimation(trainingX, beta);
				trainRMSEs[k] = calculateRMSE(trainResults, trainingY);
				trainRelMses[k] = calculateRelativeMSE(trainResults, trainingY);
				
				double[] result = calculateEstimation(testX, beta);
				// An empty test set gives 0.0/0 = NaN here, which the averaging below skips.
				mses[k] = calculateMSE(result, testY);
				rmses[k] = calculateRMSE(result, testY);
				relMses[k] = calculateRelativeMSE(result, testY);
				
				// Residual sum of squares divided by the row count is the training MSE, taken from
				// the library rather than from trainResults.
				bwResults.write("\n\ntraining mse "+k+" = "+reg.calculateResidualSumOfSquares()/trainingY.length+"\n");
				bwResults.write("training rmse "+k+" = "+trainRMSEs[k]+"\n");
				bwResults.write("training relative mse "+k+" = "+trainRelMses[k]+"\n");
				bwResults.write("beta = "+Arrays.toString(beta));
				
				// Reopened in append mode so the predictions follow the targets and features
				// written at the start of the round.
				bw = new BufferedWriter(new FileWriter(outfname+"train-"+k, true));
				bw.write("training mse = "+reg.calculateResidualSumOfSquares()/trainingY.length);

				bw.newLine();
				for (int i=0; i<trainingX.length; i++){
					bw.write(trainResults[i]+", "+trainingY[i]+", "+Arrays.toString(trainingX[i]));
					bw.newLine();
				}
				bw.close();
				bw = new BufferedWriter(new FileWriter(outfname+"test-"+k));
				for (int i=0; i<testX.length; i++){
					bw.write(result[i]+", "+testY[i]+", "+Arrays.toString(testX[i]));
					bw.newLine();
				}
				
				bw.write("beta = "+Arrays.toString(beta));
				bw.write("\nNo intercept? "+reg.isNoIntercept());
				bw.write("\nmse = "+mses[k]);
				bw.write("\nrmse = "+rmses[k]);
				bw.write("\nrelative mse = "+relMses[k]);
				
				bw.close();
			}
			
			bwResults.write("\nTest mse:\n");
			double sum=0;
			int n=0; // rounds with a test set
			{
			for (double temp : mses){
				if (!Double.isNaN(temp)){
					sum+=temp;
					n++;
					bwResults.write(temp+"\n");
				}
			}
			}
			// n counts only non-NaN rounds; if every round had an empty test set, this is 0.0/0
			// and NaN is printed.
			double mse=sum/n;
			
			bwResults.write("\nTest rmse:\n");
			sum = 0;
			n = 0;
			{
			for (double temp : rmses){
				if (!Double.isNaN(temp)){
					sum+=temp;
					n++;
					bwResults.write(temp+"\n");
				}
			}
			}
			double rmse= sum/n;
			
			bwResults.write("\nTest relative mse:\n");
			sum = 0;
			n = 0;
			{
			for (double temp : relMses){
				if (!Double.isNaN(temp)){
					sum+=temp;
					n++;
					bwResults.write(temp+"\n");
				}
			}
			}
			double relMse = sum/n;
			
			System.out.println("average mse = "+mse);
			System.out.println("average rmse = "+rmse);
			System.out.println("average relative mse = "+relMse);

			bwResults.write("average mse = "+mse);
			bwResults.write("\naverage rmse = "+rmse);
			bwResults.write("\nrelative mse = "+relMse);
			
			
			bwResults.write("\nEnd of 10-fold validation.\n");
			for (int i=0; i<10; i++){
				bwResults.write("+\n");
			}
			bwResults.close();
		
	}
	/**
	 * Linear prediction with the intercept first: for coe = [1, 2, 3] and a row [4, 5] the result
	 * is 1 + 2*4 + 3*5 = 24. Each row needs at least coe.length - 1 columns.
	 */
	private static double[] calculateEstimation(double[][] x, double[] coe){
		double[] result = new double[x.length];
		for (int j=0; j<x.length; j++){
			result[j] = coe[0];
			for (int i=1; i<coe.length; i++){
				result[j] += coe[i]*x[j][i-1];
			}
		}
		return result;
	}
	private static double calculateMSE(double[] estimateY, double[] y){
		double sum = 0;
		for (int i=0; i<y.length; i++){
			sum += Math.pow(y[i] - estimateY[i], 2);
		}
		return sum/y.length;
	}
	/**
	 * Square root of the same mean as calculateMSE: errors 3 and 4 give a mean of 12.5 and a
	 * result of about 3.54.
	 */
	private static double calculateRMSE(double[] estimateY, double[] y){
		double sum = 0;
		for (int i=0; i<y.length; i++){
			sum += Math.pow(y[i] - estimateY[i], 2);
		}
		return Math.sqrt(sum/y.length);
	}
	/**
	 * Each error is scaled by its true value before squaring: y = 10 and estimate 8 give
	 * ((10-8)/10)^2 = 0.04. A zero target makes its term infinite or NaN.
	 */
	private static double calculateRelativeMSE(double[] estimateY, double[] y){
		double sum = 0;
		for (int i=0; i<y.length; i++){
			sum += Math.pow((y[i] - estimateY[i])/y[i], 2);
		}
		return sum/y.length;
	}
	
	/**
	 * Assigns each row to training independently with probability rate, so with 0.9 about nine
	 * rows in ten train, but the exact split varies and the unseeded Random gives a different one
	 * each run. The column count comes from the first row; an empty data list throws at
	 * data.get(0), and a row longer than the first throws when copied.
	 */
	public static void randomSample(double rate, ArrayList<ArrayList<Double>> data, ArrayList<Double> target){
		Random rand = new Random();
		ArrayList<Integer> trainingIndex = new ArrayList<Integer>();
		for (int i=0; i<data.size(); i++){
			if (rand.nextDouble()<rate){
				trainingIndex.add(i);
			}
		}
		
		trainingX = new double[trainingIndex.size()][data.get(0).size()];
		trainingY = new double[trainingIndex.size()];
		testX = new double[data.size()-trainingIndex.size()][data.get(0).size()];
		testY = new double[data.size() - trainingIndex.size()];
		int iTrain=0, iTest=0;
		for (int i=0; i<data.size(); i++){
			// Rows keep their original order within each part.
			if (trainingIndex.contains(i)){
				for (int j=0; j<data.get(i).size(); j++){
					trainingX[iTrain][j] = data.get(i).get(j);
				}
				trainingY[iTrain] = target.get(i);
				iTrain++;
			}else{
				for (int j=0; j<data.get(i).size(); j++){
					testX[iTest][j] = data.get(i).get(j);
				}
				testY[iTest] = target.get(i);
				iTest++;
			}
		}
		
		
	}
}
