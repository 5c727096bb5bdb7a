package com.mireRia.model

/** Delivery state of a card's follow-up; names are stored in the database. */
enum class SendStatus { PENDING, SENDING, SENT, FAILED }
