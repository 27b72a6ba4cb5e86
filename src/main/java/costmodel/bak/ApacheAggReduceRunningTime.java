/*
 * Fits an ordinary least squares model of the target in field 17 of a comma-separated sample file
 * against three products of its fields. trainOnAll sets num_features, loads rows with
 * loadDataFromFile, rescales x and y in place with normalize, writes the scaled rows to two files
 * and fits them through getRegression. Each row's fitted value, computed from the coefficients, is
 * printed beside its scaled target.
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

public class ApacheAggReduceRunningTime {

	/**
	 * To learn on all the sample data: calculate regression 
	 * and the residual sum of squares
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		String fname = "/Users/someuser/MyStack/labwork/matrix-multiply/fit-regression/" + 
				"sequence-matrix - learn regression.csv";
		String xfname = "/Users/someuser/MyStack/labwork/matrix-multiply/fit-regression/" + 
				"seq-agg-reduce-running-time.csv";
		String yfname = "/Users/someuser/MyStack/labwork/matrix-multiply/fit-regression/" + 
				"seq-agg-reduce-running-time-y.csv";
	
		ApacheAggReduceRunningTime.trainOnAll(fname, xfname, yfname);	
	}
	
	public static void trainOnAll(String fname, String xfname, String yfname) throws Exception {
		ApacheAggReduceRunningTime aggReduceCost = new ApacheAggReduceRunningTime();
		// Must be set before loading: loadDataFromFile sizes each x row from it and normalize
		// sizes its min and max arrays from it.
		aggReduceCost.num_features = 3;
		aggReduceCost.feature_names = new String[] { "reduce-input-and-addition", "num-of-reduce-calls", 
				"reduce-output-size"};
		
		aggReduceCost.loadDataFromFile(fname);
		aggReduceCost.normalize();
		BufferedWriter xbw = new BufferedWriter(new FileWriter(xfname));
		BufferedWriter ybw = new BufferedWriter(new FileWriter(yfname));
		for (int i = 0; i < aggReduceCost.x.length; i++) {
			// Arrays.toString output such as "[0.5, 1.0, 0.0]" is written as 0.5,1.0,0.0 after
			// stripping brackets and spaces.
			xbw.write(Arrays.toString(aggReduceCost.x[i]).replace("[", "").replace("]", "").replace(" ", ""));
			xbw.newLine();
		}
		for (int i = 0; i < aggReduceCost.x.length; i++) {
			ybw.write(String.valueOf(aggReduceCost.y[i]) + "\n");
		}
		xbw.close();
		ybw.close();
		
		OLSMultipleLinearRegression reg = aggReduceCost.getRegression();
		double[] beta = reg.estimateRegressionParameters();
		System.out.println("beta = " + Arrays.toString(beta));
		System.out.println("No intercept? " + reg.isNoIntercept());
		System.out.println("residual sum of squres = " + reg.calculateResidualSumOfSquares());
		
		double[] y1 = new double[aggReduceCost.y.length];
		for (int k = 0; k < y1.length; k++) {
			// The default intercept makes beta[0] the intercept, with beta[i+1] multiplying
			// feature i.
			y1[k] = beta[0];
			for (int i = 0; i < aggReduceCost.x[k].length; i++) {
				double temp = aggReduceCost.x[k][i] * beta[i+1];
				y1[k] += temp;
			}
			// y1 is normalized
			System.out.print(y1[k] + " , " + aggReduceCost.y[k] + " , ");
			System.out.println(Arrays.toString(aggReduceCost.x[k]));
		}
	}
	
	public int num_features;
	public String[] feature_names;
	public double[] y;
	public double[][] x;
	
	public void normalize() {
		// x
		double[] min = new double[num_features];
		double[] max = new double[num_features];
		for (int j = 0; j < min.length; j++) {
			min[j] = Double.MAX_VALUE;
			max[j] = Double.MIN_VALUE;
		}
		for (double[] dp : x) {
			for (int j = 0; j < dp.length; j++) {
				if (dp[j] < min[j]) {
					min[j] = dp[j];
				}
				if (dp[j] > max[j]) {
					max[j] = dp[j];
				}
			}
		}
		
		for (int i = 0; i < x.length; i++) {
			for (int j = 0; j < x[i].length; j++) {
				// Min-max scaling per column: values 2, 5 and 8 become 0, 0.5 and 1. A column with
				// one repeated value gives 0/0, which is NaN.
				x[i][j] = (x[i][j] - min[j]) / (max[j] - min[j]);
			}
		}
		
		// y
		double miny = Double.MAX_VALUE;
		double maxy = Double.MIN_VALUE;
		for (double target : y) {
			if (target < miny) {
				miny = target;
			}
			if (target > maxy) {
				maxy = target;
			}
		}
		for (int i = 0; i < y.length; i++) {
			// y is rescaled to 0 to 1 by its own range, so the fitted values printed later are in
			// these units too.
			y[i] = (y[i] - miny) / (maxy - miny);
		}
	}
	
	public void loadDataFromFile(String fname) 
			throws IOException {
		ArrayList<ArrayList<Double>> dps = new ArrayList<>();
		BufferedReader br = new BufferedReader(new FileReader(fname));
		String line;
		while ((line = br.readLine()) != null) {
			// skip the title line
			if (line.contains("s0")) {
				// Any line containing s0 is taken as the header and skipped.
				continue;
			}
			ArrayList<Double> dp = new ArrayList<>();
			String[] ss = line.split(",");
			for (String s : ss) {
				// Dropping empty fields means an empty cell shifts every later column one position
				// left for the reads below.
				if (!s.isEmpty()) {
					dp.add(Double.parseDouble(s));
				}
			}
			dps.add(dp);
		}
		br.close();
		
		// get features and target
		y = new double[dps.size()];
		x = new double[dps.size()][num_features];
		for (int k = 0; k < dps.size(); k++) {
			ArrayList<Double> dp = dps.get(k);
			// features
			double s0 = dp.get(0);
			// Fields 0, 2, 4 and 5 feed the features and field 17 is the target, so each row needs
			// at least 18 non-empty fields or get throws IndexOutOfBoundsException.
			double s2 = dp.get(2);
			double b1 = dp.get(4);
			double b2 = dp.get(5);

			// target
			double aggReduceRunningTime = dp.get(17);
			// now add these features
			x[k][0] = s0 * s2 * b1;
			x[k][1] = s0 * b2;
			// The third feature drops b1 from the first: with s0=100, s2=0.5 and b1=0.2, x[k][0]
			// is 10 and x[k][2] is 50.
			x[k][2] = s0 * s2;
			// add target
			y[k] = aggReduceRunningTime;	
		}
	}
	
	public OLSMultipleLinearRegression getRegression() {
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		// A new regression is built from the current x and y on each call, with y as the target
		// and each x row as one observation.
		regression.newSampleData(y, x);
		return regression;
	}
}
