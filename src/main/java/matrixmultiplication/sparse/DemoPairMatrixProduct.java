/*
 * Loads per-run job settings from a properties file and pairs each run's multiplication job with
 * an aggregation job that depends on it. It then runs all of them under a JobControl and waits
 * until they end. getProperties must run before runJobs, because runJobs only reads the static
 * arrays that getProperties fills. Slot 0 of every array is never filled or read: both loops start
 * at 1, so with mnumber set to 2 only one run is set up.
 */
package matrixmultiplication.sparse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

public class DemoPairMatrixProduct {

  /**
   * Sets the length of every settings array below, which is one more than the number of runs.
   */
  public static  int mnumber = 2;
  
	
	public static String dmapjavaheap[] = new String[mnumber];
	public static String diosortmb[] = new String[mnumber];
	public static String diosortrecordpercent[] = new String[mnumber];
	public static String dreducejavaheap[] = new String[mnumber];
	public static String dreduceinputbuffer[] = new String[mnumber];
	public static String dredslowstart[] = new String[mnumber];
	public static String dmapcpu[] = new String[mnumber]; 
	public static String dmapmemory[] = new String[mnumber];
	public static String dreducecpu[] = new String[mnumber];
	public static String dreducememory[] = new String[mnumber];
	
	public static String input1[] = new String[mnumber];
  public static String input2[] = new String[mnumber];
	public static String output[] = new String[mnumber];
 	public static String aggoutput[] = new String[mnumber];

  public static String matrixsize0[] = new String[mnumber];
  public static String matrixsize1[] = new String[mnumber];
  public static String matrixsize2[] = new String[mnumber];
  public static String numblocks0[] = new String[mnumber];
  public static String numblocks1[] = new String[mnumber];
  public static String numblocks2[] = new String[mnumber];
  public static String numReduceTasks[] = new String[mnumber];

  public static String aggdmapjavaheap[] = new String[mnumber];
  public static String aggdreducejavaheap[] = new String[mnumber];
  public static String aggdmapcpu[] = new String[mnumber]; 
  public static String aggdmapmemory[] = new String[mnumber];
  public static String aggdreducecpu[] = new String[mnumber];
  public static String aggdreducememory[] = new String[mnumber];
 
  public static String aggnline[] = new String[mnumber];
  public static String aggNumReduceTasks[] = new String[mnumber];

  public static void main(String[] args) throws Exception {

		// args[0] is the path of the properties file; the returned message is only printed.
		String sucInfo = getProperties(args[0]);
		System.out.println(sucInfo);

    runJobs();
 	}

	public static void runJobs() throws Exception{

    ControlledJob[] mJob = new ControlledJob[mnumber];
    ControlledJob[] aggJob = new ControlledJob[mnumber];

		// For run i, the order of values in each array must match the positions the job builders
		// read. output[i] goes to both builders, linking the multiplication job to the aggregation
		// job.
		for( int i=1 ; i<mnumber; ++i )
		{
     	String[] mJobArgs = {dmapjavaheap[i], dreducejavaheap[i], diosortmb[i], diosortrecordpercent[i], dreduceinputbuffer[i], dredslowstart[i], dmapcpu[i], dmapmemory[i], dreducecpu[i], dreducememory[i], input1[i], input2[i], output[i], matrixsize0[i], matrixsize1[i], matrixsize2[i], numblocks0[i], numblocks1[i], numblocks2[i], numReduceTasks[i]};
for(String m: mJobArgs)
      System.out.println(m);
      mJob[i] = BlockMatrixMultiplication.getControlledJob(mJobArgs);

      String[] aggJobArgs = {aggdmapjavaheap[i], aggdreducejavaheap[i], aggdmapcpu[i], aggdmapmemory[i], aggdreducecpu[i], aggdreducememory[i], output[i], aggoutput[i], aggNumReduceTasks[i]};
for(String m : aggJobArgs)
      System.out.println(m);
      aggJob[i] = SparseMatrixAggregate.generateControlledJob(aggJobArgs);

			// The aggregation job waits until the multiplication job of the same run has
			// succeeded.
			aggJob[i].addDependingJob(mJob[i]);
		}

		JobControl jctl = new JobControl("jobctrl");
		
		for(int i=1 ; i<mnumber; ++i)
		{
      jctl.addJob(mJob[i]);
      jctl.addJob(aggJob[i]);
		}

		// JobControl's run loop submits each job once its dependencies are met. It runs on its own
		// thread so that this thread can poll it.
		Thread jcthread = new Thread(jctl);
		jcthread.start();

		// Polls every five seconds until every job has ended, whether it succeeded or failed, then
		// stops the control thread.
		while(true){
			if (jctl.allFinished()){
				jctl.stop();
				break;
			}
			Thread.sleep(5000);
		}

		return;
	}

	public static String getProperties(String propFileName) throws Exception{

		Properties prop = new Properties();

		InputStream inputStream = new FileInputStream(propFileName);
		prop.load(inputStream);
		inputStream.close();
	
		// Each key is prefixed with its run number, so run 1 reads "1dmapheap", "1input1" and so
		// on. A key missing from the file leaves null in its slot.
		for(int i=1; i<mnumber; ++i)
		{
			dmapjavaheap[i] = prop.getProperty(i+"dmapheap");
			diosortmb[i] = prop.getProperty(i+"diosortmb");
			diosortrecordpercent[i] = prop.getProperty(i+"diosortrecordpercent");
			dreducejavaheap[i] = prop.getProperty(i+"dredheap");
			dreduceinputbuffer[i] = prop.getProperty(i+"dredinputbuffer");
			dredslowstart[i] = prop.getProperty(i+"dredslowstart");
			dmapcpu[i] = prop.getProperty(i+"dmapcpu");
			dmapmemory[i] = prop.getProperty(i+"dmapmemory");
			dreducecpu[i] = prop.getProperty(i+"dreducecpu");
			dreducememory[i] = prop.getProperty(i+"dreducememory");
		  System.out.println("dmapcpu[" +i+ "] = "+dmapcpu[i]);
			
			input1[i] = prop.getProperty(i+"input1");    
			input2[i] = prop.getProperty(i+"input2");
			output[i] = prop.getProperty(i+"output");
			System.out.println("output[" +i+ "] = "+output[i]);
			aggoutput[i] = prop.getProperty(i+"aggoutput");
			
			matrixsize0[i] = prop.getProperty(i+"matrixsize0"); 
			matrixsize1[i] = prop.getProperty(i+"matrixsize1"); 
			matrixsize2[i] = prop.getProperty(i+"matrixsize2");

			numblocks0[i] = prop.getProperty(i+"numblocks0"); 
			numblocks1[i] = prop.getProperty(i+"numblocks1"); 
			numblocks2[i] = prop.getProperty(i+"numblocks2");
			
			numReduceTasks[i] = prop.getProperty(i+"numReduceTasks");
	
			aggdmapcpu[i] = prop.getProperty(i+"aggdmapcpu");
			System.out.println("aggdmapcpu["+ i+"]"+aggdmapcpu[i]);	
			aggdmapjavaheap[i] = prop.getProperty(i+"aggdmapheap");
			aggdreducejavaheap[i] = prop.getProperty(i+"aggdredheap");
			aggdmapmemory[i] = prop.getProperty(i+"aggdmapmemory");
			aggdreducecpu[i] = prop.getProperty(i+"aggdreducecpu");
			aggdreducememory[i] = prop.getProperty(i+"aggdreducememory");

			aggnline[i] = prop.getProperty(i+"aggnline");
			aggNumReduceTasks[i] = prop.getProperty(i+"aggNumReduceTasks");
		}
			
		return "[SUCCEEDED]load properties.";
	}

}
