/*
 * Feeds addTourStatusUpdate, its status reuses VisitStatusRequest's enum, and checklistValues may
 * be null.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.VisitStatusRequest

data class TourStatusUpdateParams(
    val tourId: String,
    val visitId: String,
    val status: VisitStatusRequest.StatusEnum,
    val checklistValues: Map<String,String>?
)
