/*
 * Fits an ordinary least squares model that predicts the value in column 8 of a comma-separated
 * file from three features built from columns 0 to 6. trainOnAll runs the steps in order:
 * loadDataFromFile parses rows into x and y, normalize rescales each column of x and y in place,
 * the scaled data is written to two files, and getRegression hands the same arrays to the library.
 * num_features must be set before loading, because it sizes x and the min and max arrays. The
 * fitted coefficients are then applied back to each row and printed beside the observed value.
 */
package costmodel.bak;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class ApacheLinearRegMapCost {

	public double[] y;

	/**
	 * Column count of x; it must be set before loadDataFromFile and be at least 3, the features it
	 * fills, or x[k][2] is out of bounds.
	 */
	public int num_features;
	
	public double[][] x;

	public static void main(String[] args) throws Exception {
		
		String fname = "/Users/exampleuser/MyStack/labwork/matrix-multiply/fit-regression/sequence-matrix - learn regression.csv";
		String xfname = "/Users/exampleuser/MyStack/labwork/matrix-multiply/fit-regression/sequence-matrix-map-cpu-time.csv";
		String yfname = "/Users/exampleuser/MyStack/labwork/matrix-multiply/fit-regression/sequence-matrix-map-cpu-time-y.csv";
		
		trainOnAll(fname, xfname, yfname);
	}
	
	public static void trainOnAll(String fname, String xfname, String yfname) throws Exception
	{
		ApacheLinearRegMapCost mapCostModel = new ApacheLinearRegMapCost();
		mapCostModel.num_features = 3;
		
		mapCostModel.loadDataFromFile(fname);
		mapCostModel.normalize();
		// Both files are opened only after normalize, so they receive the scaled values, one data
		// row per line.
		BufferedWriter xbw = new BufferedWriter(new FileWriter(xfname));
		BufferedWriter ybw = new BufferedWriter(new FileWriter(yfname));
		
		for (int i = 0; i < mapCostModel.x.length; i ++) {
			// Arrays.toString gives "[a, b, c]"; stripping brackets and spaces leaves "a,b,c".
			xbw.write(Arrays.toString(mapCostModel.x[i]).replace("[", "").replace("]", "").replace(" ", ""));
			xbw.newLine();
		}
		for (int i = 0; i < mapCostModel.x.length; i ++) {
			ybw.write(mapCostModel.y[i] + "\n");
		}
		xbw.close();
		ybw.close();
		
		OLSMultipleLinearRegression reg = mapCostModel.getRegression();
		double[] beta = reg.estimateRegressionParameters();
		// Coefficients and the residual sum of squares are on the 0..1 scale, because they are
		// fitted to normalized data.
		System.out.println("beta = " + Arrays.toString(beta));
		System.out.println("No intercept? " + reg.isNoIntercept());
		System.out.println("residual sum of squres = " + reg.calculateResidualSumOfSquares());
		double[] y1 = new double[mapCostModel.y.length];
		// With the default intercept, beta holds num_features + 1 values, intercept first, so
		// feature i pairs with beta[i + 1]; beta [0.1, 0.2, 0.3, 0.4] and row [0.5, 1, 0] give 0.1
		// + 0.1 + 0.3 + 0 = 0.5.
		for (int k = 0; k < y1.length; k ++) {
			// the system estimate the bata0 rather than let it to be 1 and doesn't calculate it;
			y1[k] = beta[0];
			for (int i = 0; i < mapCostModel.x[k].length; i ++) {
				double temp = mapCostModel.x[k][i] * beta[i + 1];
				y1[k] += temp;
			}
			System.out.print(y1[k] + " , " + mapCostModel.y[k] + " , ");
			System.out.println(Arrays.toString(mapCostModel.x[k]));
		}
		
	}
	
	/**
	 * Min-max scales each column of x, then y, in place, using the extremes over all rows; a
	 * column holding 10, 20, 30 becomes 0, 0.5, 1. It needs x and y from loadDataFromFile.
	 */
	public void normalize() {
		double[] min = new double[num_features];
		double[] max = new double[num_features];
		for (int j = 0; j < min.length; j ++) {
			min[j] = Double.MAX_VALUE;
			max[j] = Double.MIN_VALUE;
		}
		for (double[] dp : x) {
			 for (int j = 0; j < dp.length; j ++) {
				 if (dp[j] < min[j]) {min[j] = dp[j];}
				 if (dp[j] > max[j]) {max[j] = dp[j];}
			 }
		}
		for (int i = 0; i < x.length; i ++) {
			for (int j = 0; j < x[i].length; j ++) {
				x[i][j] = (x[i][j] - min[j]) / (max[j] - min[j]);
			}
		}
		
		double miny = Double.MAX_VALUE;
		double maxy = Double.MIN_VALUE;
		for (double target : y) {
			if (target < miny) {miny = target;}
			if (target > maxy) {maxy = target;}
		}
		for (int i = 0; i < y.length; i ++){
			y[i] = (y[i] - miny) / (maxy - miny);
		}
	}
		
	public void loadDataFromFile(String fname) throws IOException{

		ArrayList<ArrayList<Double>> dps = new ArrayList<ArrayList<Double>>();
		BufferedReader br = new BufferedReader(new FileReader(fname));
		String line = null;
		while ((line = br.readLine()) != null) { 
			// Any line containing the text s0 is dropped before parsing, so it never reaches
			// Double.parseDouble.
			if (line.contains("s0")) continue;
			ArrayList<Double> dp = new ArrayList<Double>();
			for (String s : line.split(",")) {
				// Empty fields are skipped rather than stored, so a blank field shifts every later
				// value down one index.
				if (!s.isEmpty()) {
					dp.add(Double.parseDouble(s));
				}
			}
		    dps.add(dp);
		}
		br.close();

		y = new double[dps.size()];
		x = new double[dps.size()][num_features];
		
		for (int k = 0; k < dps.size(); k ++) {
			ArrayList<Double> dp = dps.get(k);
			
			// Each row needs at least nine parsed values, since index 8 is read; a shorter row
			// throws IndexOutOfBoundsException.
			double numMapTasks = dp.get(6);
			double s0 = dp.get(0);
			double s1 = dp.get(1);
			double s2 = dp.get(2);
			double b0 = dp.get(3);
			double b2 = dp.get(5);
			double mapCpuTime = dp.get(8);
			
			x[k][0] = numMapTasks;
			// With s0=2, s1=3, s2=4, b0=5, b2=6 this gives 6 + 12 = 18, and the next line gives 36
			// + 60 = 96.
			x[k][1] = s0 * s1 + s1 * s2;
			x[k][2] = s0 * s1 * b2 + s1 * s2 * b0;
			
			y[k] = mapCpuTime;
		}
	}

	// get a multiple linear regression model
	public OLSMultipleLinearRegression getRegression() {
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		// y comes first and row k of x pairs with y[k]; the library estimates an intercept because
		// no-intercept is left unset.
		regression.newSampleData(y, x);
		return regression;
	}

}
