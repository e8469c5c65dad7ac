/*
 * Runs after the linked-contact warning modal is confirmed, posting the contact through the
 * DoneAction's fragment.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.fenlavo.emoba.delegates.Callback

internal class ModalConfirmCallback(private val doneAction: DoneAction) : Callback {

    override fun callback(objectValue: Any?) {
        doneAction.fragment.postContactAction()
    }
}
