package com.mireRia.model

/** Lead temperature; [label] is what the app shows, names are stored in the database. */
enum class LeadPriority(val label: String) {
    NONE("None"),
    HOT("Hot"),
    WARM("Warm"),
    COLD("Cold"),
}
