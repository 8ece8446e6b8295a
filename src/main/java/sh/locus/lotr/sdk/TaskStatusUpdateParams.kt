/*
 * Carries a task status change for addTaskStatusUpdate, and checklistValues may be null.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.TaskStatusRequest

data class TaskStatusUpdateParams(
    val taskId: String,
    val status : TaskStatusRequest.StatusEnum,
    val checklistValues: Map<String,String>?
)
