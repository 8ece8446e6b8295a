package sh.locus.lotr.model;

/** Kind of update sent in a bulk update. */
public enum BulkUpdateType { TASK_STATUS, VISIT_STATUS, LINE_ITEM_TRANSACTION, LOCATION, APP_SETTINGS_LOG, TOUR_VISIT_STATUS, TRANSACTION_END }
