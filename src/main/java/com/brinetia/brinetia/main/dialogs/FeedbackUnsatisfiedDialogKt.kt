/*
 * Reason keys shared by both feedback dialogs; REASONS_WITH_TIPS lists those FeedbackTipsDialog
 * has strings for.
 */
@file:JvmName("FeedbackUnsatisfiedDialogKt")

package com.brinetia.brinetia.main.dialogs

const val REASON_UNITS = "units"
const val REASON_GAMES = "games"
const val REASON_MULTIPLIER = "multiplier"
const val REASON_TRACKING = "tracking"
const val REASON_BUGS = "bugs"
const val REASON_OTHER = "other"
val REASONS_WITH_TIPS = arrayOf(REASON_UNITS, REASON_MULTIPLIER, REASON_TRACKING)
