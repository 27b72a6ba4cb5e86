/*
 * Builds and runs a tree of Hadoop jobs: seven block-matrix multiply jobs, each followed by its
 * own aggregation job. Jobs 5, 6 and 7 are held back until the aggregations of jobs 1 and 2, 3 and
 * 4, and 5 and 6 have finished. getProperties fills the static parameter arrays from a properties
 * file, and runJobs reads those same arrays to build the argument lists, so getProperties must run
 * first. Job numbers run from 1 to mnumber - 1, and slot 0 of every array is never filled or read.
 */
package densematrix.demo;

import densematrix.BlockMatrixAggregate;
import densematrix.BlockMatrixMultiplyNLineLimit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

public class DemoBushyPlan {
	/**
	 * Length of every parameter array. With 8, indices 1 to 7 hold the seven job pairs, and the
	 * dependency wiring in runJobs refers to indices up to 7.
	 */
	public static int mnumber = 8;
	/**
	 * Each array holds one property value per job index, or null where the file lacks that key.
	 */
	public static String[] djavaheap = new String[mnumber];
	public static String[] dmapcpu = new String[mnumber];
	public static String[] dmapmemory = new String[mnumber];
	public static String[] dreducecpu = new String[mnumber];
	public static String[] dreducememory = new String[mnumber];
	public static String[] input1 = new String[mnumber];
	public static String[] input2 = new String[mnumber];
	public static String[] output = new String[mnumber];
	public static String[] aggoutput = new String[mnumber];
	public static String[] blocksize0 = new String[mnumber];
	public static String[] blocksize1 = new String[mnumber];
	public static String[] blocksize2 = new String[mnumber];
	public static String[] numblocks0 = new String[mnumber];
	public static String[] numblocks1 = new String[mnumber];
	public static String[] numblocks2 = new String[mnumber];
	public static String[] nline = new String[mnumber];
	public static String[] numLimitPerEmit = new String[mnumber];
	public static String[] numReduceTasks = new String[mnumber];

	// aggregation parameters
	public static String[] aggdmapcpu = new String[mnumber];
	/**
	 * These take the place of the multiply job's cpu, memory and reduce settings in the
	 * aggregation argument list, while djavaheap is used by both jobs.
	 */
	public static String[] aggdmapmemory = new String[mnumber];
	public static String[] aggdreducecpu = new String[mnumber];
	public static String[] aggdreducememory = new String[mnumber];
	public static String[] aggNumReduceTasks = new String[mnumber];

	/**
	 * args[0] must be the properties file path; without it, ArrayIndexOutOfBoundsException is
	 * thrown before any job is built.
	 */
	public static void main(String[] args) throws Exception {
		// read from properties file
		String sucInfo = getProperties(args[0]);
		// print properties out
		System.out.println(sucInfo);
		// execute the jobs
		runJobs();
	}

	public static void runJobs() throws Exception {
		// mJob is controlled for multiply jobs, aggJob is for aggregate jobs
		ControlledJob[] mJob = new ControlledJob[mnumber];
		ControlledJob[] aggJob = new ControlledJob[mnumber];
		// generate the controlled jobs
		// we have to generate all controlled jobs for latter adding dependencies
		for (int i = 1; i < mnumber; i++) {
			// generateControlledJob takes these by position: heap, four map/reduce resource
			// values, two inputs, output, three block sizes, three block counts, nline, per-emit
			// limit and reduce task count. Reordering them shifts every value into the wrong slot.
			String[] mJobArgs = new String[] { djavaheap[i], dmapcpu[i],
					dmapmemory[i], dreducecpu[i], dreducememory[i], input1[i],
					input2[i], output[i], blocksize0[i], blocksize1[i],
					blocksize2[i], numblocks0[i], numblocks1[i], numblocks2[i],
					nline[i], numLimitPerEmit[i], numReduceTasks[i] };
			for (String arg : mJobArgs) {
				System.out.println(arg);
			}
			mJob[i] = BlockMatrixMultiplyNLineLimit
					.generateControlledJob(mJobArgs);
			// output[i] is the same value given to the multiply job above, placed just before
			// aggoutput[i].
			String[] aggJobArgs = new String[] { djavaheap[i],
					aggdmapcpu[i], aggdmapmemory[i], aggdreducecpu[i],
					aggdreducememory[i], output[i], aggoutput[i],
					aggNumReduceTasks[i] };
			for (String arg : aggJobArgs) {
				System.out.println(arg);
			}
			aggJob[i] = BlockMatrixAggregate
					.generateControlledJob(aggJobArgs);
			// JobControl keeps aggJob[i] waiting until mJob[i] succeeds; if the multiply fails,
			// the aggregation is marked failed by dependency and never runs.
			aggJob[i].addDependingJob(mJob[i]);
		}
		// ***add dependencies now***
		mJob[5].addDependingJob(aggJob[1]);
		// Multiply 5 waits for aggregations 1 and 2, multiply 6 for 3 and 4, and multiply 7 for 5
		// and 6. So pairs 1 to 4 can run side by side, pairs 5 and 6 follow, and pair 7 runs last.
		mJob[5].addDependingJob(aggJob[2]);
		mJob[6].addDependingJob(aggJob[3]);
		mJob[6].addDependingJob(aggJob[4]);
		mJob[7].addDependingJob(aggJob[5]);
		mJob[7].addDependingJob(aggJob[6]);
		JobControl jctl = new JobControl("jobctrl");

		// add the jobs
		for (int i = 1; i < mnumber; i++) {
			// Both jobs of each pair are registered, since JobControl only schedules jobs that
			// were added to it.
			jctl.addJob(mJob[i]);
			jctl.addJob(aggJob[i]);
		}
		// execute the jobs
		Thread jcthread = new Thread(jctl);
		// JobControl runs its scheduling loop on this thread, submitting each job once all of its
		// depending jobs have succeeded.
		jcthread.start();
		// check the execution status
		while (!jctl.allFinished()) {
			// Polls every 5 seconds. allFinished becomes true once no job is waiting, ready or
			// running, whether the jobs succeeded or failed, and stop then ends the JobControl
			// loop.
			Thread.sleep(5000);
		}
		jctl.stop();
	}

	/**
	 * Each key is the job index followed by the parameter name, e.g. index 3 reads "3dmapcpu" and
	 * "3aggoutput". getProperty returns null for a missing key, and that null is stored unchecked.
	 * A missing file throws FileNotFoundException from the FileInputStream constructor; otherwise
	 * a fixed success message is returned.
	 */
	public static String getProperties(String propFileName) throws Exception {
		Properties prop = new Properties();
		InputStream fileInputStream = new FileInputStream(propFileName);
		if (fileInputStream != null) {

			prop.load(fileInputStream);
			fileInputStream.close();
		} else {
			throw new FileNotFoundException("property file '" + propFileName
					+ "' not found in the classpath");
		}
		for (int i = 1; i < mnumber; i++) {
			// multiplication parameter properties ************************************************
			djavaheap[i] = prop.getProperty(i + "djavaheap");
			dmapcpu[i] = prop.getProperty(i + "dmapcpu");
			dmapmemory[i] = prop.getProperty(i + "dmapmemory");
			dreducecpu[i] = prop.getProperty(i + "dreducecpu");
			dreducememory[i] = prop.getProperty(i + "dreducememory");
			// Only a few values are echoed here; runJobs prints each full argument list again.
			System.out.println("dmapcpu[" + i + "] = " + dmapcpu[i]);
			input1[i] = prop.getProperty(i + "input1");
			input2[i] = prop.getProperty(i + "input2");
			output[i] = prop.getProperty(i + "output");
			System.out.println("output[" + i + "] = " + output[i]);
			aggoutput[i] = prop.getProperty(i + "aggoutput");
			blocksize0[i] = prop.getProperty(i + "blocksize0");
			blocksize1[i] = prop.getProperty(i + "blocksize1");
			blocksize2[i] = prop.getProperty(i + "blocksize2");
			numblocks0[i] = prop.getProperty(i + "numblocks0");
			numblocks1[i] = prop.getProperty(i + "numblocks1");
			numblocks2[i] = prop.getProperty(i + "numblocks2");
			nline[i] = prop.getProperty(i + "nline");
			numLimitPerEmit[i] = prop.getProperty(i + "numLimitPerEmit");
			numReduceTasks[i] = prop.getProperty(i + "numReduceTasks");
			// aggregation parameter properties ****************************************************
			aggdmapcpu[i] = prop.getProperty(i + "aggdmapcpu");
			System.out.println("aggdmapcpu[" + i + "]" + aggdmapcpu[i]);
			aggdmapmemory[i] = prop.getProperty(i + "aggdmapmemory");
			aggdreducecpu[i] = prop.getProperty(i + "aggdreducecpu");
			aggdreducememory[i] = prop.getProperty(i + "aggdreducememory");
			aggNumReduceTasks[i] = prop.getProperty(i
					+ "aggNumReduceTasks");
		}
		return "[SUCCEEDED] load properties.";

	}
}
