/*
 * Maps the integer type codes stored in AsyncUpdate rows to BulkUpdateType values.
 */
package sh.locus.lotr.sdk.db

import sh.locus.lotr.model.BulkUpdateType

object BulkUpdateTypeMapper {
    const val TASK_STATUS = 1
    const val VISIT_STATUS = 2
    const val LINE_ITEM_TRANSACTION = 3
    const val TRACKING_DATA = 5
    const val APP_SETTINGS_LOG = 6
    const val TOUR_VISIT_STATUS = 8
    const val TRANSACTION_END = 9

    @JvmStatic
    fun fromCode(code: Int): BulkUpdateType? = when (code) {
        TASK_STATUS -> BulkUpdateType.TASK_STATUS
        VISIT_STATUS -> BulkUpdateType.VISIT_STATUS
        LINE_ITEM_TRANSACTION -> BulkUpdateType.LINE_ITEM_TRANSACTION
        TRACKING_DATA -> BulkUpdateType.LOCATION
        APP_SETTINGS_LOG -> BulkUpdateType.APP_SETTINGS_LOG
        TOUR_VISIT_STATUS -> BulkUpdateType.TOUR_VISIT_STATUS
        TRANSACTION_END -> BulkUpdateType.TRANSACTION_END
        else -> null
    }
}
