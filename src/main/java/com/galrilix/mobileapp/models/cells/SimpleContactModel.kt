/*
 * Supplies one row of a contact list, built from a map of contact JSON through the companion
 * factory, and holds the contact's name, phone or email entries and related accounts. setupCell
 * reuses or inflates the row view, caching its text views in a ContactViewHolder stored in the
 * view tag, then fills and shows or hides each text. A row tap takes the first related account's
 * cs_no and looks it up in DGAAppState.accounts. On a match it makes that account the selected
 * one; otherwise it fetches the account detail and builds the selected account from it. In both
 * cases it stores the account detail in DGAAppState and then pushes the account detail and contact
 * detail fragments.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountDetailFragment
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactDetailFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ContactModelJSON
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.ContactRelationship
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.models.enums.VerifyType
import com.galrilix.mobileapp.widgets.tabbar.DGATabLayout
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView

class SimpleContactModel: ListItemModel {
    /**
     * Looks up the three text views once per inflated row, so a reused row can be bound again
     * without another findViewById.
     */
    inner class ContactViewHolder(v: View) {
        var txtContactName: EMTextView? = null
        var txtContactPhones: EMTextView? = null
        var txtRelatedAccounts: EMTextView? = null

        init {
            txtContactName = v.findViewById(R.id.txtContactName)
            txtContactPhones = v.findViewById(R.id.txtContactPhones)
            txtRelatedAccounts = v.findViewById(R.id.txtRelatedAccounts)
        }
    }

    var id: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var phones: List<ContactPhoneModel>? = null
    /**
     * setupCell reads this list with !!, so it must be non-null whenever the row is bound.
     */
    var relatedAccounts: List<AccountModel>? = null
    /**
     * Its delegate performs the fragment changes and shows or hides the activity indicator for
     * this row.
     */
    var parentFragmentDelegate: DGABaseFragment

    /**
     * A null part is inserted as the text null by the string template, so firstName "Ana" with no
     * lastName gives "Ana null".
     */
    val fullName: String
    get() = "${firstName} ${lastName}"

    /**
     * Recomputed on each access, so setupCell builds it twice per bind; a null or empty phones
     * list gives an empty list.
     */
    val contactOptionsList: List<String>
    get() {
        val outList: MutableList<String> = mutableListOf()
        phones?.forEach {
            // Email entries show their email address and every other type shows its phone number,
            // giving lines such as "<type display text>: <value>".
            val phoneOrEmail = if (it.phoneType == PhoneType.email) it.email else it.phoneNumber
            outList.add("${it.phoneType.displayText()}: $phoneOrEmail")
        }
        return outList
    }

    /**
     * Maps first_name and last_name to the name fields, converts the JSON phones, and uses links
     * as the related accounts.
     */
    constructor(id: String, model: ContactModelJSON, parentFragmentDelegate: DGABaseFragment) : this(id, model.first_name, model.last_name, ContactPhoneModel.toContactPhoneModelList(model.phones), model.links, parentFragmentDelegate)
    /**
     * Passes item_account_contact to ListItemModel as the layout that setupCell inflates.
     */
    constructor(id: String?, firstName: String?, lastName: String?, phones: List<ContactPhoneModel>?, relatedAccounts: List<AccountModel>?, parentFragmentDelegate: DGABaseFragment) : super(R.layout.item_account_contact) {
        this.id = id
        this.firstName = firstName
        this.lastName = lastName
        this.phones = phones
        this.relatedAccounts = relatedAccounts
        this.parentFragmentDelegate = parentFragmentDelegate
    }

    companion object {
        /**
         * Each map key becomes the contact id, and rows follow the map's iteration order; an empty
         * map gives an empty list, and the result is a read-only copy.
         */
        fun toSimpleContactModelList(inList: Map<String, ContactModelJSON>, parentFragmentDelegate: DGABaseFragment): List<SimpleContactModel> {
            val outList: MutableList<SimpleContactModel> = mutableListOf()
            inList.entries.forEach {
                outList.add(SimpleContactModel(it.key, it.value, parentFragmentDelegate))
            }
            return outList.toList()
        }
    }

    /**
     * Reuses v only when its tag already holds a ContactViewHolder; any other view is replaced by
     * a fresh inflation.
     */
    override fun setupCell(context: Context, v: View?, parent: ViewGroup, fragment: Fragment?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var viewHolder: ContactViewHolder? = null
        var view = v
        if (
                (view != null) &&
                (view.tag != null) &&
                (view.tag is ContactViewHolder)
        ) {
            viewHolder = view.tag as ContactViewHolder
        } else {
            // Inflating with attachToRoot false uses parent only for layout parameters, leaving
            // the list to add the row itself.
            view = inflater.inflate(layoutResId!!, parent, false)
            viewHolder = ContactViewHolder(view)
            view.tag = viewHolder
        }
        viewHolder.txtContactName!!.setText(fullName)
        // Each entry contains ": ", so the joined text is empty only when there are no entries,
        // and the phones view is then hidden.
        if ((contactOptionsList.joinToString("\n")) != "") {
            viewHolder.txtContactPhones!!.setText(contactOptionsList.joinToString("\n"))
            viewHolder.txtContactPhones!!.visibility = View.VISIBLE
        } else {
            viewHolder.txtContactPhones!!.visibility = View.GONE
        }
        if (relatedAccounts!!.size > 0) {
            // Two accounts with site names A and B render as "Related Locations: A, B".
            viewHolder.txtRelatedAccounts!!.setText("Related Locations: ${relatedAccounts!!.map { e -> e.site_name }.joinToString(", ")}")
            viewHolder.txtRelatedAccounts!!.visibility = View.VISIBLE
        } else {
            viewHolder.txtRelatedAccounts!!.visibility = View.GONE
        }

        // The listener is set again on every bind, so a reused row view always acts on the model
        // that was bound to it most recently.
        view!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {

                // Runs only after DGAAppState.accountDetail has been set, because the tabs of the
                // account detail fragment read from it.
                val contactDetailNavigationCallback = object: Callback {
                    override fun callback(response: Any?) {
                        val accountDetailFragment = AccountDetailFragment()
                        accountDetailFragment.pendingTab = DGATabLayout.TabValues.Contacts
                        accountDetailFragment.parentFragmentDelegate = parentFragmentDelegate

                        val accountContactDetailFragment = AccountContactDetailFragment()
                        // Only the id and the names come from this contact, and the remaining
                        // arguments are fixed values; id!! requires a non-null id here.
                        accountContactDetailFragment.model =
                                AccountContactModel(
                                    id!!,
                                    lastName ?: "",
                                    firstName ?: "",
                                    VerifyType.before, "***",
                                    ContactRelationship.owner,
                                    mutableListOf(),
                                    mutableListOf()
                                )
                        // The account detail fragment is made the contact detail fragment's
                        // parent, so the contact view sits on top of the account's Contacts tab.
                        accountContactDetailFragment.parentFragmentDelegate = accountDetailFragment
                        // Flagged as not loaded, since the model above carries only id and names.
                        accountContactDetailFragment.profileLoaded = false
                        // The account detail fragment is pushed first and the contact detail
                        // second, which stacks the contact view above it; the second call also
                        // passes false.
                        parentFragmentDelegate.delegate?.requestFragmentChange(accountDetailFragment, DGABaseFragment.TransitionType.SlideFromRight)
                        parentFragmentDelegate.delegate?.requestFragmentChange(accountContactDetailFragment,  DGABaseFragment.TransitionType.SlideFromRight, false)
                    }
                }

                // Select the first related account (loading it when it is not known yet), then open the contact detail
                relatedAccounts?.let {

                    // Only the first related account is used; an empty list or a null cs_no makes
                    // the tap do nothing.
                    it.firstOrNull()?.let {
                        it.let { account ->
                            account.cs_no?.let { accountsNo ->
                                DGAAppState.accounts.find { item ->
                                    item.accountId == accountsNo
                                }?.let { match ->
                                    DGAAppState.selectedAccount = match
                                    // The tabs draw from DGAAppState.accountDetail, so it is
                                    // loaded (or taken from the cache) for this account first.
                                    DGADataService.get(context).getAccountDetail(accountsNo, Callback {
                                        // The match path passes no error callback (null) and casts
                                        // the response straight to AccountModel.
                                        DGAAppState.accountDetail = it as AccountModel
                                        contactDetailNavigationCallback.callback(null)
                                    }, null)
                                    // Returns from onClick, so a contact whose account is already
                                    // in DGAAppState.accounts keeps that account as selected.
                                    return
                                }

                                // The indicator is shown only on the fetch path and is hidden in
                                // both the success and the error callbacks.
                                parentFragmentDelegate.delegate?.showActivityIndicator()
                                DGADataService.get(context).getAccountDetail(
                                        accountsNo,
                                        object : Callback {
                                            override fun callback(
                                                    response: Any?
                                            ) {
                                                val accountModelJson: AccountModel =
                                                        response as AccountModel
                                                DGAAppState.accountDetail =
                                                        accountModelJson
                                                // The selected account is built from the fetched
                                                // detail, and its csNumber is then set to the cs_no
                                                // that was tapped.
                                                DGAAppState.selectedAccount =
                                                        accountModelJson.toUserAccountModel(parentFragmentDelegate.delegate!!)
                                                DGAAppState.selectedAccount?.csNumber = account.cs_no

                                                // Navigation runs before the indicator is hidden, so
                                                // the fragment changes are requested while the
                                                // indicator is still showing.
                                                contactDetailNavigationCallback.callback(null)
                                                parentFragmentDelegate.delegate?.hideActivityIndicator()
                                            }
                                        },
                                        object : Callback {
                                            override fun callback(response: Any?) {
                                                // On failure the user gets a modal and no navigation
                                                // happens, and the current selection and detail are
                                                // left as they were.
                                                DGAUtils.showModal(parentFragmentDelegate.activity!!, "Error", "Unable to find account for contact")
                                                parentFragmentDelegate.delegate?.hideActivityIndicator()
                                            }
                                        },
                                        object : Callback {
                                            // The third callback is given an empty body, so
                                            // nothing happens when the data service calls it.
                                            override fun callback(response: Any?) {
                                            }
                                        }
                                )
                            }
                        }
                    }
                }
            }
        })

        // view is non-null here, because it is either the reused v or the newly inflated row.
        return view!!
    }
}
