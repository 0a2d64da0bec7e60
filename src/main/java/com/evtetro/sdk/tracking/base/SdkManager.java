package com.evtetro.sdk.tracking.base;

import android.content.Context;
import android.content.Intent;

import com.evtetro.sdk.tracking.TrackingStateObserver;
import com.evtetro.sdk.tracking.core.service.BeaconTrackerService;
import com.evtetro.sdk.tracking.core.utils.CoreUtils;

/**
 * The SDK's control surface: whether tracking runs, stopping it, and the in-dash parameters and
 * BLE reading that the SDK's caller hands in for the next packet.
 */
public class SdkManager {

    private final Context context;

    private InDashParams inDashParams;

    private Object bleContent;

    SdkManager(Context context) {
        this.context = context;
    }

    public boolean isRunning() {
        return CoreUtils.isServiceRunning(context, BeaconTrackerService.class);
    }

    public void stopTracking() {
        context.stopService(new Intent(context, BeaconTrackerService.class));
        TrackingStateObserver.getInstance().onStop();
    }

    public InDashParams getInDashParams() {
        return inDashParams;
    }

    public void setInDashParams(InDashParams inDashParams) {
        this.inDashParams = inDashParams;
    }

    public Object getBleContent() {
        return bleContent;
    }

    public void setBleContent(Object bleContent) {
        this.bleContent = bleContent;
    }
}
