/*
 * Checks the eight legacy trainOnAll regressions on a noise-free CSV in the older 18-column
 * layout, where the target column is an exact linear function of that phase's product features.
 * check writes the CSV and runs the model with output paths for x and y. It then recomputes the
 * min-max scaling itself and compares the result with both files and with the beta line the model
 * prints. Because scaling is linear, the expected beta follows from the true coefficients and each
 * column's minimum and range.
 */
package costmodel.bak;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.LocalFiles;

public class BakRegressionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lets each model's static trainOnAll(csv, x, y) be passed as a method reference and run
     * inside printedBy.
     */
    interface Train {
        void run(String csv, String x, String y) throws Exception;
    }

    // old layout: s0 s1 s2 b0 b1 b2 m r mapCPU reduceCPU mapRun reduceRun mAgg - aggMapCPU aggReduceCPU aggMapRun aggReduceRun
    static final Function<double[], double[]> MAP = v -> new double[] { v[6], v[0] * v[1] + v[1] * v[2],
            v[0] * v[1] * v[5] + v[1] * v[2] * v[3] };
    /**
     * Reduce features: r, the same input-size sum as MAP's third feature, b0*b1*b2, s0*s1*s2 and
     * b1*s0*s2.
     */
    static final Function<double[], double[]> REDUCE = v -> new double[] { v[7], v[0] * v[1] * v[5] + v[1] * v[2] * v[3],
            v[3] * v[4] * v[5], v[0] * v[1] * v[2], v[4] * v[0] * v[2] };
    /**
     * mAgg from column 12, then two size products; both aggregate-map models share these features.
     */
    static final Function<double[], double[]> AGG_MAP = v -> new double[] { v[12], v[0] * v[2] * v[4], v[0] * v[5] * v[4] };

    /**
     * Writes a CSV whose column yCol is c[0] + sum c[j+1]*feature j, runs the model on it and checks the
     * min-max normalised x/y files and the printed beta, which for exact data is c scaled by the ranges.
     */
    void check(Train model, int yCol, Function<double[], double[]> features, double... c) throws Exception {
        // Each feature and the target must vary across these rows, because each is divided by its
        // range below.
        int n = 24;
        double[][] f = new double[n][];
        double[] y = new double[n];
        String[] rows = new String[n + 1];
        rows[0] = "s0,s1,s2,b0,b1,b2,m,r";
        for (int i = 0; i < n; i++) {
            // Columns 8 to 17, other than mAgg, stay 1 until the target overwrites yCol.
            double[] v = { 2 + i % 3, 1 + i % 4, 1 + i % 5, 1 + i % 2, 1 + i / 2 % 3, 1 + i % 7, 1 + i * 3 % 5,
                    1 + i * 2 % 7, 1, 1, 1, 1, 1 + i % 6, 1, 1, 1, 1, 1 };
            // Features are computed before the target is stored, so they only ever read the size
            // columns and mAgg.
            f[i] = features.apply(v);
            y[i] = c[0];
            for (int j = 0; j < f[i].length; j++) {
                y[i] += c[j + 1] * f[i][j];
            }
            v[yCol] = y[i];
            StringBuilder sb = new StringBuilder();
            for (double d : v) {
                sb.append(d).append(',');
            }
            rows[i + 1] = sb.append(",0").toString(); // an empty field, dropped
        }
        File dir = tmp.getRoot();
        String csv = LocalFiles.write(dir, "m.csv", rows);
        // printedBy captures standard output, and the beta line is read from it.
        String printed = LocalFiles.printedBy(() -> model.run(csv, dir + "/x", dir + "/y"));

        int m = c.length - 1;
        double[] min = new double[m + 1], max = new double[m + 1]; // feature j at j, y at m
        for (int j = 0; j <= m; j++) {
            // Starting at the extremes lets the first value set both bounds.
            min[j] = Double.MAX_VALUE;
            max[j] = -Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                double d = j < m ? f[i][j] : y[i];
                min[j] = Math.min(min[j], d);
                max[j] = Math.max(max[j], d);
            }
        }
        List<String> xs = Files.readAllLines(new File(dir, "x").toPath());
        List<String> ys = Files.readAllLines(new File(dir, "y").toPath());
        assertEquals(n, xs.size());
        assertEquals(n, ys.size());
        for (int i = 0; i < n; i++) {
            String[] ss = xs.get(i).split(",");
            assertEquals(m, ss.length);
            for (int j = 0; j < m; j++) {
                // Each x column must be scaled to [0,1] with its own bounds; for example, a
                // feature ranging from 2 to 12 maps 7 to 0.5.
                assertEquals((f[i][j] - min[j]) / (max[j] - min[j]), Double.parseDouble(ss[j]), 1e-9);
            }
            assertEquals((y[i] - min[m]) / (max[m] - min[m]), Double.parseDouble(ys.get(i)), 1e-9);
        }

        // Keeps only the first "beta = ..." line of the printed text.
        String line = printed.replaceAll("(?s).*?(beta = [^\\n]*).*", "$1").trim();
        String[] beta = line.substring("beta = [".length(), line.length() - 1).split(", ");
        assertEquals(m + 1, beta.length);
        // With x = min + range*x' and y' = (y - ymin)/ry, each slope is c*range/ry and the
        // intercept is (c0 + sum c*min - ymin)/ry; b0 accumulates that numerator.
        double ry = max[m] - min[m], b0 = c[0] - min[m];
        for (int j = 0; j < m; j++) {
            assertEquals(c[j + 1] * (max[j] - min[j]) / ry, Double.parseDouble(beta[j + 1]), 1e-6);
            b0 += c[j + 1] * min[j];
        }
        assertEquals(b0 / ry, Double.parseDouble(beta[0]), 1e-6);
    }

    @Test
    public void linearRegMapCost() throws Exception {
        check(ApacheLinearRegMapCost::trainOnAll, 8, MAP, 4, 1, 2, 3);
    }

    @Test
    public void mapRunningTime() throws Exception {
        check(ApacheMapRunningTime::trainOnAll, 10, MAP, 9, 5, 1, 2);
    }

    @Test
    public void linearRegReduceCost() throws Exception {
        check(ApacheLinearRegReduceCost::trainOnAll, 9, REDUCE, 2, 1, 3, 5, 2, 4);
    }

    @Test
    public void reduceRunningTime() throws Exception {
        check(ApacheReduceRunningTime::trainOnAll, 11, REDUCE, 6, 2, 1, 4, 3, 1);
    }

    @Test
    public void aggMapCost() throws Exception {
        check(ApacheAggMapCost::trainOnAll, 14, AGG_MAP, 1, 3, 2, 4);
    }

    @Test
    public void aggMapRunningTime() throws Exception {
        check(ApacheAggMapRunningTime::trainOnAll, 16, AGG_MAP, 8, 2, 5, 1);
    }

    @Test
    public void aggReduceCost() throws Exception {
        check(ApacheAggReduceCost::trainOnAll, 15, v -> new double[] { v[0] * v[2] * v[4], v[0] * v[5] }, 3, 2, 7);
    }

    @Test
    public void aggReduceRunningTime() throws Exception {
        check(ApacheAggReduceRunningTime::trainOnAll, 17,
                v -> new double[] { v[0] * v[2] * v[4], v[0] * v[5], v[0] * v[2] }, 5, 1, 2, 3);
    }
}
