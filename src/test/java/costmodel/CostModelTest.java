/*
 * Builds a cost-model CSV whose running times are exact linear functions of derived size features,
 * then runs DataLoader, CrossValidation and RunningTimePredict through their main methods against
 * files in a JUnit temporary folder. DataLoader turns the CSV into one feature file and one time
 * file per phase. CrossValidation reads those pairs and writes per-fold splits and results, so its
 * test must call load first. Because the data has no noise, the fitted betas must equal COEF and
 * every error must be zero, and the assertions rely on that.
 */
package costmodel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class CostModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Number of data rows; each phase's x and y file must have exactly this many lines, since the
     * header yields none.
     */
    static final int N = 20;
    /** Intercept and coefficients of each phase's running time, in DataLoader's feature order. */
    static final double[][] COEF = { { 5, 2, 3, 1 }, { 7, 1, 2, 3 }, { 1, 4, 2 }, { 3, 2, 1, 5 } };
    /**
     * File-name prefixes, in the same order as the COEF rows and as the x/y pairs passed to
     * DataLoader.
     */
    static final String[] PHASES = { "map", "red", "amap", "ared" };

    /** Header, then N rows of 26 fields: n0 n1 n2 b0 b1 b2 m r perNode mapCPU reduceCPU mapRun reduceRun
     *  avgShuffle avgReduce mAgg rAgg aggMapCPU aggReduceCPU aggMapRun aggReduceRun + 5 spare fields. */
    static String[] csv() {
        String[] rows = new String[N + 1];
        rows[0] = "N0,N1,N2,B0,B1,B2,m,r";
        for (int i = 0; i < N; i++) {
            // Each size cycles with its own period, so over 20 rows the derived features vary
            // independently enough for the fit to recover COEF exactly.
            int s0 = 2 + i % 3, s1 = 1 + i % 4, s2 = 1 + i % 5, b0 = 1 + i % 2, b1 = 1 + i / 2 % 3, b2 = 1 + i % 7;
            // in is the feature shared by the map and reduce times; for row 1 it is 3*2*2 + 2*2*2
            // = 20.
            int m = 1 + i * 3 % 5, r = 1 + i * 2 % 7, mA = 1 + i % 6, rA = 2 + i * 5 % 4, in = s0 * s1 * b2 + s1 * s2 * b0;
            // Intercept 5, then 2 per m, 3 per s0*s1+s1*s2 and 1 per in, matching COEF[0]; row 1
            // gives 5+8+30+20 = 63.
            int mapT = 5 + 2 * m + 3 * (s0 * s1 + s1 * s2) + in;
            // Matches COEF[1]: 7 + in + 2*s0*s1*s2 + 3*b1*s0*s2; row 1 gives 7+20+24+18 = 69.
            int redT = 7 + in + 2 * s0 * s1 * s2 + 3 * b1 * s0 * s2;
            int aggMapT = 1 + 4 * mA + 2 * b1 * s0 * s2;
            int aggRedT = 3 + 2 * rA + b1 * s0 * s2 + 5 * s0 * s2;
            // The values 1, 9 and 0 fill columns the expected features do not depend on; the times
            // sit at indices 11, 12, 19 and 20, and the aggregate counts at 15 and 16.
            int[] v = { s0, s1, s2, b0, b1, b2, m, r, 1, 9, 9, mapT, redT, 9, 9, mA, rA, 9, 9, aggMapT, aggRedT, 0, 0, 0, 0, 0 };
            StringBuilder sb = new StringBuilder();
            for (int x : v) {
                // Puts a comma before every value but the first.
                sb.append(sb.length() == 0 ? "" : ",").append(x);
            }
            rows[i + 1] = sb.toString();
        }
        return rows;
    }

    static List<String> read(File dir, String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath());
    }

    /** Writes the CSV and runs DataLoader into dir; x/y files are named <phase>x and <phase>y. */
    static void load(File dir) throws Exception {
        String in = LocalFiles.write(dir, "m.csv", csv());
        // The arguments are the input CSV, the output directory with a trailing slash, then x and
        // y names for map, reduce, aggregate map and aggregate reduce, in PHASES order.
        DataLoader.main(new String[] { in, dir + "/", "mapx", "mapy", "redx", "redy", "amapx", "amapy", "aredx", "aredy" });
    }

    @Test
    public void dataLoaderWritesFeaturesAndTimesOfEachPhase() throws Exception {
        File dir = tmp.getRoot();
        load(dir);
        // row 1: n0=3 n1=2 n2=2 b0=2 b1=1 b2=2 m=4 r=3 mAgg=2 rAgg=3
        String[][] row1 = { { "4.0,10.0,20.0", "63.0" }, { "20.0,12.0,6.0", "69.0" }, { "2.0,6.0", "21.0" },
                { "3.0,6.0,6.0", "45.0" } };
        for (int p = 0; p < 4; p++) {
            List<String> x = read(dir, PHASES[p] + "x"), y = read(dir, PHASES[p] + "y");
            assertEquals(N, x.size());
            assertEquals(N, y.size());
            // Index 1 is data row i = 1, whose values the comment above lists.
            assertEquals(row1[p][0], x.get(1));
            assertEquals(row1[p][1], y.get(1));
        }
    }

    @Test
    public void dataLoaderKeepsTheColumnsOfEmptyCellsAndReadsShortRows() throws Exception {
        File full = tmp.newFolder("full"), gaps = tmp.newFolder("gaps");
        load(full);
        // copyOf adds one slot, filled below with an empty line.
        String[] rows = Arrays.copyOf(csv(), N + 2);
        rows[1] = rows[1].replaceFirst("^((?:[^,]*,){9})[^,]*", "$1"); // no mapCPU: an empty cell in column 9
        rows[2] = rows[2].replaceFirst("(,[^,]*){5}$", ""); // the 21 fields that are read
        rows[N + 1] = "";
        String in = LocalFiles.write(gaps, "m.csv", rows);
        DataLoader.main(new String[] { in, gaps + "/", "mapx", "mapy", "redx", "redy", "amapx", "amapy", "aredx", "aredy" });
        for (String phase : PHASES) {
            // Identical output shows that the empty cell did not shift later columns, and that the
            // short row and the blank line changed nothing.
            assertEquals(read(full, phase + "x"), read(gaps, phase + "x"));
            assertEquals(read(full, phase + "y"), read(gaps, phase + "y"));
        }
    }

    static double[] parse(String list) {
        // Accepts a list printed like [a, b, c]: brackets are dropped and items are split on
        // comma-space.
        String[] ss = list.replaceAll("[\\[\\]]", "").split(", ");
        double[] d = new double[ss.length];
        for (int i = 0; i < ss.length; i++) {
            d[i] = Double.parseDouble(ss[i]);
        }
        return d;
    }

    @Test
    public void crossValidationRecoversTheCoefficientsInEveryFold() throws Exception {
        File dir = tmp.getRoot();
        load(dir);
        // Four triples of x file, y file and output prefix, then the directory, make 13 arguments.
        String[] args = new String[13];
        for (int p = 0; p < 4; p++) {
            args[3 * p] = PHASES[p] + "x";
            args[3 * p + 1] = PHASES[p] + "y";
            args[3 * p + 2] = PHASES[p] + "-";
        }
        args[12] = dir + "/";
        CrossValidation.main(args);

        for (int p = 0; p < 4; p++) {
            String out = PHASES[p] + "-";
            List<String> allY = new ArrayList<String>(read(dir, PHASES[p] + "y"));
            Collections.sort(allY);
            for (int k = 0; k < 10; k++) {
                // the 90/10 split is random: the folds only share out all rows
                List<String> ys = new ArrayList<String>(read(dir, out + "train-y-" + k));
                ys.addAll(read(dir, out + "test-y-" + k));
                Collections.sort(ys);
                // The sorted comparison checks that train plus test is a permutation of all y
                // lines, with duplicates counted.
                assertEquals(allY, ys);
                assertEquals(read(dir, out + "train-y-" + k).size(), read(dir, out + "train-x-" + k).size());
                List<String> test = read(dir, out + "test-" + k);
                // The test file holds one line per test row, followed by exactly five summary
                // lines.
                assertEquals(read(dir, out + "test-x-" + k).size() + 5, test.size());
                for (String line : test.subList(0, test.size() - 5)) { // prediction, y, [x]
                    String[] ss = line.split(", ", 3);
                    // With exact data, each prediction (field 0) must match the actual y (field
                    // 1).
                    assertEquals(Double.parseDouble(ss[1]), Double.parseDouble(ss[0]), 1e-6);
                }
                assertEquals("No intercept? false", test.get(test.size() - 4));
            }
            List<String> res = read(dir, out + "10fold-results");
            int betas = 0;
            for (String line : res) {
                if (line.startsWith("beta = ")) {
                    double[] beta = parse(line.substring(7));
                    for (int j = 0; j < COEF[p].length; j++) {
                        // Index 0 is the intercept, then the coefficients in feature order; the
                        // amap phase has only 3 entries.
                        assertEquals(COEF[p][j], beta[j], 1e-6);
                    }
                    betas++;
                }
                if (line.startsWith("average rmse = ")) {
                    assertEquals(0, Double.parseDouble(line.substring(15)), 1e-6);
                }
            }
            assertEquals(10, betas);
            // Exactly ten lines follow the end marker.
            assertEquals("End of 10-fold validation.", res.get(res.size() - 11));
        }
    }

    @Test
    public void runningTimePredictWritesPredictionsForEachParameterLine() throws Exception {
        File dir = tmp.getRoot();
        // Each parameter line is an intercept followed by one coefficient per x column.
        String par = LocalFiles.write(dir, "par", "1, 2, 3", "0, 0, 5");
        String x = LocalFiles.write(dir, "x", "1.0,2.0", "3.0,4.0");
        String y = LocalFiles.write(dir, "y", "10.0", "20.0");
        String printed = LocalFiles.printedBy(() -> RunningTimePredict.main(new String[] { par, x, y, dir + "/out" }));
        List<String> out = read(dir, "out");
        assertEquals(26, out.size()); // per parameter line: 2 predictions, 2 error lines, 9 more "+"
        // 1+2*1+3*2 = 9, 1+2*3+3*4 = 19; then 5*2 = 10, 5*4 = 20
        assertEquals(Arrays.asList("9.0, 10.0 [ 1.0, 2.0, ]", "19.0, 20.0 [ 3.0, 4.0, ]"), out.subList(0, 2));
        assertEquals(Arrays.asList("10.0, 10.0 [ 1.0, 2.0, ]", "20.0, 20.0 [ 3.0, 4.0, ]"), out.subList(13, 15));
        assertEquals("mean squre error = 1.0", out.get(2));
        assertEquals("mean squre error = 0.0", out.get(15));
        // ((9-10)/10)^2 and ((19-20)/20)^2: (0.01 + 0.0025) / 2
        assertEquals(0.00625, Double.parseDouble(out.get(3).replaceAll(".*= |\\+", "")), 1e-12);
        // The relative MSE of each parameter line is also printed to standard output, as a
        // bracketed list.
        String[] lines = printed.split("\\R");
        assertEquals("relative MSE", lines[0]);
        double[] rel = parse(lines[1]);
        assertEquals(2, rel.length);
        assertEquals(0.00625, rel[0], 1e-12);
        assertEquals(0, rel[1], 1e-12);
    }
}
