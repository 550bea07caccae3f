/*
 * Carries one frame of lane-departure results, forward-collision results and the config from
 * AdasManager to SVDraw. SVDraw rewrites the config and car boxes into screen pixels in place, so
 * drawing one instance twice rescales it twice.
 */
package com.car.control.adas;

import d.a.model.AdasConfig;
import d.a.model.FcwResults;
import d.a.model.LaneDepartureWarning;

public class AdasData {
    private LaneDepartureWarning ldwResults;
    private FcwResults fcwResults;
    private AdasConfig config;

    public void setLdwResults(LaneDepartureWarning result) {
        this.ldwResults = result;
    }

    public void setFcwResults(FcwResults results) {
        this.fcwResults = results;
    }


    public FcwResults getFcwResults(){
        return fcwResults;
    }
    public LaneDepartureWarning getLdwResults(){
        return ldwResults;
    }

    public AdasConfig getConfig() {
        return config;
    }

    public void setConfig(AdasConfig config) {
        this.config = config;
    }


}
