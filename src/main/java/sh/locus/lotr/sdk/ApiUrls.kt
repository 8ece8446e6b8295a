/*
 * Builds the REST endpoint URLs for the SDK's backend calls by joining fixed hosts with client,
 * user, task, tour and visit ids. Private helpers build the per-user, per-task and per-tour
 * prefixes, and the public builders add a resource suffix to them. Ids go into the path exactly as
 * given, with no escaping.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.Task

class ApiUrls {
  companion object UrlBuilder {
    private fun userBaseUrl(clientId: String, userId: String): String =
            "https://geo.backend.example/v1/client/$clientId/user/$userId"

    private fun tourBaseUrl(clientId: String, tourId: String): String =
            "https://geo.backend.example/v1/client/$clientId/tour/$tourId"

    private fun taskBaseUrl(clientId: String, taskId: String): String =
            "https://geo.backend.example/v1/client/$clientId/task/$taskId"

    /**
     * Visits sit under their task, so taskVisitBaseUrl("c1", "t1", "v1") gives
     * ".../client/c1/task/t1/visit/v1", and the three builders below add their own suffix to that.
     */
    private fun taskVisitBaseUrl(clientId: String, taskId: String, visitId: String): String =
            taskBaseUrl(clientId, taskId) + "/visit/$visitId"

    /* Task API */
    fun locationUrl(clientId: String, userId: String): String =
            userBaseUrl(clientId, userId) + "/location"

    fun taskStatusUrl(clientId: String, taskId: String): String =
            taskBaseUrl(clientId, taskId) + "/status"

    fun visitStatusUrl(clientId: String, taskId: String, visitId: String): String =
            taskVisitBaseUrl(clientId, taskId, visitId) + "/status"

    fun transactionEndUrl(clientId: String, taskId: String, visitId: String): String =
            taskVisitBaseUrl(clientId, taskId, visitId) + "/transaction-end"

    fun lineItemTransactionUrl(clientId: String, taskId: String, visitId: String): String =
            taskVisitBaseUrl(clientId, taskId, visitId) + "/lineitemtransaction"

    /* Tour API */
    fun tourVisitStatusUrl(clientId: String, tourId: String, visitId: String): String =
            tourBaseUrl(clientId, tourId) + "/visit/$visitId/status"


    /**
     * Uses a different host from every other builder here. It reads both ids from the Task, and
     * the filename is added unchanged as the last path segment.
     */
    fun taskFileUrl(task: Task, filename: String): String =
            "https://api.backend.example/v1/client/${task.clientId}/task/${task.taskId}/file/$filename"

    /* Log API */
    fun appSettingsLogUrl(clientId: String, userId: String): String =
            userBaseUrl(clientId, userId) + "/appsettingslog"
  }
}
