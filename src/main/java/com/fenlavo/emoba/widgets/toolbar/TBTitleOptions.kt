package com.fenlavo.emoba.widgets.toolbar

import android.view.View

/**
 * The toolbar's colours (colour resources: txtColor for the title and the tools, bgColor for the
 * bar) and its title: a text, or a view such as a search field shown in the title's place.
 */
class TBTitleOptions(val txtColor: Int, val bgColor: Int, val title: String?) {

    var titleView: View? = null
        private set

    /**
     * The title is titleView when given, else the label text.
     */
    constructor(textRes: Int, backgroundRes: Int, titleView: View? = null, label: String? = null) :
            this(textRes, backgroundRes, label) {
        this.titleView = titleView
    }
}
