package com.mireRia.model

/** Progress of the on-device AI check of a card; names are stored in the database. */
enum class AiStatus { NONE, CHECKING, DONE, FAILED }
