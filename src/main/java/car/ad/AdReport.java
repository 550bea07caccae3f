/*
 * One play to be sent to the report service, either built fresh by AdManager.reportPlay or read
 * back from the queued-report table.
 */
package car.ad;

class AdReport {

    /**
     * INVALID_ID means the report was never stored, so a successful send has no row to delete.
     */
    long reportId = AdReport.INVALID_ID;

    long adId;

    long clientId;

    long playTime;

    int clicked = AdReport.INVALID_CLICKED;

    String city;

    String model;

    String token;

    protected static final int INVALID_CLICKED = -1;

    protected static final int INVALID_ID = -1;

    @Override
    public String toString(){
        String str = "";
        str += "(";
        str += "id = " + reportId + ",";
        str += "clientid = " + clientId + ",";
        str += "adid = " + adId + ",";
        str += "playtime = " + playTime + ",";
        str += "clicked = " + clicked + ",";
        str += "model = " + model + ",";
        // the token is masked, this text ends up in the log
        str += "token = ***,";
        str += "city = " + city + ")";
        return str;
    }

}
