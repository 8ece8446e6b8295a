package sh.locus.lotr.sdk

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

/**
 * Provides serialization of simple objects into JSON.
 *
 * @param objectMapper [ObjectMapper] used for serialization
 */
class JsonSerializer(val objectMapper: ObjectMapper) {

    /**
     * Serializes object into JSON format.
     *
     * @param any Object to be serialized.
     * @return String of JSON object.
     */
    fun toJson(any: Any): String = objectMapper.writeValueAsString(any)

    companion object JsonSerializerHelpers {

        /**
         * Checks if given [String] is a valid JSON object.
         *
         * @param json JSON string.
         * @return Validation result. [true] if valid, [false] if not.
         */
        fun isValidJson(json: String?) =
                try {
                    // this typically fails on malformed JSON
                    ObjectMapper().readTree(json)
                    true
                } catch (e: IOException) {
                    // Only IOException maps to false; Jackson parse errors are IOExceptions. Any
                    // other exception propagates to the caller.
                    false
                }
    }
}
