/*
 * Turns each activity-recognition result delivered by intent into a STATIONARY or MOVING state and
 * sends it as an in-process broadcast. The action is ACTIVITY_RECOG_BROADCAST_ACTION and the extra
 * is ACTIVITY_RECOG_BROADCAST_MOTION, and a receiver must use the same strings. The service stops
 * after each start and asks not to be recreated.
 */
package sh.locus.lotr.sdk.location

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import sh.locus.lotr.sdk.location.ActivityRecognitionState.DeviceMotionState

/**
 * Receives activity-recognition results and hands the device motion state to
 * GoogleLocationSubscriber through a local broadcast.
 */
class ActivityRecognitionService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is replaced with an empty one; extractResult returns null when there is no
        // result, and then nothing is broadcast.
        ActivityRecognitionResult.extractResult(intent ?: Intent())?.let { result ->
            val motionState = if (result.mostProbableActivity.type == DetectedActivity.STILL) {
                DeviceMotionState.STATIONARY
            } else {
                DeviceMotionState.MOVING
            }
            // The enum goes into the intent as a Serializable extra, and LocalBroadcastManager
            // delivers it only inside this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent("ACTIVITY_RECOG_BROADCAST_ACTION").putExtra("ACTIVITY_RECOG_BROADCAST_MOTION", motionState))
        }
        // stopSelf with startId stops the service only if no newer start has arrived since.
        stopSelf(startId)
        // If the process is killed, the service is not recreated until a new intent arrives.
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service works only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
