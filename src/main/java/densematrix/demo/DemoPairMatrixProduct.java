/*
 * Runs one block-matrix multiply job followed by one aggregation job that depends on it. Each job
 * also gets its own map and reduce heap, sort buffer, reduce input buffer and slow-start settings.
 * getProperties fills the static arrays from a properties file and runJobs builds both jobs from
 * them, so main calls getProperties first. With mnumber at 2, only index 1 of each array is used.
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

public class DemoPairMatrixProduct {
	/**
	 * With 2, every loop covers i = 1 only. Raising it adds more multiply and aggregation pairs,
	 * each linked only to its own multiply job.
	 */
	public static int mnumber = 2;
	/**
	 * One value per job index, read from keys such as "1dmapheap"; a key missing from the file
	 * leaves null.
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

	/**
	 * The agg-prefixed arrays hold the same kinds of settings for the aggregation job, read from
	 * keys such as "1aggdmapheap".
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
	public static String[] aggNumReduceTasks = new String[mnumber];

	/**
	 * args[0] is the properties file path; without it, the call throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		String sucInfo = getProperties(args[0]);
		System.out.println(sucInfo);
		runJobs();
	}

	public static void runJobs() throws Exception {
		ControlledJob[] mJob = new ControlledJob[mnumber];
		ControlledJob[] aggJob = new ControlledJob[mnumber];
		for (int i = 1; i < mnumber; i++) {
			// The positional order differs from the field order. Sort buffer, reduce input buffer,
			// slow-start, map heap and reduce heap come first, then resources, inputs, output,
			// block sizes, block counts, nline, per-emit limit and reduce tasks, 21 values in all.
			String[] mJobArgs = new String[] { diosortmb[i],
					dredinputbuffer[i], dredslowstart[i], dmapheap[i],
					dredheap[i], dmapcpu[i], dmapmemory[i], dreducecpu[i],
					dreducememory[i], input1[i], input2[i], output[i],
					blocksize0[i], blocksize1[i], blocksize2[i], numblocks0[i],
					numblocks1[i], numblocks2[i], nline[i], numLimitPerEmit[i],
					numReduceTasks[i] };
			for (String arg : mJobArgs) {
				System.out.println(arg);
			}
			mJob[i] = BlockMatrixMultiplyNLineLimit
					.generateControlledJob(mJobArgs);
			// Twelve values, starting with the same five kinds of settings as the multiply job;
			// output[i], also given to the multiply job, sits just before aggoutput[i].
			String[] aggJobArgs = new String[] { aggdiosortmb[i],
					aggdredinputbuffer[i], aggdredslowstart[i],
					aggdmapheap[i], aggdredheap[i], aggdmapcpu[i],
					aggdmapmemory[i], aggdreducecpu[i], aggdreducememory[i],
					output[i], aggoutput[i], aggNumReduceTasks[i] };
			for (String arg : aggJobArgs) {
				System.out.println(arg);
			}
			aggJob[i] = BlockMatrixAggregate
					.generateControlledJob(aggJobArgs);
			// JobControl holds the aggregation until the multiply succeeds; if the multiply fails,
			// the aggregation is marked failed by dependency and not run.
			aggJob[i].addDependingJob(mJob[i]);
		}
		// No links between pairs are added, so with a larger mnumber the pairs could run in
		// parallel.
		JobControl jctl = new JobControl("jobctrl");
		for (int i = 1; i < mnumber; i++) {
			jctl.addJob(mJob[i]);
			jctl.addJob(aggJob[i]);
		}
		// JobControl's scheduling loop runs on its own thread while this thread waits.
		Thread jcthread = new Thread(jctl);
		jcthread.start();
		while (!jctl.allFinished()) {
			// Polls every 5 seconds until no job is waiting, ready or running, whatever the
			// outcome; stop then ends the scheduling loop.
			Thread.sleep(5000);
		}
		jctl.stop();
	}

	/**
	 * Keys are the index followed by the name, so with mnumber 2 only keys prefixed with "1", such
	 * as "1diosortmb", are read, and absent keys store null. A missing file throws
	 * FileNotFoundException from the FileInputStream constructor; otherwise a fixed success
	 * message is returned.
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
			dmapheap[i] = prop.getProperty(i + "dmapheap");
			diosortmb[i] = prop.getProperty(i + "diosortmb");
			dredheap[i] = prop.getProperty(i + "dredheap");

			dredinputbuffer[i] = prop.getProperty(i + "dredinputbuffer");
			dredslowstart[i] = prop.getProperty(i + "dredslowstart");

			dmapcpu[i] = prop.getProperty(i + "dmapcpu");
			dmapmemory[i] = prop.getProperty(i + "dmapmemory");
			dreducecpu[i] = prop.getProperty(i + "dreducecpu");
			dreducememory[i] = prop.getProperty(i + "dreducememory");
			// Only some values are echoed here; runJobs later prints both full argument lists.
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

			aggdmapheap[i] = prop.getProperty(i + "aggdmapheap");
			aggdiosortmb[i] = prop.getProperty(i + "aggdiosortmb");
			aggdredheap[i] = prop.getProperty(i + "aggdredheap");

			aggdredinputbuffer[i] = prop.getProperty(i
					+ "aggdredinputbuffer");
			aggdredslowstart[i] = prop.getProperty(i + "aggdredslowstart");

			aggdmapcpu[i] = prop.getProperty(i + "aggdmapcpu");
			System.out.println("aggdmapcpu[" + i + "]" + aggdmapcpu[i]);
			aggdmapmemory[i] = prop.getProperty(i + "aggdmapmemory");
			aggdreducecpu[i] = prop.getProperty(i + "aggdreducecpu");
			aggdreducememory[i] = prop.getProperty(i + "aggdreducememory");
			aggNumReduceTasks[i] = prop.getProperty(i
					+ "aggNumReduceTasks");
		}
		return "[SUCCEEDED]load properties.";

	}
}
