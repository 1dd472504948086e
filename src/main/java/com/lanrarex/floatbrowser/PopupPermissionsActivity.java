/*
 * Shows a screen about the draw-over-other-apps permission and, once it is granted, starts
 * PopupAppService with the spawn action and closes itself. The check runs in onResume, so coming
 * back from the system settings screen runs it again.
 */
package com.lanrarex.floatbrowser;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * This class lets the user grant the draw-over-other-apps permission needed for the popups.
 */
public class PopupPermissionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_permissions);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onResume() {
        super.onResume();

        // While the permission is missing, the button opens the system overlay settings; the
        // "package:" URI narrows that page to this app.
        if (!Settings.canDrawOverlays(this)) {
            findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(this, PopupAppService.class);
            intent.setAction(PopupAppService.SPAWN_POPUP_APPS_ACTION);
            startService(intent);
            // Finishing removes this screen so the popups are all that remains.
            finish();
        }
    }
}
