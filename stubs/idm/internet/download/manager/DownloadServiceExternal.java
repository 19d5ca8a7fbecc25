/*
 * STAND-IN, not part of the library: the download-manager app's bound service, under the name
 * OneDm.SERVICE_CLASS gives. The real app is a whole host program these machines do not have;
 * this one hands out the binder of the stand-in app whose package the bind intent names (1DM or
 * 1DM+, see sdk/OneDmStandIn), through which every call crosses IOneDmService's Proxy and
 * onTransact as from another process. StandInHost.install binds it for Robolectric.
 */
package idm.internet.download.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import idm.internet.download.manager.sdk.OneDmStandIn;

public class DownloadServiceExternal extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        OneDmStandIn app = OneDmStandIn.of(intent.getComponent().getPackageName());
        return app != null ? app.remoteBinder() : null;
    }
}
