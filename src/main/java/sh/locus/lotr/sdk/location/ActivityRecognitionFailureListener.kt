/*
 * Turns a failed activity-recognition request into an ACTIVITY_RECOGNITION_FAILURE error and
 * pushes it onto the shared errors stream.
 */
package sh.locus.lotr.sdk.location

import com.google.android.gms.tasks.OnFailureListener
import sh.locus.lotr.sdk.exception.LotrSdkError

internal class ActivityRecognitionFailureListener(
    private val publishers: Publishers) : OnFailureListener {

    override fun onFailure(exception: Exception) {
       publishers.errors
           .onNext(LotrSdkError(exception, LotrSdkError.Code.ACTIVITY_RECOGNITION_FAILURE))
    }
}
