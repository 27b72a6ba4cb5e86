/*
 * Reads an indexed properties file into static per-slot arrays, then builds a block matrix
 * multiplication Hadoop job for each slot, plus an aggregation job that depends on it. All of
 * these jobs run under one JobControl. main must call getProperties before runJobs, because
 * runJobs only reads the static arrays that getProperties fills, and nothing else passes data
 * between them. Both loops start at index 1 and stop before mnumber, so with mnumber at 2 only
 * slot 1 is filled and one job pair runs.
 */
package sparsematrix.demo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

import sparsematrix.BlockMatrixAggregate;
import sparsematrix.BlockMatrixMultiply;

public class PairMatrixProduct {
	  /**
	   * Sets the length of every per-slot array below; slot i holds the settings read from keys
	   * prefixed with i, such as 1output.
	   */
	  public static int mnumber = 2;
	   public static String[] dmapjavaheap=new String[mnumber];
	   public static String[] diosortmb =new String[mnumber];
	   public static String[] diosortrecordpercent=new String[mnumber];
	    public static String[] dreducejavaheap =new String[mnumber];
		public static String[] dreduceinputbuffer=new String[mnumber];
		public static String[] dmapcpu=new String[mnumber];
		public static String[] dmapmemory=new String[mnumber];
		public static String[] dreducecpu=new String[mnumber];
		public static String[] dreducememory=new String[mnumber];
	    public static String[] input1=new String[mnumber];
		public static String[] input2=new String[mnumber];
		public static String[] output=new String[mnumber];
	    public static String[] aggoutput=new String[mnumber];
	    public static String[] blocksize0=new String[mnumber];
		public static String[] blocksize1=new String[mnumber];
		public static String[] blocksize2=new String[mnumber];
		public static String[] numblocks0= new String[mnumber];
		public static String[] numblocks1= new String[mnumber];
		public static String[] numblocks2= new String[mnumber];
		public static String[] nline= new String[mnumber];
		public static String[] numReduceTasks=new String[mnumber];
	 
		// Settings for the aggregation job
		public static String[] aggdmapjavaheap=new String[mnumber];
		public static String[] aggdreducejavaheap=new String[mnumber];
		public static String[] aggdmapcpu=new String[mnumber];
		public static String[] aggdmapmemory=new String[mnumber];
		public static String[] aggdreducecpu=new String[mnumber];
		public static String[] aggdreducememory=new String[mnumber];
		public static String[] aggnline=new String[mnumber];
		public static String[] aggNumReduceTasks=new String[mnumber];
  	public static void main (String[] args) throws Exception{
  		// args[0] is the properties file path; with no argument this throws
  		// ArrayIndexOutOfBoundsException before any job is built.
  		String sucInfo = getProperties(args[0]);
  		System.out.println(sucInfo);
		runJobs();	
    } 
   
  	// Generate the dependency and run the sequential map reduce jobs.
  	public static void runJobs() throws Exception{
  		ControlledJob[] mJob = new ControlledJob[mnumber];
  		ControlledJob[] aggJob = new ControlledJob[mnumber];
  		for ( int i = 1;i< mnumber ;i++){
  			// The entries are positional: BlockMatrixMultiply receives the array as built, so
  			// reordering them moves values into different slots. Keys absent from the file appear
  			// here as null.
  			String[] MConfig = { dmapjavaheap[i],dreducejavaheap[i],diosortmb[i],diosortrecordpercent[i]
  					,dreduceinputbuffer[i],dmapcpu[i],dmapmemory[i],dreducecpu[i],dreducememory[i],input1[i],input2[i],output[i],blocksize0[i],blocksize1[i],blocksize2[i],numblocks0[i],numblocks1[i],numblocks2[i],nline[i],numReduceTasks[i]};
  			for ( int j =0;j<MConfig.length;j++){
  				System.out.println(MConfig[j]);
  			}
  			mJob[i] = BlockMatrixMultiply.getControlledJob(MConfig);
  			
  			// output[i] appears in both config arrays, so the aggregation job is given the same
  			// path the multiplication job was given.
  			String[] aggConfig = {aggdmapjavaheap[i],aggdreducejavaheap[i],aggdmapcpu[i],aggdmapmemory[i],aggdreducecpu[i],aggdreducememory[i],output[i],aggoutput[i],aggnline[i],aggNumReduceTasks[i]};
  			aggJob[i] = BlockMatrixAggregate.generateControlledJob(aggConfig);
  			// JobControl starts aggJob[i] only after mJob[i] succeeds; if the multiplication
  			// fails, the aggregation is marked failed and never runs.
  			aggJob[i].addDependingJob(mJob[i]);
  		}
  		
  		JobControl jctl = new JobControl("jobctrl");
  			for (int i = 1; i< mnumber;i++){
  			jctl.addJob(mJob[i]);
  			jctl.addJob(aggJob[i]);
  		}
  		// JobControl implements Runnable and submits and tracks jobs from its own thread, so this
  		// thread only polls for completion.
  		Thread jcthread = new Thread(jctl);
  		jcthread.start();
  		// Polls every five seconds until every added job has either succeeded or failed; stop then
  		// ends the JobControl thread's loop.
  		while( jctl.allFinished() == false) {
  		    Thread.sleep(5000); 
  		}
  		jctl.stop();  		
  	}
  	
	public static String getProperties(String propFileName) throws Exception{ 
		Properties prop = new Properties();
		InputStream fileInputStream = new FileInputStream(propFileName);
		if (fileInputStream != null){
   		prop.load(fileInputStream);	
   		fileInputStream.close();
   		 // Each setting is looked up as the slot number followed by the key name, so slot 1's map
   		 // heap comes from 1dmapheap; a missing key stores null rather than throwing.
   		 for ( int i =1;i< mnumber;i++){  
   		// Multiplication job configuration
   		 dmapjavaheap[i] = prop.getProperty(i+"dmapheap");
   		 diosortmb[i] = prop.getProperty(i+"diosortmb");
   		 diosortrecordpercent[i] = prop.getProperty(i+"diosortrecordpercent");
   		dreducejavaheap[i] = prop.getProperty(i+"dredheap");
   		dreduceinputbuffer[i] = prop.getProperty(i+"dredinputbuffer");
   		 dmapcpu[i] = prop.getProperty(i+"dmapcpu");
   		 dmapmemory[i] = prop.getProperty(i+"dmapmemory");
   		 dreducecpu[i] = prop.getProperty(i+"dreducecpu"); 
   		dreducememory[i] = prop.getProperty(i+"dreducememory"); 
  		System.out.println("dmapcpu["+i+"] = "+ dmapcpu[i]);
   		input1[i] = prop.getProperty(i+"input1");
   		input2[i] = prop.getProperty(i+"input2");
   		output[i] = prop.getProperty(i+"output");
   		System.out.println("output["+i+"] = "+ output[i]);

   		aggoutput[i] = prop.getProperty(i+"aggoutput");
   		blocksize0[i] = prop.getProperty(i+"blocksize0");
   		blocksize1[i] = prop.getProperty(i+"blocksize1");
   		blocksize2[i] = prop.getProperty(i+"blocksize2");
   		numblocks0[i] = prop.getProperty(i+"numblocks0");
   		numblocks1[i] = prop.getProperty(i+"numblocks1");
   		numblocks2[i] = prop.getProperty(i+"numblocks2");
   		nline[i] = prop.getProperty(i+"nline");
   		numReduceTasks[i] = prop.getProperty(i+"numReduceTasks");
   		
   		// Aggregation job configuration
   		aggdmapcpu[i] = prop.getProperty(i+"aggdmapcpu");
  		System.out.println("aggdmapcpu["+i+"]" + aggdmapcpu[i]);
   		aggdmapjavaheap[i] = prop.getProperty(i+"aggdmapheap");
   		aggdreducejavaheap[i] = prop.getProperty(i+"aggdredheap");
   		aggdmapmemory[i] = prop.getProperty(i+"aggdmapmemory");
   		aggdreducecpu[i] = prop.getProperty(i+"aggdreducecpu");
   		aggdreducememory[i] = prop.getProperty(i+"aggdreducememory");
   		aggnline[i] = prop.getProperty(i+"aggnline");
   		aggNumReduceTasks[i] = prop.getProperty(i+"aggNumReduceTasks");
   		
   		}
	
   		// The message is printed by main; reaching here means the file was loaded, not that every
   		// key was present.
   		return ("[SUCCEEDED]load properties.");
		
		}
		else{
			throw new FileNotFoundException("property file '" + propFileName + "' not found in the classpath");	
		}
	}
  
    }
