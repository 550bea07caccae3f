/*
 * Builds an ad record from one JSON object, taking server fields verbatim and deriving the local
 * cache path from the ad id and the URL's extension. Display options come from the prop string,
 * and duration 5 and skip 0 are kept when a value is absent or unparsable.
 */
package car.ad;

import org.json.JSONObject;

public class AdItem {
    public long adId;
    public String adUrl;
    public String linkUrl;
    public String filePath;
    public String position;
    public int duration = 5;
    public int skip = 0;
    long expireTime;
    String prop;
    int singlePlayCount;

    static AdItem parse(JSONObject json, AdConfig config){
        AdItem item = new AdItem();
        item.adId = json.optLong("adid");
        item.adUrl = json.optString("adurl");
        item.linkUrl = json.optString("linkurl");
        item.position = json.optString("position");
        item.expireTime = json.optLong("endtime");
        item.prop = json.optString("prop");
        item.singlePlayCount = json.optInt("singleplaycount");

        String adDir = config.getAdDir();
        int index = item.adUrl.lastIndexOf('.');
        if(index == -1) return null;
        String suffix = item.adUrl.substring(index);
        if(suffix.indexOf('/') != -1 || suffix.indexOf('\\') != -1) return null;
        item.filePath = adDir +"/"+ "adfile_" + item.adId +suffix;

        item.parseProps();
        return item;
    }

    @Override
    public String toString() {
        String adIdStr = "(adid = " + adId + ",";
        String adUrlStr = "adurl = " + adUrl + ",";
        String adLinkUrl = "adlink = " + linkUrl + ",";
        String adPosition = "position = " + position + ",";
        String adExpiredtime = "expiredtime = " + expireTime + ",";
        String adProp = "prop = " + prop + ",";
        String adPlayCount = "singleplaycount = " + singlePlayCount + ",";
        String adDuration = "duration = " + duration + ",";
        String adSkip = "skip = " + skip + ",";
        String adFile = "adfile = " + filePath +")";
        return adIdStr+adUrlStr+adLinkUrl+adPosition+adExpiredtime+adProp+adPlayCount+adDuration+adSkip+adFile;
    }
    /**
     * Reads comma-separated key=value pairs, so duration=10,skip=3 sets 10 and 3; a bad number or
     * a pair without '=' throws, which stops the loop but keeps values already set.
     */
    void parseProps(){
        if(prop != null && !prop.isEmpty()){
            try{
                String[] props = prop.split(",");
                for(String ele : props){
                    if(ele.startsWith("duration")){
                        duration = Integer.parseInt(ele.split("=")[1]);
                    }else if(ele.startsWith("skip")){
                        skip = Integer.parseInt(ele.split("=")[1]);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
