/*
 * Stand-in for the licence server's client: the server cannot be had here, so every check is
 * refused, for any key and in any mode, with no network.
 */
package GremlinInteractive.Licensing;

import android.content.Context;

public class GremlinLicensing {
    public String licenseKeyCheck(Context context, String licenseKey, String productName, String appName, int productionMode) {
        return "invalid";
    }
}
