/*
 * Shows the user's locations in a list with two modes: browse, which loads every account and
 * filters it by armed state, and search, which queries accounts and contacts by text. Loaded
 * accounts are kept in items. The adapter reads only filteredItems, which the two filter methods
 * rebuild in place from items, filteredAccounts or filteredContacts. setupActionBar swaps the
 * toolbar between a title with a search button and a search field with Cancel, and its toggle
 * callback flips showSearch and changes which controls are visible. Requests are asynchronous, so
 * searchToggled marks a mode change or a cleared field, and the next result to arrive is then
 * dropped once instead of overwriting the list.
 */
package com.galrilix.mobileapp.fragments.accounts

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.afterTextChanged
import com.galrilix.mobileapp.fragments.base.DGABaseRefreshableFragment
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.cells.SimpleContactModel
import com.galrilix.mobileapp.models.cells.UserAccountModel
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.models.res.AccountListRes
import com.galrilix.mobileapp.models.res.ActSearchRes
import com.galrilix.mobileapp.models.res.BriefAccountRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.dots.LoadingDotsOverlay
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import com.google.gson.GsonBuilder
import info.hoang8f.android.segmented.SegmentedGroup
import java.nio.charset.Charset
import mu.KLogging
import org.json.JSONObject

class AccountsFragment : DGABaseRefreshableFragment() {

   enum class SearchMode {
      Accounts,
      Contacts
   }

   /**
    * Set when search is toggled or the search field is emptied, and cleared by the next account or
    * search result to arrive, which is then discarded; fetchAccountsList and searchForTerm reset
    * it before each request so only a change made while waiting drops the answer.
    */
   private var searchToggled = false
   /**
    * True while the toolbar shows the search field; fetchAccountsList uses it to choose between
    * re-running the search and a full load.
    */
   private var showSearch = false

   /**
    * Latest text from the search field, reused by pull-to-refresh and sent as the query by
    * searchForTerm.
    */
   private var currSearchTerm = ""

   var adapter: BaseArrayAdapter? = null
   var progressBar: ProgressBar? = null
   /**
    * Every account from the last full load or demo data, in load order; the browse filters always
    * rebuild from it.
    */
   var items: MutableList<ListItemModel> = mutableListOf()
   private var filteredItems: MutableList<ListItemModel> = mutableListOf()
   /**
    * Account and contact hits of the browse filter or the last search; filterForSearch copies one
    * of them into filteredItems.
    */
   private var filteredAccounts: MutableList<ListItemModel> = mutableListOf()
   private var filteredContacts: MutableList<ListItemModel> = mutableListOf()

   /**
    * Filled only by popDemoData with sample contacts.
    */
   var contactItems: MutableList<ListItemModel> = mutableListOf()

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.fragment_accounts, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      DGAUtils.logMixpanelEvent(activity!!, "My Locations")
      setupActivityIndicatorForView()

      val context = context!!
      val primColor = ContextCompat.getColor(context, R.color.colorPrimary)

      // Setup segmented control
      view!!.findViewById<SegmentedGroup>(R.id.segmentedControl).setTintColor(Color.WHITE, primColor)
      // Any change of the All/Armed/Disarmed choice rebuilds the list from items.
      view.findViewById<SegmentedGroup>(R.id.segmentedControl).setOnCheckedChangeListener { _, _ ->
         filterAccountsNoSearch()
      }

      // Search segmented control
      view.findViewById<SegmentedGroup>(R.id.segmentedControlSearch).setTintColor(Color.WHITE, primColor)
      // Switching between the Accounts and Contacts tabs re-shows the stored search hits without a
      // new request.
      view.findViewById<SegmentedGroup>(R.id.segmentedControlSearch).setOnCheckedChangeListener { group, checkedId ->
         filterForSearch()
      }

      // The adapter is given filteredItems, and the list is always changed in place and followed
      // by notifyDataSetChanged, so this field must not be reassigned.
      // The rows hand this context on to DGADataService, whose error dialog needs an Activity.
      adapter = BaseArrayAdapter(activity!!, filteredItems)
      view.findViewById<ListView>(R.id.listView).adapter = adapter
      // A new view starts in browse mode, as the toolbar does on resume, so it loads every location.
      showSearch = false

      view.findViewById<ListView>(R.id.listView).emptyView = view.findViewById<EMTextView>(R.id.emptyListViewText)
      // The spacer header and spinner footer are list rows too, so ListView positions are one
      // ahead of filteredItems indexes.
      val spacerView: View = activity!!.layoutInflater.inflate(R.layout.listview_header_spacer, null)
      view.findViewById<ListView>(R.id.listView).addHeaderView(spacerView)
      // Add footer view to list which will contain the progress bar
      val footerView: View = activity!!.layoutInflater.inflate(R.layout.listview_footer_spinner, null)
      this.progressBar = footerView.findViewById(R.id.progressBar)
      view.findViewById<ListView>(R.id.listView).addFooterView(footerView)

      // Demo mode fills the lists from assets; otherwise a full load runs, which in browse mode
      // shows every location.
      if (DGAAppState.inDemoMode) {
         popDemoData()
      } else {
         fetchAccountsList()
      }
   }

   private fun setupActivityIndicatorForView() {
      // Casts the host to DGAActivity, so this fragment only works inside that activity; the dots
      // fade from fully transparent to the primary color.
      val indicator = (activity as DGAActivity).activityIndicatorView as LoadingDotsOverlay
      val dotStartColor = ContextCompat.getColor(activity!!.applicationContext, R.color.transparent_full)
      indicator.setDotColors(dotStartColor, ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary))
   }

   /**
    * Starts the spinner, then either re-runs the current search or loads every account;
    * pullToRefresh is passed on to the data service, and onRefresh is the one caller that sets it.
    */
   private fun fetchAccountsList(pullToRefresh: Boolean = false) {
      swipeRefreshLayout?.isRefreshing = true

      // Cleared before the request so only a toggle made while it is pending drops the answer.
      searchToggled = false

      if (showSearch) {
         searchForTerm(currSearchTerm)
      } else {
         view!!.findViewById<EMTextView>(R.id.emptyListViewText).text = "Retrieving Locations..."
         DGADataService.get(activity!!).getAccounts(Callback {
            // A toggle during the request consumes the flag and discards this result, so the
            // search mode's list is left untouched.
            if (searchToggled) {
               searchToggled = false
            } else if (it == null) {
               view!!.findViewById<EMTextView>(R.id.emptyListViewText)?.text = "No Results Found"
               swipeRefreshLayout?.isRefreshing = false
            } else {
               view!!.findViewById<EMTextView>(R.id.emptyListViewText)?.text = "No Results Found"

               // The result is cast to a map keyed by string; its BriefAccountRes values become
               // rows, each given the delegate.
               val briefAccounts = it as Map<String, BriefAccountRes>
               val accounts = BriefAccountRes.toUserAccountModelList(briefAccounts, delegate)

               updateAccountsList(accounts)
               swipeRefreshLayout?.isRefreshing = false
            }
         },
         Callback {
            // On failure the empty-list text replaces the loading message and the spinner stops.
            view!!.findViewById<EMTextView>(R.id.emptyListViewText)?.text = "No Results Found"
            swipeRefreshLayout?.isRefreshing = false
         },
         null,
         pullToRefresh)
      }
   }

   /**
    * Replaces items, reapplies the checked filter and publishes the same list to
    * DGAAppState.accounts.
    */
   fun updateAccountsList(accounts: List<UserAccountModel>) {
      items.clear()
      items.addAll(accounts)

      filterAccountsNoSearch()

      DGAAppState.accounts = accounts
   }

   private fun filterAccountsNoSearch() {
      filteredItems.clear()
      filteredAccounts.clear()

      // If no button is checked the when matches nothing and the list is left empty.
      when (view!!.findViewById<SegmentedGroup>(R.id.segmentedControl)?.checkedRadioButtonId) {
         R.id.btnAll -> {
            filteredAccounts.addAll(items)
            DGAUtils.logMixpanelEvent(activity!!, "My Locations: Filter - All")
         }
         R.id.btnArmed -> {
            // isOpen() false counts as Armed and true as Disarmed; the cast throws if items holds
            // a row that is not a UserAccountModel.
            filteredAccounts.addAll(items.filter { (it as UserAccountModel).isOpen() == false })
            DGAUtils.logMixpanelEvent(activity!!, "My Locations: Filter - Armed")
         }
         R.id.btnDisarmed -> {
            filteredAccounts.addAll(items.filter { (it as UserAccountModel).isOpen() == true })
            DGAUtils.logMixpanelEvent(activity!!, "My Locations: Filter - Disarmed")
         }
      }

      filteredItems.addAll(filteredAccounts)

      if (filteredItems.size > 1) {
         // Sorts by name, state, city and address1 run together, e.g. Acme, CA, Fresno, 1 Main
         // gives AcmeCAFresno1 Main; rows that are not accounts get a null key, which sortBy puts
         // first.
         filteredItems.sortBy {
            val account = (it as? UserAccountModel)
            if (account != null) account.name + account.state + account.city + account.address1 else null
         }
      }

      adapter?.notifyDataSetChanged()
   }

   /**
    * Shows the stored account or contact hits for the checked search tab; with neither tab checked
    * the list stays empty.
    */
   private fun filterForSearch() {
      filteredItems.clear()

      when (view!!.findViewById<SegmentedGroup>(R.id.segmentedControlSearch)?.checkedRadioButtonId) {
         R.id.btnAccounts -> {
            // Only the Accounts tab hides the hint; Contacts keeps whatever visibility the search
            // left.
            view!!.findViewById<EMTextView>(R.id.txtSearchHint).visibility = View.GONE
            filteredItems.addAll(filteredAccounts)
         }
         R.id.btnContacts -> {
            filteredItems.addAll(filteredContacts)
         }
      }

      adapter?.notifyDataSetChanged()
   }

   private fun searchForTerm(searchTerm: String) {
      // Terms under three characters send no request: the hint shows and the list empties, so ab
      // clears the list while abc searches.
      if (searchTerm.length < 3) {
         view!!.findViewById<EMTextView>(R.id.txtSearchHint).visibility = View.VISIBLE
         swipeRefreshLayout?.isRefreshing = false
         filteredItems.clear()
         adapter?.notifyDataSetChanged()
      } else {
         searchToggled = false
         view!!.findViewById<EMTextView>(R.id.txtSearchHint).visibility = View.GONE

         val extra = JSONObject()
         // Logs and queries with currSearchTerm, which afterTextChanged sets to the same text just
         // before calling this.
         extra.put("search_text", currSearchTerm)
         DGAUtils.logMixpanelEvent(activity!!, "My Locations: Search", extra)

         DGADataService.get(activity!!).accountSearch(currSearchTerm,
            Callback {
               // A null result changes nothing.
               if (it != null) {
                  if (searchToggled) {
                     searchToggled = false
                  } else {

                     // Both hit lists are rebuilt from this result, so hits from an earlier term
                     // do not linger.
                     filteredContacts.clear()
                     filteredAccounts.clear()

                     val searchRes = it as ActSearchRes

                     if (searchRes.contacts != null && searchRes.contacts.count() > 0) {
                        view!!.findViewById<EMTextView>(R.id.txtSearchHint)?.visibility = View.GONE
                        filteredContacts.addAll(SimpleContactModel.toSimpleContactModelList(searchRes.contacts, this))
                     }

                     if (searchRes.sites != null && searchRes.sites.accounts != null
                        && searchRes.sites.accounts.count() > 0) {
                        view!!.findViewById<EMTextView>(R.id.txtSearchHint)?.visibility = View.GONE
                        filteredAccounts.addAll(BriefAccountRes.toUserAccountModelList(searchRes.sites.accounts,
                           delegate))
                     }

                     // Fills filteredItems from whichever tab is currently checked.
                     filterForSearch()
                     adapter?.notifyDataSetChanged()

                     swipeRefreshLayout?.isRefreshing = false
                  }
               }
            },
            Callback {
               // The other two callbacks only stop the spinner and leave the lists as they were.
               swipeRefreshLayout?.isRefreshing = false
            },
            Callback {
               swipeRefreshLayout?.isRefreshing = false
            })
      }
   }

   /**
    * Every resume returns to browse mode and rebuilds the toolbar in its browse layout.
    */
   override fun onResume() {
      super.onResume()
      showSearch = false
      setupActionBar()
   }

   override fun setupActionBar() {
      // Shared by the search button and Cancel: flips the mode, marks searchToggled so a pending
      // result is dropped, and redraws the toolbar before changing the list controls.
      val toggleSearch = Callback {
         showSearch = !showSearch
         swipeRefreshLayout?.isRefreshing = false

         searchToggled = true
         setupActionBar()

         if (showSearch) {
            // Entering search starts from an empty list until a term of three or more characters
            // returns results.
            filteredItems.clear()
            filteredAccounts.clear()
            filteredContacts.clear()
            adapter?.notifyDataSetChanged()

            view!!.findViewById<SegmentedGroup>(R.id.segmentedControl).visibility = View.GONE
            view!!.findViewById<SegmentedGroup>(R.id.segmentedControlSearch).visibility = View.VISIBLE
         } else {
            // Hide search hint text
            view!!.findViewById<EMTextView>(R.id.txtSearchHint)?.visibility = View.GONE
            // Show the filter control and reset it to "All"
            view!!.findViewById<SegmentedGroup>(R.id.segmentedControl)?.visibility = View.VISIBLE
            view!!.findViewById<SegmentedGroup>(R.id.segmentedControlSearch)?.visibility = View.GONE
            // Checking All fires the filter listener only when another button was checked; the
            // lines below then refill the list with every item in load order.
            view!!.findViewById<SegmentedGroup>(R.id.segmentedControl)?.check(R.id.btnAll)
            // Reset items list
            filteredItems.clear()
            filteredItems.addAll(items)
            // Reset adapter to default
            view!!.findViewById<ListView>(R.id.listView).adapter = adapter
            adapter?.notifyDataSetChanged()
            // Hide keyboard
            (activity as DGAActivity).hideKeyboard(activity)
         }
      }

      if (showSearch) {
         val searchText = activity!!.layoutInflater.inflate(R.layout.toolbar_search, null)
         val field = searchText.findViewById<EMEditText>(R.id.searchField)
         // The icon is the toolbar height less 15 dp on each side: a 112 px toolbar with 15 dp at
         // 30 px gives 112 - 2 * 30 = 52 px square.
         val iconSize = (resources.getDimension(R.dimen.toolbar_height) - EMDrawingUtils.dpToPx(context,
            15) * 2).toInt()
         val icon = EMDrawingUtils.resizeDrawable(context, resources.getDrawable(R.drawable.search_icon),
            iconSize, iconSize)
         icon.setColorFilter(ContextCompat.getColor(activity!!.applicationContext, R.color.colorLightGray),
            PorterDuff.Mode.SRC_ATOP)
         field.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
         field.hint = "Search locations"
         field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
         // Each edit searches. Clearing the field sets searchToggled instead, so a result still
         // pending for the old text is dropped and the list stays as it was.
         field.afterTextChanged {
            currSearchTerm = it
            if (it != "") {
               swipeRefreshLayout?.isRefreshing = true
               searchForTerm(it)
            } else {
               searchToggled = true
            }
         }
         // Search layout: the field replaces the title, and Cancel runs the same toggle.
         delegate?.setupToolbar(TBOptions(listOf(),
            listOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", -1, toolbarAction = toggleSearch)),
            TBTitleOptions(R.color.white, R.color.colorPrimary, searchText, null)))
      } else {
         // Browse layout: the menu button runs toggleNav and the search icon starts search.
         delegate?.setupToolbar(
            TBOptions(listOf(TBTool(TBOptions.ToolType.IconBtn, R.drawable.menu_icon, -1, toolbarAction = toggleNav)),
               listOf(TBTool(TBOptions.ToolType.IconBtn, R.drawable.search_icon, -1, toolbarAction = toggleSearch)),
               TBTitleOptions(R.color.white, R.color.colorPrimary, "My Locations")))
      }
   }

   /**
    * Fills the lists from bundled assets with no network: accounts go straight into items and
    * filteredItems, unfiltered and unsorted, five sample contacts into contactItems, and one
    * account into DGAAppState.accountDetail.
    */
   private fun popDemoData() {
      // Load Accounts data
      val json = getJsonStringFromFilename("accounts.json")
      // Dates in the assets must match this pattern or Gson fails to parse them.
      val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
      val res = gson.fromJson(json, AccountListRes::class.java)
      // The !! throws if the asset has no accounts array.
      val list = BriefAccountRes.toUserAccountModelList(res.accounts!!, delegate)
      filteredItems.clear()
      filteredItems.addAll(list)
      items.clear()
      items.addAll(list)
      DGAAppState.accounts = list

      // Load Contacts data
      contactItems.clear()
      val relatedAccounts = ArrayList<AccountModel>()
      // All five contacts share this one phone list and one related-account list.
      val phones = arrayListOf(ContactPhoneModel(0, "(555) 555-0100", null, PhoneType.cell, false))
      val simpleContacts = listOf(SimpleContactModel("0",
         "Alex",
         "Morgan",
         phones, relatedAccounts,
         this),
         SimpleContactModel("0", "Jamie", "Reed", phones, relatedAccounts, this),
         SimpleContactModel("0", "Taylor", "Brooks", phones, relatedAccounts, this),
         SimpleContactModel("0", "Jordan", "Hale", phones, relatedAccounts, this),
         SimpleContactModel("0", "Casey", "Lane", phones, relatedAccounts, this)
      )
      contactItems.addAll(simpleContacts)

      // Getting Account Details data
      val acctJSON = getJsonStringFromFilename("account.json")
      DGAAppState.accountDetail = gson.fromJson(acctJSON, AccountModel::class.java)

      adapter?.notifyDataSetChanged()
   }

   /**
    * Reads the asset with a single read into a buffer sized by available(), then decodes it with
    * the platform default charset.
    */
   private fun getJsonStringFromFilename(filename: String): String {
      val stream = context!!.assets.open(filename)
      val size = stream.available()
      val buffer = ByteArray(size)
      stream.read(buffer)
      stream.close()
      return String(buffer, Charset.defaultCharset())
   }

   /**
    * The callback argument is not used; pull-to-refresh repeats the current load, either a full
    * load or the current search.
    */
   override fun onRefresh(callback: Callback) {
      fetchAccountsList(true)
   }

   /**
    * The companion gives the class a KLogging logger.
    */
   companion object: KLogging()
}
