/*
 * Shows an about screen with the app version, the market crew id from PayGateAPI when there is
 * one, links to the privacy policy and the app store, and a block listing missing permissions or
 * settings. onCreate binds the views and click handlers once. onStart rebuilds the missing-items
 * text each time the screen becomes visible, so it is refreshed after the user returns from the
 * system settings page. The divider, caption, text and settings button of that block are shown
 * only when the text is non-empty.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.delegates.ToolbarDelegate;
import ru.zenrenix.www.utils.Utils;

public class AboutApplicationAct extends CommonAct {
    private TextView textPermissions;
    private Button buttonOpenSettings;

    public static void show(Context context) {
        Intent intent = new Intent(context, AboutApplicationAct.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app);
        textPermissions = findViewById(R.id.tv_permissions);
        buttonOpenSettings = findViewById(R.id.btn_open_settings);
        new ToolbarDelegate(this, R.id.centered_toolbar).setTitle(R.string.about_app);

        TextView tvAppVersion = findViewById(R.id.tv_app_version);
        tvAppVersion.setText(getString(R.string.app_version_text, getString(R.string.app_version)));
        TextView tvInternalId = findViewById(R.id.tv_internal_id);
        String marketCrewId = PayGateAPI.getMarketCrewId();
        // When PayGateAPI has no id, the whole line is hidden rather than shown with an empty
        // value.
        if (marketCrewId != null) {
            tvInternalId.setText(getString(R.string.s_internal_id, marketCrewId));
        } else {
            setViewVisibility(tvInternalId, false);
        }

        findViewById(R.id.tv_config_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.openUri(AboutApplicationAct.this, getString(R.string.privacy_policy));
            }
        });
        findViewById(R.id.btn_open_market).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openMarket(AboutApplicationAct.this);
            }
        });
        buttonOpenSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system app-details page for this package, where the listed permissions
                // can be granted; the list is checked again in onStart when the user comes back.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is computed here rather than in onCreate so that changes made in system settings
        // show up on return.
        String needPermissions = getNeedPermissions();
        textPermissions.setText(needPermissions);
        setPermissionsVisible(!needPermissions.isEmpty());
    }

    /**
     * Adds one message per missing item, each followed by a blank line, and trim removes the
     * trailing separator. If only storage is missing, the result is the storage text with no
     * trailing "\n\n". An empty result means nothing is missing.
     */
    private String getNeedPermissions() {
        StringBuilder multiLinePermissions = new StringBuilder();

        if (!isGrantedPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            multiLinePermissions.append(getString(R.string.s_ext_storage_permission))
                    .append("\n\n");
        }

        // On Android 10 (Q) and newer, background location is required; older versions check fine
        // location. Both cases use the same message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isGrantedPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                multiLinePermissions.append(getString(R.string.s_location_permission))
                        .append("\n\n");
            }
        } else {
            if (!isGrantedPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                multiLinePermissions.append(getString(R.string.s_location_permission))
                        .append("\n\n");
            }
        }

        // The notice appears only when Play services work on the device but the app's preference
        // for using them is off.
        if (isGooglePlayServicesAvailable() && !Preferences.isUseGoogleService()) {
            multiLinePermissions.append(getString(R.string.s_google_service_is_off))
                    .append("\n\n");
        }

        return multiLinePermissions.toString().trim();
    }

    private boolean isGrantedPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isGooglePlayServicesAvailable() {
        // Any result other than SUCCESS counts as unavailable, including a missing, outdated or
        // disabled services package.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
    }

    /**
     * The divider and caption are looked up by id, while the text and button use the fields bound
     * in onCreate.
     */
    private void setPermissionsVisible(boolean visible) {
        setViewVisibility(R.id.permissions_divider, visible);
        setViewVisibility(R.id.tv_permissions_caption, visible);
        setViewVisibility(textPermissions, visible);
        setViewVisibility(buttonOpenSettings, visible);
    }
}
