/*
 * Reads a properties file of per-run settings into parallel static arrays. For each run index it
 * then builds a block matrix multiplication job and an aggregation job that depends on it, and
 * runs them all. main loads the properties first, because runJobs only reads the arrays that
 * getProperties fills. Run slots go from 1 to mnumber - 1 and slot 0 is never filled or read, so
 * with mnumber = 2 exactly one pair of jobs runs. JobControl runs the jobs on its own thread while
 * the main thread polls until they finish.
 */
package matrixmultiplication.noarithmetic;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

import matrixmultiplication.dense.recordlimited.noarithmetic.BlockBasedMM;
import matrixmultiplication.dense.recordlimited.noarithmetic.BlockMatrixAggregate;

public class DemoPairMatrixProduct {

	/**
	 * Length of every settings array below; the usable run indices are 1 to mnumber - 1.
	 */
	public static int mnumber = 2;

	/**
	 * Settings for the multiplication job, one slot per run index. Each slot holds the raw string
	 * from the properties file, or null when that key is absent.
	 */
	public static String[] dmapheap = new String[mnumber];
	public static String[] diosortmb = new String[mnumber];
	public static String[] dredheap = new String[mnumber];
	public static String[] dredinputbuffer = new String[mnumber];
	public static String[] dredslowstart = new String[mnumber];
	public static String[] dmapcpu = new String[mnumber];
	public static String[] dmapmemory = new String[mnumber];
	public static String[] dreducecpu = new String[mnumber];
	public static String[] dreducememory = new String[mnumber];

	public static String[] dReduceOutputBlockSize = new String[mnumber];

	/**
	 * Per-run paths: output[i] is written by the multiplication job and is also passed to the
	 * aggregation job, which writes to aggoutput[i].
	 */
	public static String[] input1 = new String[mnumber];
	public static String[] input2 = new String[mnumber];
	public static String[] output = new String[mnumber];
	public static String[] aggoutput = new String[mnumber];

	public static String[] matrixsize0 = new String[mnumber];
	public static String[] matrixsize1 = new String[mnumber];
	public static String[] matrixsize2 = new String[mnumber];
	public static String[] numblocks0 = new String[mnumber];
	public static String[] numblocks1 = new String[mnumber];
	public static String[] numblocks2 = new String[mnumber];
	public static String[] nline = new String[mnumber];
	public static String[] numLimitPerEmit = new String[mnumber];
	public static String[] numReduceTasks = new String[mnumber];

	/**
	 * Settings for the aggregation job, filled by the same loop from keys that carry the "agg"
	 * prefix.
	 */
	public static String[] aggdmapheap = new String[mnumber];
	public static String[] aggdiosortmb = new String[mnumber];
	public static String[] aggdredheap = new String[mnumber];
	public static String[] aggdredinputbuffer = new String[mnumber];
	public static String[] aggdredslowstart = new String[mnumber];
	public static String[] aggdmapcpu = new String[mnumber];
	public static String[] aggdmapmemory = new String[mnumber];
	public static String[] aggdreducecpu = new String[mnumber];
	public static String[] aggdreducememory = new String[mnumber];
	public static String[] aggdblocksize = new String[mnumber];
	public static String[] aggNumReduceTasks = new String[mnumber];

	public static void main(String[] args) throws Exception
	{

		// load property from file
		String sucInfo = getProperties(args[0]);
		System.out.println(sucInfo);

		runJobs();

	}

	public static void runJobs() throws Exception{

		ControlledJob[] mJob = new ControlledJob[mnumber];
		ControlledJob[] aggJob = new ControlledJob[mnumber];

		// Starts at 1 to match the slots getProperties fills, building one multiplication job and
		// one aggregation job per run.
		for(int i=1; i < DemoPairMatrixProduct.mnumber; i++){

			// The array is positional, and its order is what BlockBasedMM.generateControlledJob
			// receives, so adding or moving a setting means changing both sides together. The
			// values are printed so the log shows what each job got.
			String[] mJobArgs = {DemoPairMatrixProduct.diosortmb[i], DemoPairMatrixProduct.dredinputbuffer[i], DemoPairMatrixProduct.dredslowstart[i], DemoPairMatrixProduct.dmapheap[i], DemoPairMatrixProduct.dredheap[i], DemoPairMatrixProduct.dmapcpu[i], DemoPairMatrixProduct.dmapmemory[i], DemoPairMatrixProduct.dreducecpu[i], DemoPairMatrixProduct.dreducememory[i], DemoPairMatrixProduct.dReduceOutputBlockSize[i], DemoPairMatrixProduct.input1[i], DemoPairMatrixProduct.input2[i], DemoPairMatrixProduct.output[i], DemoPairMatrixProduct.matrixsize0[i], DemoPairMatrixProduct.matrixsize1[i], DemoPairMatrixProduct.matrixsize2[i], DemoPairMatrixProduct.numblocks0[i], DemoPairMatrixProduct.numblocks1[i],DemoPairMatrixProduct.numblocks2[i], DemoPairMatrixProduct.nline[i], DemoPairMatrixProduct.numLimitPerEmit[i], DemoPairMatrixProduct.numReduceTasks[i]};
				for(String arg : mJobArgs){
					System.out.println(arg);
				}

				mJob[i] = BlockBasedMM.generateControlledJob(mJobArgs);
				
				// Also positional; output[i], the multiplication job's result path, is passed here
				// next to aggoutput[i].
				String[] aggJobArgs = {DemoPairMatrixProduct.aggdiosortmb[i], DemoPairMatrixProduct.aggdredinputbuffer[i], DemoPairMatrixProduct.aggdredslowstart[i], DemoPairMatrixProduct.aggdmapheap[i], DemoPairMatrixProduct.aggdredheap[i], DemoPairMatrixProduct.aggdmapcpu[i], DemoPairMatrixProduct.aggdmapmemory[i], DemoPairMatrixProduct.aggdreducecpu[i], DemoPairMatrixProduct.aggdreducememory[i], DemoPairMatrixProduct.aggdblocksize[i], DemoPairMatrixProduct.output[i], DemoPairMatrixProduct.aggoutput[i], DemoPairMatrixProduct.aggNumReduceTasks[i]};
				aggJob[i] = BlockMatrixAggregate.generateControlledJob(aggJobArgs);
				// JobControl starts the aggregation job only after mJob[i] succeeds; if mJob[i]
				// fails, the dependent job is not run.
				aggJob[i].addDependingJob(mJob[i]);
				
		}

		JobControl jctl = new JobControl("jobctrl");

		// Both jobs of each run are registered here; the dependency, not the order of these calls,
		// decides which job starts first.
		for(int i=1; i < DemoPairMatrixProduct.mnumber; i++){
			jctl.addJob(mJob[i]);
			jctl.addJob(aggJob[i]);
		}

		// JobControl is a Runnable that keeps submitting jobs as they become ready, so it needs
		// its own thread while this one waits.
		Thread jcthread = new Thread(jctl);
		jcthread.start();

		// Polls every 5 seconds. allFinished becomes true once every job has succeeded or failed,
		// so a failed job also ends the wait.
		while(!jctl.allFinished()){
			Thread.sleep(5000);
		}

		// Ends the JobControl loop so its thread can exit; without this call that thread keeps
		// running after all jobs are done.
		jctl.stop();
	
	}

	/**
	 * Loads propFileName and copies each run's settings into the static arrays, then returns a
	 * status string for main to print. Each key is the run index followed by a name, so run 1's
	 * map heap comes from "1dmapheap". If the file is missing, the FileInputStream constructor
	 * throws FileNotFoundException.
	 */
	public static String getProperties(String propFileName) throws Exception{

		Properties prop = new Properties();

		InputStream inputStream = new FileInputStream(propFileName);
		if (inputStream != null) {
			prop.load(inputStream);
			inputStream.close();

			for(int i=1; i < mnumber; i++){

				dmapheap[i] = prop.getProperty(i+"dmapheap");
				diosortmb[i] = prop.getProperty(i+"diosortmb");
				dredheap[i] = prop.getProperty(i+"dredheap");
				dredinputbuffer[i] = prop.getProperty(i+"dredinputbuffer");
				dredslowstart[i] = prop.getProperty(i+"dredslowstart");
				dmapcpu[i] = prop.getProperty(i+"dmapcpu");
				dmapmemory[i] = prop.getProperty(i+"dmapmemory");
				dreducecpu[i] = prop.getProperty(i+"dreducecpu");
				dreducememory[i] = prop.getProperty(i+"dreducememory");

				// This key is spelled all lowercase ("1dreduceoutputblocksize"), unlike the array
				// name; Properties keys are case-sensitive.
				dReduceOutputBlockSize[i] = prop.getProperty(i+"dreduceoutputblocksize");

				input1[i] = prop.getProperty(i+"input1");
				input2[i] = prop.getProperty(i+"input2");
				output[i] = prop.getProperty(i+"output");

				matrixsize0[i] = prop.getProperty(i+"matrixsize0");
				matrixsize1[i] = prop.getProperty(i+"matrixsize1");
				matrixsize2[i] = prop.getProperty(i+"matrixsize2");
				numblocks0[i] = prop.getProperty(i+"numblocks0");
				numblocks1[i] = prop.getProperty(i+"numblocks1");
				numblocks2[i] = prop.getProperty(i+"numblocks2");
				nline[i] = prop.getProperty(i+"nline");
				// These keys use camel case ("1numLimitPerEmit", "1numReduceTasks"), and the file
				// must match that spelling exactly.
				numLimitPerEmit[i] = prop.getProperty(i+"numLimitPerEmit");
				numReduceTasks[i] = prop.getProperty(i+"numReduceTasks");

				aggoutput[i] = prop.getProperty(i+"aggoutput");

				aggdmapheap[i] = prop.getProperty(i+"aggdmapheap");
				aggdiosortmb[i] = prop.getProperty(i+"aggdiosortmb");
				aggdredheap[i] = prop.getProperty(i+"aggdredheap");
				aggdredinputbuffer[i] = prop.getProperty(i+"aggdredinputbuffer");
				aggdredslowstart[i] = prop.getProperty(i+"aggdredslowstart");
				aggdmapcpu[i] = prop.getProperty(i+"aggdmapcpu");
				System.out.println("aggdmapcpu["+i+"]"+aggdmapcpu[i]);
				aggdmapmemory[i] = prop.getProperty(i+"aggdmapmemory");
				aggdreducecpu[i] = prop.getProperty(i+"aggdreducecpu");
				aggdreducememory[i] = prop.getProperty(i+"aggdreducememory");
				aggdblocksize[i] = prop.getProperty(i+"aggdblocksize");
				aggNumReduceTasks[i] = prop.getProperty(i+"aggNumReduceTasks");

			}
			return "[SUCCEEDED]load properties.";
		} else {
			throw new FileNotFoundException("property file '" + propFileName + "' not found in the classpath");
		}                  


	}

}
