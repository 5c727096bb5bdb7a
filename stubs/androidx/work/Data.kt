// Stand-in for androidx.work.Data (Jetpack WorkManager), which no reachable registry serves.
// Only the keys and types this project's workers pass are written: strings, string arrays, longs.
package androidx.work

/** An immutable bag of values handed to a worker as its input. */
class Data private constructor(private val values: Map<String, Any>) {

    fun getString(key: String): String? = values[key] as? String

    /** A copy, so a worker can't change the request's input. */
    fun getStringArray(key: String): Array<String>? = (values[key] as? Array<*>)?.map { it as String }?.toTypedArray()

    fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    class Builder {
        private val values = LinkedHashMap<String, Any>()

        fun putString(key: String, value: String): Builder = apply { values[key] = value }

        fun putStringArray(key: String, value: Array<String>): Builder = apply { values[key] = value.copyOf() }

        fun putLong(key: String, value: Long): Builder = apply { values[key] = value }

        fun build(): Data = Data(LinkedHashMap(values))
    }

    companion object {
        @JvmField
        val EMPTY = Data(emptyMap())
    }
}
