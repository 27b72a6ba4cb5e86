/*
 * Reads per-job settings for block-matrix aggregation jobs from a properties file named on the
 * command line, then runs those jobs under Hadoop's JobControl. main calls getProperties first,
 * which fills the shared static arrays. It then calls runJobs, which reads those arrays to build
 * each job, so the two must run in that order. With mnumber at 2 and every loop starting at 1,
 * exactly one job is configured, and slot 0 of each array stays null.
 */
package matrixmultiplication.dense;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;

public class DemoBlockMatrixAggregate {
    
    /**
     * Length of every per-job array, with job indexes running from 1 to mnumber-1; raising this to
     * 3 would add a second job whose property keys start with "2".
     */
    public static int mnumber = 2;

    // intermediate block matrix
    public static String[] output = new String[mnumber];

    // final output block matrix
    public static String[] aggoutput = new String[mnumber];

    // dmapheap of configured mapreduce job
    public static String[] aggdmapheap = new String[mnumber];
        
    // dIOSortMB of configured mapreduce job
    public static String[] aggdiosortmb = new String[mnumber];
    
    // dredheap of configured mapreduce job
    public static String[] aggdredheap = new String[mnumber];
    
    // reduce input buffer percent of configured mapreduce job
    public static String[] aggdredinputbuffer = new String[mnumber];
    
    // reduce slowstart of configured mapreduce job
    public static String[] aggdredslowstart = new String[mnumber];
    
    // dmapcpu of configured mapreduce job
    public static String[] aggdmapcpu = new String[mnumber];
    
    // dmapmemory of configured mapreduce job
    public static String[] aggdmapmemory = new String[mnumber];
    
    // dreducecpu of configured mapreduce job
    public static String[] aggdreducecpu = new String[mnumber];
    
    // dreducememory of configured mapreduce job
    public static String[] aggdreducememory = new String[mnumber];
    
    // dblocksize of block matrix partition
    public static String[] aggdblocksize = new String[mnumber];
    
    // number of reduce tasks
    public static String[] aggNumReduceTasks = new String[mnumber];
    
    /**
     * Expects the properties file path as args[0]; with no argument the array access throws before
     * anything is loaded.
     */
    public static void main(String args[])throws Exception {

        String sucInfo = getProperties(args[0]);
        System.out.println(sucInfo);

        runJobs();
    }
    
    public static void runJobs() throws Exception {

        ControlledJob aggJob[] = new ControlledJob[mnumber];
        for(int i = 1; i < mnumber; ++i) {
                        
            // The array is positional and uses the same field order as DemoPairMatrixProduct for
            // this factory; output[i], the intermediate matrix, comes just before aggoutput[i],
            // the final one.
            String[] aggJobArgs = { aggdiosortmb[i], aggdredinputbuffer[i], aggdredslowstart[i], aggdmapheap[i], aggdredheap[i], aggdmapcpu[i], aggdmapmemory[i], aggdreducecpu[i], aggdreducememory[i], aggdblocksize[i], output[i], aggoutput[i], aggNumReduceTasks[i] };

            aggJob[i] = BlockMatrixAggregate.generateControlledJob(aggJobArgs);
        }

        // Jobs are added only after all of them are built, and no dependency is set between them
        // here.
        JobControl jctl = new JobControl("jobctrl");

        for(int i = 1; i < mnumber; ++i) {
            jctl.addJob(aggJob[i]);
        }
        
        // JobControl runs its scheduling loop on its own thread while this thread checks
        // allFinished every five seconds. allFinished becomes true once no job is waiting, ready
        // or running, so failed jobs end the wait too. stop is then called so the scheduling loop
        // ends.
        Thread jcthread = new Thread(jctl);
        jcthread.start();
        while(true) {
            if(jctl.allFinished()) {
                jctl.stop();
                break;
            }
            Thread.sleep(5000); // sleep 5 seconds
        }
        
        return;
    }
    
    /**
     * Each value is read under a key made of the job index followed by the field name, so index 1
     * and aggdmapheap give "1aggdmapheap". A missing key leaves null in the array, and that null
     * is passed on unchanged in the job arguments.
     */
    public static String getProperties(String propFileName) throws Exception {
        
        Properties prop = new Properties();
        InputStream fileInputStream = new FileInputStream(propFileName);
        String successInfo = "[SUCCEEDED]load properties.";
        
        if (fileInputStream != null) {
            // load properties from the file
            prop.load(fileInputStream);
            // Once load has read every entry the stream is closed, and all lookups below use only
            // the in-memory Properties.
            fileInputStream.close();
            // get property value by name

            for(int i = 1; i < mnumber; ++i) {
                output[i] = prop.getProperty(i + "output");
                aggoutput[i] = prop.getProperty(i + "aggoutput");
                aggdmapheap[i] = prop.getProperty(i + "aggdmapheap");
                aggdiosortmb[i] = prop.getProperty(i + "aggdiosortmb");
                aggdredheap[i] = prop.getProperty(i + "aggdredheap");
                aggdredinputbuffer[i] = prop.getProperty(i + "aggdredinputbuffer");
                aggdredslowstart[i] = prop.getProperty(i + "aggdredslowstart");
                aggdmapcpu[i] = prop.getProperty(i + "aggdmapcpu");
                // Prints the CPU setting for job i with no separator, for example
                // "aggdmapcpu[1]2", or "null" when the key is missing.
                System.out.println("aggdmapcpu[" + i + "]" +aggdmapcpu[i]);

                aggdmapmemory[i] = prop.getProperty(i + "aggdmapmemory");
                aggdreducecpu[i] = prop.getProperty(i + "aggdreducecpu");
                aggdreducememory[i] = prop.getProperty(i + "aggdreducememory");
                aggdblocksize[i] = prop.getProperty(i + "aggdblocksize");
                aggNumReduceTasks[i] = prop.getProperty(i + "aggNumReduceTasks");
            }
        } else {
            throw new FileNotFoundException(
                    "property file '" + propFileName + "' not found in the classpath");
        }
        return successInfo;
    }
}
