/*
 * Reports whether a service is currently running by scanning ActivityManager's running services
 * list for a matching class name.
 */
package com.prirara.renvinix.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ServiceUtil {
    private boolean isServiceRunning(Context context,String serviceName){
        ActivityManager am = (ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for(Iterator it = runningServices.iterator(); it.hasNext(); ) {
            ActivityManager.RunningServiceInfo si = (ActivityManager.RunningServiceInfo)it.next();
            // Matching uses the component's fully qualified class name, for example
            // com.prirara.renvinix.service.ReceiveInfoPackageService, not a simple name.
            if(serviceName.equals(si.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
