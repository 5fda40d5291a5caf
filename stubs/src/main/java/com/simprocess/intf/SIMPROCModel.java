// Stand-in for a model of the simulation engine, as far as distribution fitting goes.
package com.simprocess.intf;

import java.util.List;

public interface SIMPROCModel {
    /** The distributions fitted to the sample, as text, best fit first. */
    List<String> fitDistribution(List<Double> sample, char kind, double min, double max, int maxResults) throws Exception;
}
