/*
 * STAND-IN, not part of the library: the stand-in app's folder screen. It shows the folder an app
 * asks to use; accepting lets the app use it and returns RESULT_OK with OneDm.EXTRA_FOLDER.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import idm.internet.download.manager.sdk.OneDm;
import idm.internet.download.manager.sdk.OneDmStandIn;

public class FolderScreen extends StandInScreen {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        build(client() + " asks to save into " + folder(), "Use this folder", "Cancel");
    }

    private String folder() {
        return getIntent().getStringExtra(OneDmStandIn.EXTRA_FOLDER);
    }

    @Override
    Intent accepted() {
        app().allowFolder(client(), folder());
        return new Intent().putExtra(OneDm.EXTRA_FOLDER, folder());
    }
}
