/*
 * Stores one queued server update as a Room row and turns it into a BulkUpdate for sending. The
 * type code, target URL and JSON payload are kept as given, and toBulkUpdate maps the code through
 * BulkUpdateTypeMapper.
 */
package sh.locus.lotr.sdk.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import sh.locus.lotr.model.BulkUpdate

@Entity(
    indices = [
        Index("type", "createdOn"),
        Index("entityId")
    ]
)
class AsyncUpdate(
    val type: Int,
    val url: String,
    val entityId: String?,
    val payload: String,
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val createdOn: Long = System.currentTimeMillis()
) {
    @JsonIgnore
    fun toBulkUpdate(): BulkUpdate {
        // The id and messageId both come from the time of conversion, not from createdOn. The time
        // is in UTC with a fixed suffix, e.g. T12:00:00.000+00:00.
        val now = timestampFormat.format(Date())
        return BulkUpdate()
            .updateType(BulkUpdateTypeMapper.fromCode(type))
            .url(url)
            .payload(payload)
            .id(now)
            .messageId(now)
    }

    companion object {
        private val timestampFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }
}
