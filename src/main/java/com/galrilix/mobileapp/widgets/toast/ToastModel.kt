package com.galrilix.mobileapp.widgets.toast

/**
 * A banner for ToastHeader: its text, how many seconds it stays (-1: until replaced) and the
 * drawable shown beside the text.
 */
class ToastModel(val message: String, val duration: Int, val iconResStream: Int)
