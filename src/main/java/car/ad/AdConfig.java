/*
 * Values AdManager reads from its host: city, time, client id, token, model.
 */
package car.ad;

public interface AdConfig {

    String getCity();

    long getCurrentTime();

    long getClientId();

    String getToken();

    String getModel();

    String getAdDir();
}
