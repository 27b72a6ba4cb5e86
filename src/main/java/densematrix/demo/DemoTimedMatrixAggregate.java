/*
 * Loads per-job settings from a properties file given as the first program argument, then builds
 * and runs Hadoop aggregation jobs from them. getProperties must run before runJobs, because
 * runJobs reads only the static arrays that getProperties fills. Each job index i gets its values
 * from keys prefixed with i. runJobs hands the jobs to a JobControl on a background thread and
 * polls until all have finished.
 */
package densematrix.demo;

import densematrix.TimedMatrixAggregate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

public class DemoTimedMatrixAggregate{
	/**
	 * Every array below is sized by this, but all loops start at 1, so slot 0 stays null. With the
	 * value 2, exactly one job (index 1) is configured. More jobs need a larger value and keys
	 * prefixed 2, 3 and so on.
	 */
	public static int mnumber=2;
	/**
	 * Each array holds one raw string per job index. An entry is null when its key is absent from
	 * the file.
	 */
	public static String[] agginput=new String[mnumber];
	public static String[] aggoutput=new String[mnumber];
	public static String[] aggdmapheap=new String[mnumber];
	public static String[] aggdiosortmb=new String[mnumber];
	public static String[] aggdredheap=new String[mnumber];
	public static String[] aggdredinputbuffer=new String[mnumber];
	public static String[] aggdredslowstart=new String[mnumber];
	public static String[] aggdmapcpu=new String[mnumber];
	public static String[] aggdmapmemory=new String[mnumber];
	public static String[] aggdreducecpu=new String[mnumber];
	public static String[] aggdreducememory=new String[mnumber];
	public static String[] aggdblocksize=new String[mnumber];
	public static String[] aggNumReduceTasks=new String[mnumber];
			
	public static void main(String[] args) throws Exception{
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything runs.
		String sucInfo=getProperties(args[0]);
		System.out.println(sucInfo);
		runJobs();
	}
	
	public static void runJobs() throws Exception{
		ControlledJob[] aggJob=new ControlledJob[mnumber];
		for(int i=1;i<mnumber;i++){
			// Entries are known to the receiver only by position. aggdblocksize comes fourth, not
			// in field-declaration order, so inserts must keep this exact sequence.
			String[] aggJobArgs={aggdiosortmb[i],aggdredinputbuffer[i],aggdredslowstart[i],aggdblocksize[i],aggdmapheap[i],aggdredheap[i],aggdmapcpu[i],aggdmapmemory[i],aggdreducecpu[i],aggdreducememory[i],agginput[i],aggoutput[i],aggNumReduceTasks[i]};
			// Echoes every argument; a missing property prints as "null".
			for(String arg:aggJobArgs){
				System.out.println(arg);
			}
			aggJob[i]=TimedMatrixAggregate.generateControlledJob(aggJobArgs);			
		}
		
		// No dependencies are declared, so JobControl may run the jobs in any order or together.
		JobControl jctl = new JobControl( "jobctrl" );
		for(int i=1;i<mnumber;i++){
			jctl.addJob(aggJob[i]);
		}
		
		// JobControl is a Runnable; its scheduling loop runs on this thread while the caller
		// polls.
		Thread jcthread = new Thread(jctl);
		jcthread.start();
		while(true) {
	         if (jctl.allFinished()){
	            break;
	         }
	         // Checks every 5000 ms; allFinished becomes true once no job is waiting or running,
	         // whether jobs succeeded or failed.
	         Thread.sleep(5000);
	    }
		// Stops the scheduling thread, which otherwise keeps looping after the jobs are done.
		jctl.stop();
	}
	
	public static String getProperties(String propFileName) throws Exception{
		Properties prop=new Properties();
		InputStream fileInputStream=new FileInputStream(propFileName);
		prop.load(fileInputStream);
		fileInputStream.close();
		// Keys are the index followed by the name, so i=1 reads "1aggoutput", "1aggdmapheap" and
		// so on.
		for(int i=1; i<mnumber; i++){
			// the aggregation reads the product job's output
			agginput[i]=prop.getProperty(i+"output");
			aggoutput[i]=prop.getProperty(i+"aggoutput");
			aggdmapheap[i]=prop.getProperty(i+"aggdmapheap");
			aggdiosortmb[i]=prop.getProperty(i+"aggdiosortmb");
			aggdredheap[i]=prop.getProperty(i+"aggdredheap");
			aggdredinputbuffer[i]=prop.getProperty(i+"aggdredinputbuffer");
			aggdredslowstart[i]=prop.getProperty(i+"aggdredslowstart");
			aggdmapcpu[i]=prop.getProperty(i+"aggdmapcpu");
			aggdmapmemory[i]=prop.getProperty(i+"aggdmapmemory");
			aggdreducecpu[i]=prop.getProperty(i+"aggdreducecpu");
			aggdreducememory[i]=prop.getProperty(i+"aggdreducememory");
			aggdblocksize[i]=prop.getProperty(i+"aggdblocksize");
			aggNumReduceTasks[i]=prop.getProperty(i+"aggNumReduceTasks");
			
		}
		// The message is fixed; missing keys do not make it fail.
		return "[SUCCEEDED]load properties.";
	}
}
