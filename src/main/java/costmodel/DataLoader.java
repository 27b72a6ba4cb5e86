/*
 * Turns a CSV of measured job runs into feature and target files for four regression models: the
 * map and reduce phases of a first job and of an aggregation job. loadRawData must run first,
 * since each generate method reads rawDataPoints, derives task counts and products of the s and b
 * columns, stores them in one slot of featureData and targetData, and writes them out. Feature
 * files hold one comma-separated row per data point with no spaces, and target files one value per
 * line, the layout CrossValidation reads back.
 */
package costmodel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DataLoader {
	
	public static void main(String[] args) throws Exception{
		// args[0] is the CSV path and args[1] a prefix joined directly to each of the eight output
		// names in args[2] to args[9].
		String folderName = args[1];
		String mapFileName =folderName+args[2];
		String mapYfileName = folderName+args[3];
		String reduceFileName = folderName+args[4];
		String reduceYfileName = folderName + args[5];
		String aggMapFileName = folderName+args[6];
		String aggMapYfileName = folderName+args[7];
		String aggReduceFileName = folderName+args[8];
		String aggReduceYfileName = folderName+args[9];
		
		
		DataLoader loader = new DataLoader();
		loader.loadRawData(args[0]);
		loader.generateMapTerms(mapFileName, mapYfileName);
		loader.generateReduceTerms(reduceFileName, reduceYfileName);
		loader.generateAggMapTerms(aggMapFileName, aggMapYfileName);
		loader.generateAggReduceTerms(aggReduceFileName, aggReduceYfileName);
		
		
		
	}
	
	
	
	/**
	 * n0 to b2 occupy columns 0 to 5 and the rest follow in sequence, so mIndex is 6,
	 * mapRunningIndex 11, reduceRunningIndex 12, mAggIndex 15, aggMapRunningIndex 19 and
	 * aggReduceRunningIndex 20. Rows need at least 21 cells for every generate method to succeed.
	 */
	public static int n0Index=0, n1Index=1, n2Index=2, b0Index=3, b1Index=4, b2Index=5, mIndex=b2Index+1, rIndex=mIndex+1,
			numReducePerNodeIndex=rIndex+1, mapCPUIndex=numReducePerNodeIndex+1, reduceCPUIndex=mapCPUIndex+1, mapRunningIndex=reduceCPUIndex+1, reduceRunningIndex=mapRunningIndex+1,
			avgShuffleIndex=reduceRunningIndex+1, avgReduceIndex=avgShuffleIndex+1, mAggIndex=avgReduceIndex+1,rAggIndex=mAggIndex+1,
			aggMapCPUIndex=rAggIndex+1, aggReduceCPUIndex=aggMapCPUIndex+1, aggMapRunningIndex=aggReduceCPUIndex+1, aggReduceRunningIndex=aggMapRunningIndex+1;
	//index of fields, e.g. n0 is at index 0, n1 is at 1, etc.
	
	
	public ArrayList<ArrayList<Double>> rawDataPoints=new ArrayList<ArrayList<Double>>();
	//data points read from CSV file
	public int[] numFeatures = {3, 3, 3, 3, 2, 2, 3, 3}; //number of features per phase
	/**
	 * The generate methods here fill slots 1, 3, 5 and 7; each slot's column count comes from
	 * numFeatures and must match the number of features its method writes, or a cell index goes
	 * out of bounds.
	 */
	public double[][][] featureData = new double[8][][];
	public double[][] targetData = new double[8][];
	//phases:
	//0: map phase 1's number of mappers.
	//1: map phase 1's running time.
	//2: reduce phase 1's number of reducers.
	//3: reduce phase 1's running time.
	//4: map phase 2's number of mappers.
	//5: map phase 2's running time.
	//6: reduce phase 2's number of reducers.
	//7: reduce phase 2's running time.
	
	@SuppressWarnings("unchecked")
	public void loadRawData(String fname) throws Exception{
		// Reads every remaining line into a list of doubles, keeping at most the first 26 columns.
		BufferedReader br = new BufferedReader(new FileReader(fname));
		String line;
		while((line=br.readLine())!=null){
			//skip header lines and empty rows
			if (line.contains("s0") || line.contains("N0") || line.replace(",", "").isEmpty())
				continue;
			
			ArrayList<Double> dp = new ArrayList<Double>();
			// The -1 limit keeps trailing empty fields, so a blank cell still occupies its column
			// and later indices stay aligned.
			String[] ss = line.split(",", -1);
			
			for (int j=0; j<26 && j<ss.length; j++){
				String s = ss[j];
				if (s.isEmpty()){
					dp.add(Double.NaN); // an empty cell keeps its column
					continue;
				}
				// A non-numeric cell throws NumberFormatException and stops the load.
				dp.add(Double.parseDouble(s));
			}
			if (dp.size()>0){
				rawDataPoints.add(dp);
			}
		}
		br.close();
	}
	
	/**
	 * Map phase of the first job: features are the map task count, s0*s1 + s1*s2 and s0*s1*b2 +
	 * s1*s2*b0, with the map running time as target. With s0=2, s1=3, s2=4, b0=1, b2=5 the last
	 * two are 6+12 = 18 and 30+12 = 42. NaN cells from loadRawData pass straight into the
	 * features.
	 */
	@SuppressWarnings("unchecked")
	public void generateMapTerms(String xfname1, String yfname1) throws IOException{
		featureData[1] = new double[rawDataPoints.size()][numFeatures[1]];
		targetData[1] = new double[rawDataPoints.size()];
		
		for (int k=0; k<rawDataPoints.size(); k++){
			ArrayList<Double> dp = rawDataPoints.get(k);
			double numMapTasks = dp.get(mIndex);
			double s0 = dp.get(n0Index);
			double s1 = dp.get(n1Index);
			double s2 = dp.get(n2Index);
			double b0 = dp.get(b0Index);
			double b2 = dp.get(b2Index);
			double mapRunningTime = dp.get(mapRunningIndex);
			
			featureData[1][k][0] = numMapTasks;
			featureData[1][k][1] = s0*s1 + s1*s2;
			featureData[1][k][2] = s0*s1*b2 + s1*s2*b0;
			
			targetData[1][k] = mapRunningTime;
		}
		
		BufferedWriter xbw = new BufferedWriter(new FileWriter(xfname1));
		BufferedWriter ybw = new BufferedWriter(new FileWriter(yfname1));
		for (int i=0; i<featureData[1].length; i++){
			// Arrays.toString gives "[6.0, 18.0, 42.0]"; stripping brackets and spaces leaves
			// "6.0,18.0,42.0".
			xbw.write(Arrays.toString(featureData[1][i]).replace("[","").replace("]", "").replace(" ", ""));
			xbw.newLine();
		}
		for (int i=0; i<targetData[1].length; i++){
			ybw.write(targetData[1][i]+"\n");
		}
		xbw.close();
		ybw.close();
		
	}
	
	/**
	 * Reduce phase of the first job, with the reduce running time as target; the first feature is
	 * the same expression as the map phase's third. With s0=2, s1=3, s2=4, b1=1 the other two are
	 * 24 and 8.
	 */
	@SuppressWarnings("unchecked")
	public void generateReduceTerms(String xfname, String yfname) throws IOException{
		featureData[3] = new double[rawDataPoints.size()][numFeatures[3]];
		targetData[3] = new double[rawDataPoints.size()];
		
		for (int k=0; k<rawDataPoints.size(); k++){
			ArrayList<Double> dp = rawDataPoints.get(k);
			double r = dp.get(rIndex);
			double s0 = dp.get(n0Index);
			double s1 = dp.get(n1Index);
			double s2 = dp.get(n2Index);
			double b0 = dp.get(b0Index);
			double b1 = dp.get(b1Index);
			double b2 = dp.get(b2Index);
			double reduceRunningTime = dp.get(reduceRunningIndex);
			
			featureData[3][k][0] = s0*s1*b2 + s1*s2*b0;
			featureData[3][k][1] = s0*s1*s2;
			featureData[3][k][2] = b1*s0*s2;
			targetData[3][k] = reduceRunningTime;
			
		}
		
		BufferedWriter xbw = new BufferedWriter(new FileWriter(xfname));
		BufferedWriter ybw = new BufferedWriter(new FileWriter(yfname));
		for (int i=0; i<featureData[3].length; i++){
			xbw.write(Arrays.toString(featureData[3][i]).replace("[","").replace("]", "").replace(" ", ""));
			xbw.newLine();
		}
		for (int i=0; i<targetData[3].length; i++){
			ybw.write(targetData[3][i]+"\n");
		}
		xbw.close();
		ybw.close();
	}
	
	
	/**
	 * Aggregation map phase: two features, the aggregation map task count and b1*s0*s2, matching
	 * numFeatures[5] = 2.
	 */
	@SuppressWarnings("unchecked")
	public void generateAggMapTerms(String xfname2, String yfname2) throws IOException{
		int phaseIndex = 5;
		System.out.println("aggregation job's map phase, with index = "+phaseIndex);
		// Prints the column read as the target, 19.
		System.out.println(aggMapRunningIndex);
		featureData[phaseIndex] = new double[rawDataPoints.size()][numFeatures[phaseIndex]];
		targetData[phaseIndex] = new double[rawDataPoints.size()];
		
		for (int k=0; k<rawDataPoints.size(); k++){
			ArrayList<Double> dp = rawDataPoints.get(k);
			double numMapTasks = dp.get(mAggIndex);
			double s0 = dp.get(n0Index);
			double s2 = dp.get(n2Index);
			double b1 = dp.get(b1Index);
			double mapRunningTime = dp.get(aggMapRunningIndex);
			
			featureData[phaseIndex][k][0] = numMapTasks;
			featureData[phaseIndex][k][1] = b1*s0*s2;

			targetData[phaseIndex][k] = mapRunningTime;
		}
		
		BufferedWriter xbw = new BufferedWriter(new FileWriter(xfname2));
		BufferedWriter ybw = new BufferedWriter(new FileWriter(yfname2));
		for (int i=0; i<featureData[phaseIndex].length; i++){
			xbw.write(Arrays.toString(featureData[phaseIndex][i]).replace("[","").replace("]", "").replace(" ", ""));
			xbw.newLine();
		}
		for (int i=0; i<targetData[phaseIndex].length; i++){
			ybw.write(targetData[phaseIndex][i]+"\n");
		}
		xbw.close();
		ybw.close();
	}
	
	
	/**
	 * Aggregation reduce phase: the aggregation reducer count, b1*s0*s2 and s0*s2, with the
	 * aggregation reduce running time at column 20 as target.
	 */
	@SuppressWarnings("unchecked")
	public void generateAggReduceTerms(String xfname2, String yfname2) throws IOException{
		int phaseIndex = 7;
		System.out.println("aggregation job's reduce phase, with index = "+phaseIndex);
		featureData[phaseIndex] = new double[rawDataPoints.size()][numFeatures[phaseIndex]];
		targetData[phaseIndex] = new double[rawDataPoints.size()];
		
		for (int k=0; k<rawDataPoints.size(); k++){
			ArrayList<Double> dp = rawDataPoints.get(k);
			
			double numReduceTasks = dp.get(rAggIndex);
			double s0 = dp.get(n0Index);
			double s2 = dp.get(n2Index);
			double b1 = dp.get(b1Index);
			double reduceRunningTime = dp.get(aggReduceRunningIndex);
			
			featureData[phaseIndex][k][0] = numReduceTasks;
			featureData[phaseIndex][k][1] = b1 * s0 * s2;
			featureData[phaseIndex][k][2] = s0*s2;
			
			targetData[phaseIndex][k] = reduceRunningTime;			
		}
		
		BufferedWriter xbw = new BufferedWriter(new FileWriter(xfname2));
		BufferedWriter ybw = new BufferedWriter(new FileWriter(yfname2));
		for (int i=0; i<featureData[phaseIndex].length; i++){
			xbw.write(Arrays.toString(featureData[phaseIndex][i]).replace("[","").replace("]", "").replace(" ", ""));
			xbw.newLine();
		}
		for (int i=0; i<targetData[phaseIndex].length; i++){
			ybw.write(targetData[phaseIndex][i]+"\n");
		}
		xbw.close();
		ybw.close();
	}
	
}
