package com.mireRia.model

/** Progress of reading a card's text; names are stored in the database. */
enum class OcrStatus { PROCESSING, DONE, FAILED }
