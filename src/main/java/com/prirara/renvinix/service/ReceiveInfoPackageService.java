/*
 * Runs a six-second countdown, ticking every 100 ms, that reads the static flags in
 * ReceiveNotifyTimeUtil, which also starts this service. If the need flag is cleared during the
 * countdown, it ends early with no broadcast. Otherwise, at the end, MainActivity.instance sends a
 * complete or not-complete broadcast depending on whether both the battery and query flags were
 * set. Either way all flags are reset and the service stops itself.
 */
package com.prirara.renvinix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.prirara.renvinix.activity.MainActivity;
import com.prirara.renvinix.cons.BroadType;
import com.prirara.renvinix.utils.ReceiveNotifyTimeUtil;

public class ReceiveInfoPackageService extends Service {


    public CountDownTimer timer = new CountDownTimer(6000, 100) {


        @Override
        public void onTick(long millisUntilFinished) {
            // This is polled every tick, so a cleared need flag ends the wait within about 100 ms
            // and suppresses the final broadcast.
            if (!ReceiveNotifyTimeUtil.isNeedTime()) {
                timer.cancel();
                resetTime();
            }
        }

        @Override
        public void onFinish() {
            MainActivity mainActivity = MainActivity.instance;
            if (ReceiveNotifyTimeUtil.isNeedTime()) {
                // Complete needs both flags. For example, battery set but query unset gives the
                // not-complete broadcast.
                if (ReceiveNotifyTimeUtil.isBatteryInfoReceived() && ReceiveNotifyTimeUtil.isQueryInfoReceived()){
                    mainActivity.sendDataChangeBroadcast(BroadType.INFO_RECEIVED_COMPLETE,null);
                }else {
                    mainActivity.sendDataChangeBroadcast(BroadType.INFO_RECEIVED_NOT_COMPLETE,null);
                }
            }
            // Reset runs whether or not a broadcast was sent, so each countdown ends with all four
            // flags false and the service stopped.
            resetTime();
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls start on the same timer instance.
        timer.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ReceiveInfoPackageBinder();
    }

    /**
     * Clears every ReceiveNotifyTimeUtil flag, stops this service and cancels the timer, which a
     * later start command starts again.
     */
    private void resetTime() {
        ReceiveNotifyTimeUtil.resetData();
        this.stopSelf();
        timer.cancel();
    }

    /**
     * getService returns this service object itself, so it is only usable by clients in the same
     * process.
     */
    public class ReceiveInfoPackageBinder extends Binder {
        public ReceiveInfoPackageService getService() {
            return ReceiveInfoPackageService.this;
        }
    }
}
