// Stand-in for the simulation engine, which is not rebuilt here. Its models fit a sample to the
// continuous distributions Normal, Exponential, Uniform, LogNormal and Gamma (parameters by the
// method of moments, with commons-math3) and rank them by the Kolmogorov-Smirnov statistic; a
// sample of one value gives Constant(value). The kind, bounds and count the caller gives are
// kept as given: at most maxResults distributions are returned.
package com.simprocess.intf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.distribution.ExponentialDistribution;
import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;

public class SIMPROCFactory {
    public static SIMPROCModel newModel(String name) {
        return (sample, kind, min, max, maxResults) -> {
            DescriptiveStatistics stats = new DescriptiveStatistics();
            sample.forEach(stats::addValue);
            double[] data = stats.getValues();
            double mean = stats.getMean(), variance = stats.getVariance();
            List<String> result = new ArrayList<>();
            if (data.length == 0) return result;
            if (stats.getMin() == stats.getMax()) {
                result.add(format("Constant", mean));
                return result;
            }
            List<Object[]> fits = new ArrayList<>();
            fits.add(new Object[] {new NormalDistribution(mean, Math.sqrt(variance)), format("Normal", mean, Math.sqrt(variance))});
            fits.add(new Object[] {new UniformRealDistribution(stats.getMin(), stats.getMax()), format("Uniform", stats.getMin(), stats.getMax())});
            if (stats.getMin() >= 0 && mean > 0)
                fits.add(new Object[] {new ExponentialDistribution(mean), format("Exponential", mean)});
            if (stats.getMin() > 0) {
                double sigma2 = Math.log(1 + variance / (mean * mean)), mu = Math.log(mean) - sigma2 / 2;
                fits.add(new Object[] {new LogNormalDistribution(mu, Math.sqrt(sigma2)), format("LogNormal", mu, Math.sqrt(sigma2))});
                fits.add(new Object[] {new GammaDistribution(mean * mean / variance, variance / mean), format("Gamma", mean * mean / variance, variance / mean)});
            }
            KolmogorovSmirnovTest ks = new KolmogorovSmirnovTest();
            fits.sort(Comparator.comparingDouble(fit -> ks.kolmogorovSmirnovStatistic((RealDistribution) fit[0], data)));
            for (Object[] fit : fits.subList(0, Math.min(maxResults, fits.size()))) result.add((String) fit[1]);
            return result;
        };
    }

    private static String format(String distribution, double... parameters) {
        StringBuilder text = new StringBuilder(distribution).append('(');
        for (int i = 0; i < parameters.length; i++) text.append(i > 0 ? ", " : "").append(String.format(Locale.ROOT, "%.4g", parameters[i]));
        return text.append(')').toString();
    }
}
