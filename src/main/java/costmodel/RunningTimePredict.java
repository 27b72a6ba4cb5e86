/*
 * Scores stored coefficient vectors against one feature/target data set. main reads every
 * coefficient line into param, loads the data once, then calls predict for each vector, which
 * appends predictions and errors to one output file and records the relative MSE in relativeMSE,
 * printed at the end. All state is static: main clears param and relativeMSE, readDataPoints
 * clears the data lists and predict clears predictList, so repeated calls in one JVM start fresh.
 */
package costmodel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class RunningTimePredict {

	public static void main(String args[]) throws Exception{
		param.clear();
		relativeMSE.clear();
		
		readParameters(args[0]);
		readDataPoints(args[1], args[2]);
		for (ArrayList<Double> beta : param){
			predict(args[3], beta);
		}
		
		System.out.println("relative MSE");
		System.out.println(Arrays.toString(relativeMSE.toArray()));
	}
	public static ArrayList<ArrayList<Double>> param = new ArrayList<ArrayList<Double>>();
	public static ArrayList<ArrayList<Double>> dataPoints = new ArrayList<ArrayList<Double>>();
	public static ArrayList<Double> ylist = new ArrayList<Double>();
	public static ArrayList<Double> predictList = new ArrayList<Double>();
	public static ArrayList<Double> relativeMSE = new ArrayList<Double>();
	/**
	 * Each line must hold bare numbers separated by a comma and a space, intercept first; brackets
	 * or other separators make parseDouble throw.
	 */
	public static void readParameters(String fname) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(fname));
		String line;
		String[] ss;
		while((line=br.readLine())!=null){
			ss = line.split(", ");
			ArrayList<Double> list = new ArrayList<Double>();
			for (String s : ss){
				list.add(Double.parseDouble(s));
			}
			param.add(list);
		}
		br.close();
	}
	
	public static void readDataPoints(String fname, String yfname) throws IOException{
		dataPoints.clear();
		ylist.clear();
		BufferedReader br = new BufferedReader(new FileReader(fname));
		String line;
		String[] ss;
		while((line=br.readLine())!=null){
			ArrayList<Double> list = new ArrayList<Double>();
			// Each single comma or whitespace character is a separator, so two in a row yield an
			// empty token that parseDouble rejects.
			ss = line.split("[,\\s]");
			for (String s : ss){
				list.add(Double.parseDouble(s));
			}
			dataPoints.add(list);
		}
		br.close();
		br = new BufferedReader(new FileReader(yfname));
		while ((line=br.readLine())!=null){
			ylist.add(Double.parseDouble(line));
		}
		br.close();
	}
	
	public static void predict(String outFname, ArrayList<Double> beta) throws IOException{
		predictList.clear();
		for (ArrayList<Double> dp : dataPoints){
			// beta needs one more entry than the row has features: beta [1, 2, 3] and row [4, 5]
			// give 1 + 8 + 15 = 24.
			double predict = beta.get(0);
			for (int j=0; j<dp.size(); j++){
				predict += dp.get(j)*beta.get(j+1);
			}
			predictList.add(predict);
		}
		
		double sum = 0;
		double relSum = 0;
		// The target list is indexed in step with the predictions, so it needs at least as many
		// lines as there are rows.
		for (int i=0; i<predictList.size(); i++){
			sum += Math.pow(predictList.get(i) - ylist.get(i),2);
			relSum += Math.pow((predictList.get(i)-ylist.get(i))/ylist.get(i), 2);
		}
		double mse = sum/ylist.size();
		double relMse = relSum/ylist.size();
		relativeMSE.add(relMse);
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outFname, true));
		for (int i=0; i<dataPoints.size(); i++){
			bw.write(predictList.get(i)+", " + ylist.get(i)+" [ ");
			for (double d : dataPoints.get(i)){
				bw.write(d+", ");
			}
			bw.write("]\n");
		}
		bw.write("mean squre error = "+mse);
		bw.write("\nmean relative squre error = "+relMse);
		// Ten "+" lines separate the blocks of successive predict calls in the appended file.
		for (int k=0; k<10; k++){
			bw.write("+\n");
		}
		bw.close();
	}

}
