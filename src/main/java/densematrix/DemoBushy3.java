/*
 * Multiplies eight inputs as a bushy tree of Hadoop jobs: four pairs first, then the two pairs of
 * pair results, then a final product, all scheduled by one JobControl. Every product is a
 * BlockMatrixMultiplyNLineLimit job plus a BlockMatrixAggregate job that waits for it. Each
 * aggregate output path is passed as an input to the level above. Paths occupy args[0] to args[21]
 * and settings args[22] to args[35], so 36 arguments are required.
 */
package densematrix;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

public class DemoBushy3 {
	public static void main(String args[]) throws Exception {
		// Index 22 is the first argument after the 22 path arguments.
		int blockParameterIndex = 22;
		String bs0 = args[blockParameterIndex];
		String bs1 = args[blockParameterIndex + 1];
		String bs2 = args[blockParameterIndex + 2];
		String b0 = args[blockParameterIndex + 3];
		String b1 = args[blockParameterIndex + 4];
		String b2 = args[blockParameterIndex + 5];

		// A second block group, passed to the m3m4, m5m6, m7m8 and m56m78 multiply jobs.
		String bs3 = args[blockParameterIndex + 6];
		String bs4 = args[blockParameterIndex + 7];
		String bs5 = args[blockParameterIndex + 8];
		String b3 = args[blockParameterIndex + 9];
		String b4 = args[blockParameterIndex + 10];
		String b5 = args[blockParameterIndex + 11];

		String linesPerMap = args[blockParameterIndex + 12];
		String numLimitPerEmit = args[blockParameterIndex + 13];

		// Passed as the first element of every job's arguments, giving each job the same child
		// heap option.
		String dpara = "-Dmapred.child.java.opts=-Xmx1024M";

		// The first leaf multiplies args[0] by args[1] into args[2]; its aggregate turns args[2]
		// into args[3].
		String para1[] = { dpara, args[0], args[1], args[2], bs0, bs1, bs2, b0,
				b1, b2, linesPerMap, numLimitPerEmit };
		ControlledJob m1m2cjob1 = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para1);
		String para1agg[] = { dpara, args[2], args[3], b0, b2 };
		ControlledJob m1m2cjob1agg = BlockMatrixAggregate
				.generateControlledJob(para1agg);
		// Without this dependency the aggregate could start before its input path exists.
		m1m2cjob1agg.addDependingJob(m1m2cjob1);

		String para2[] = { dpara, args[4], args[5], args[6], bs3, bs4, bs5, b3,
				b4, b5, linesPerMap, numLimitPerEmit };
		ControlledJob m3m4cjob1 = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para2);
		String para2agg[] = { dpara, args[6], args[7], b3, b5 };
		ControlledJob m3m4cjob1agg = BlockMatrixAggregate
				.generateControlledJob(para2agg);
		m3m4cjob1agg.addDependingJob(m3m4cjob1);

		String para3[] = { dpara, args[8], args[9], args[10], bs3, bs4, bs5,
				b3, b4, b5, linesPerMap, numLimitPerEmit };
		ControlledJob m5m6cjob1 = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para3);
		String para3agg[] = { dpara, args[10], args[11], b0, b2 };
		ControlledJob m5m6cjob1agg = BlockMatrixAggregate
				.generateControlledJob(para3agg);
		m5m6cjob1agg.addDependingJob(m5m6cjob1);

		String para4[] = { dpara, args[12], args[13], args[14], bs3, bs4, bs5,
				b3, b4, b5, linesPerMap, numLimitPerEmit };
		ControlledJob m7m8cjob1 = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para4);
		String para4agg[] = { dpara, args[14], args[15], b3, b5 };
		ControlledJob m7m8cjob1agg = BlockMatrixAggregate
				.generateControlledJob(para4agg);
		m7m8cjob1agg.addDependingJob(m7m8cjob1);

		// args[3] and args[7] are the outputs of the first two aggregates, so this multiply
		// depends on both of them.
		String para5[] = { dpara, args[3], args[7], args[16], bs0, bs1, bs2,
				b0, b1, b2, linesPerMap, numLimitPerEmit };
		ControlledJob m12m34cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para5);
		m12m34cjob.addDependingJob(m1m2cjob1agg);
		m12m34cjob.addDependingJob(m3m4cjob1agg);
		String para5agg[] = { dpara, args[16], args[17], b0, b2 };
		ControlledJob m12m34cjobagg = BlockMatrixAggregate
				.generateControlledJob(para5agg);
		m12m34cjobagg.addDependingJob(m12m34cjob);

		String para6[] = { dpara, args[11], args[15], args[18], bs3, bs4, bs5,
				b3, b4, b5, linesPerMap, numLimitPerEmit };
		ControlledJob m56m78cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para6);
		m56m78cjob.addDependingJob(m5m6cjob1agg);
		m56m78cjob.addDependingJob(m7m8cjob1agg);
		String para6agg[] = { dpara, args[18], args[19], b3, b5 };
		ControlledJob m56m78cjobagg = BlockMatrixAggregate
				.generateControlledJob(para6agg);
		m56m78cjobagg.addDependingJob(m56m78cjob);

		// The final multiply reads the two second-level results, args[17] and args[19], and its
		// aggregate writes args[21].
		String para7[] = { dpara, args[17], args[19], args[20], bs0, bs1, bs2,
				b0, b1, b2, linesPerMap, numLimitPerEmit };
		ControlledJob mcjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para7);
		mcjob.addDependingJob(m12m34cjobagg);
		mcjob.addDependingJob(m56m78cjobagg);
		String para7agg[] = { dpara, args[20], args[21], b0, b2 };
		ControlledJob mcjobagg = BlockMatrixAggregate
				.generateControlledJob(para7agg);
		mcjobagg.addDependingJob(mcjob);

		// The run order comes from addDependingJob links, not from the order in which jobs are
		// added here.
		JobControl jctl = new JobControl("jobctrl");
		jctl.addJob(m1m2cjob1);
		jctl.addJob(m1m2cjob1agg);
		jctl.addJob(m3m4cjob1);
		jctl.addJob(m3m4cjob1agg);

		jctl.addJob(m12m34cjob);
		jctl.addJob(m12m34cjobagg);

		jctl.addJob(m5m6cjob1);
		jctl.addJob(m5m6cjob1agg);
		jctl.addJob(m7m8cjob1);
		jctl.addJob(m7m8cjob1agg);

		jctl.addJob(m56m78cjob);
		jctl.addJob(m56m78cjobagg);

		jctl.addJob(mcjob);
		jctl.addJob(mcjobagg);

		// The controller loops on its own thread; main wakes every 5000 ms to check allFinished,
		// then stops the controller.
		Thread jcthread = new Thread(jctl);
		jcthread.start();
		while (true) {
			if (jctl.allFinished()) {
				break;
			}
			Thread.sleep(5000);
		}
		jctl.stop();
		// Jobs whose dependencies failed are listed as failed too, so any failure anywhere gives
		// exit status 1.
		if (!jctl.getFailedJobList().isEmpty())
			System.exit(1);
	}
}
