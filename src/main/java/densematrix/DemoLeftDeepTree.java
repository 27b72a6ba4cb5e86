/*
 * Chains seven multiply-then-aggregate pairs of Hadoop jobs into a left-deep tree, where each step
 * multiplies the running product by one more matrix. Every job waits for the one before it, so
 * under the JobControl they run strictly one after another. Step k (k from 0 to 6) reads args[10k]
 * to args[10k+9], and its aggregate writes args[10k+10], which is also the first input of step
 * k+1. args[71] supplies the per-emit limit, so 72 arguments are needed.
 */
package densematrix;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

public class DemoLeftDeepTree {
	/**
	 * Handed to every job as its first argument.
	 */
	public static String dpara = "-Dmapred.child.java.opts=-Xmx1024M";
	/**
	 * Holds "1000" only until main overwrites it with args[71].
	 */
	public static String numLimitPerEmit = "1000";

	public static void main(String args[]) throws Exception {

		numLimitPerEmit = args[71];
		System.out.println("numLimitPerEmit = " + numLimitPerEmit);

		//for actual test, two parameters are lines per map and limit per emit
		String para1[] = { dpara, args[0], args[1], args[2], args[3], args[4],
				args[5], args[6], args[7], args[8], args[9], numLimitPerEmit };
		ControlledJob m1m2cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para1);
		// Reads the multiply output args[2], writes args[10], and reuses args[6] and args[8] from
		// the multiply's settings; args[10] then becomes the next multiply's first input.
		String para1agg[] = { dpara, args[2], args[10], args[6], args[8] };
		ControlledJob m1m2cjobagg = BlockMatrixAggregate
				.generateControlledJob(para1agg);
		m1m2cjobagg.addDependingJob(m1m2cjob);

		String para3[] = { dpara, args[10], args[11], args[12], args[13],
				args[14], args[15], args[16], args[17], args[18], args[19],
				numLimitPerEmit };
		ControlledJob m3cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para3);
		// Must follow the previous aggregate, because its first input args[10] is that aggregate's
		// output.
		m3cjob.addDependingJob(m1m2cjobagg);
		String para3agg[] = { dpara, args[12], args[20], args[16], args[18] };
		ControlledJob m3cjobagg = BlockMatrixAggregate
				.generateControlledJob(para3agg);
		m3cjobagg.addDependingJob(m3cjob);

		String para4[] = { dpara, args[20], args[21], args[22], args[23],
				args[24], args[25], args[26], args[27], args[28], args[29],
				numLimitPerEmit };
		ControlledJob m4cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para4);
		m4cjob.addDependingJob(m3cjobagg);
		String para4agg[] = { dpara, args[22], args[30], args[26], args[28] };
		ControlledJob m4cjobagg = BlockMatrixAggregate
				.generateControlledJob(para4agg);
		m4cjobagg.addDependingJob(m4cjob);

		String para5[] = { dpara, args[30], args[31], args[32], args[33],
				args[34], args[35], args[36], args[37], args[38], args[39],
				numLimitPerEmit };
		ControlledJob m5cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para5);
		m5cjob.addDependingJob(m4cjobagg);
		String para5agg[] = { dpara, args[32], args[40], args[36], args[38] };
		ControlledJob m5cjobagg = BlockMatrixAggregate
				.generateControlledJob(para5agg);
		m5cjobagg.addDependingJob(m5cjob);

		String para6[] = { dpara, args[40], args[41], args[42], args[43],
				args[44], args[45], args[46], args[47], args[48], args[49],
				numLimitPerEmit };
		ControlledJob m6cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para6);
		m6cjob.addDependingJob(m5cjobagg);
		String para6agg[] = { dpara, args[42], args[50], args[46], args[48] };
		ControlledJob m6cjobagg = BlockMatrixAggregate
				.generateControlledJob(para6agg);
		m6cjobagg.addDependingJob(m6cjob);

		String para7[] = { dpara, args[50], args[51], args[52], args[53],
				args[54], args[55], args[56], args[57], args[58], args[59],
				numLimitPerEmit };
		ControlledJob m7cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para7);
		m7cjob.addDependingJob(m6cjobagg);
		String para7agg[] = { dpara, args[52], args[60], args[56], args[58] };
		ControlledJob m7cjobagg = BlockMatrixAggregate
				.generateControlledJob(para7agg);
		m7cjobagg.addDependingJob(m7cjob);

		String para8[] = { dpara, args[60], args[61], args[62], args[63],
				args[64], args[65], args[66], args[67], args[68], args[69],
				numLimitPerEmit };
		ControlledJob m8cjob = BlockMatrixMultiplyNLineLimit
				.generateControlledJob(para8);
		m8cjob.addDependingJob(m7cjobagg);
		// The last aggregate writes args[70], which is the final product.
		String para8agg[] = { dpara, args[62], args[70], args[66], args[68] };
		ControlledJob m8cjobagg = BlockMatrixAggregate
				.generateControlledJob(para8agg);
		m8cjobagg.addDependingJob(m8cjob);

		// The single dependency chain, not this registration order, sets the run order.
		JobControl jctl = new JobControl("jobctrl");
		jctl.addJob(m1m2cjob);
		jctl.addJob(m1m2cjobagg);
		jctl.addJob(m3cjob);
		jctl.addJob(m3cjobagg);
		jctl.addJob(m4cjob);
		jctl.addJob(m4cjobagg);

		jctl.addJob(m5cjob);
		jctl.addJob(m5cjobagg);
		jctl.addJob(m6cjob);
		jctl.addJob(m6cjobagg);

		jctl.addJob(m7cjob);
		jctl.addJob(m7cjobagg);
		jctl.addJob(m8cjob);
		jctl.addJob(m8cjobagg);

		// Polls every five seconds until no job is waiting or running, then ends the controller's
		// loop.
		Thread jcthread = new Thread(jctl);
		jcthread.start();
		while (true) {
			if (jctl.allFinished()) {
				break;
			}
			Thread.sleep(5000);
		}
		jctl.stop();
		// Exits with status 1 if any job failed, including jobs that never ran because an earlier
		// step failed.
		if (!jctl.getFailedJobList().isEmpty())
			System.exit(1);
	}
}
