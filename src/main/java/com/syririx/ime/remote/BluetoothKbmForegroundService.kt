package com.syririx.ime.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.syririx.ime.settings.BluetoothKbmActivity

/** 蓝牙键鼠前台服务(connectedDevice)：HID 注册期间保持进程与连接，通知点开回到键鼠页。 */
class BluetoothKbmForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "bt_kbm"
        private const val NOTIFICATION_ID = 0x4B4D

        /** 重复调用只会刷新通知 */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, BluetoothKbmForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BluetoothKbmForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "蓝牙键鼠", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, BluetoothKbmActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("蓝牙键鼠运行中")
            .setContentText("本机正作为蓝牙键盘和鼠标，点此打开")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        return START_NOT_STICKY
    }
}
