package com.car.control.adas;

import com.car.control.adas.model.AdasConfig;
import com.car.control.adas.model.FcwResults;
import com.car.control.adas.model.LaneDepartureWarning;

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
