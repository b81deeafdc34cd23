/*
 * Lets the user pick a destination by typing. Each keystroke goes through scheduleSearch, which
 * debounces on a main-thread Handler, runs PlaceSearchClient.search on a new worker thread and
 * posts the result back to apply. A generation counter shared by these steps throws away results
 * that a later keystroke has superseded. Both apply and showRecents replace the suggestions list
 * and notify SuggestionAdapter, which draws its rows straight from that list. A row click looks up
 * the same list, passes the suggestion to onPick and then dismisses.
 */
package com.zalmevan.app.presentation

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zalmevan.app.R
import com.zalmevan.app.data.local.RecentStore
import com.zalmevan.app.data.remote.PlaceSearchClient
import com.zalmevan.app.data.remote.PlaceSearchResult
import com.zalmevan.app.domain.model.PlaceSuggestion

/**
 * Destination picker dialog: a debounced search box that queries [PlaceSearchClient] as the user
 * types, plus — while the initial query is blank — the recent destinations as one-tap entries.
 * Searches run on a worker thread; results are applied on the main thread. Picking a row hands the
 * chosen [PlaceSuggestion] back to the caller and dismisses.
 */
class SearchDialog(
    context: Context,
    private val initialQuery: String,
    private val onPick: (PlaceSuggestion) -> Unit,
) : Dialog(context) {

    private val client = PlaceSearchClient(context.applicationContext)
    /**
     * Debounce timers and result deliveries all run through this main-looper handler, so UI state
     * changes only on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var list: ListView
    private lateinit var status: TextView
    private lateinit var adapter: SuggestionAdapter

    /**
     * Backs both the adapter and the click lookup. It is always replaced as a whole and never
     * mutated in place, so the adapter and clicks see the same rows.
     */
    private var suggestions: List<PlaceSuggestion> = emptyList()
    /**
     * Bumped whenever a search is scheduled or abandoned. A worker's result is applied only if the
     * ticket it captured still equals this value.
     */
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_search)

        status = findViewById(R.id.searchStatus)
        list = findViewById(R.id.searchResults)
        val input = findViewById<EditText>(R.id.searchInput)

        adapter = SuggestionAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val picked = suggestions.getOrNull(position) ?: return@setOnItemClickListener
            onPick(picked)
            dismiss()
        }

        // The initial text is set before the watcher is attached, so it does not trigger a search
        // itself; the seeding below starts at most one.
        input.setText(initialQuery)
        input.setSelection(input.text.length)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = scheduleSearch(s?.toString().orEmpty())
        })

        // Seed: a non-blank initial query starts a search; otherwise show the recent destinations.
        if (initialQuery.isNotBlank()) scheduleSearch(initialQuery) else showRecents()
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to the full screen width while its height follows the content.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onStop() {
        // Removes any pending debounce and any queued result delivery once the dialog is no longer
        // shown.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    /** Load the recent destinations as pickable suggestions for an empty search box. */
    private fun showRecents() {
        val recents = RecentStore(context).load()
        // With no recents the list stays empty and only the hint to type more is shown.
        if (recents.isEmpty()) {
            status.text = context.getString(R.string.search_need_more)
            status.visibility = View.VISIBLE
            return
        }
        suggestions = recents.map {
            PlaceSuggestion(it.name, context.getString(R.string.recent_label), "", it.point, "recent")
        }
        adapter.notifyDataSetChanged()
        status.text = context.getString(R.string.recents_title)
        status.visibility = View.VISIBLE
    }

    /** Debounces keystrokes by [DEBOUNCE_MS]; input shorter than two characters shows a hint instead of querying. */
    private fun scheduleSearch(query: String) {
        // Each keystroke cancels the previous pending search, so only the last one fires. For
        // example, if "Ber" is followed by "n" 200 ms later, the "Ber" timer is dropped and "Bern"
        // is searched 450 ms after the last key.
        handler.removeCallbacksAndMessages(null)
        val trimmed = query.trim()
        // Length is measured after trimming, so "  a " counts as one character and shows the hint
        // without querying.
        if (trimmed.length < 2) {
            generation++ // Drop the result of any search still in flight.
            suggestions = emptyList()
            adapter.notifyDataSetChanged()
            status.text = context.getString(R.string.search_need_more)
            status.visibility = View.VISIBLE
            return
        }
        status.text = context.getString(R.string.searching)
        status.visibility = View.VISIBLE

        // The ticket is taken now, and the worker compares it with generation only after search
        // returns, however long that takes.
        val ticket = ++generation
        handler.postDelayed({
            // client.search returns its result directly, so it runs on its own thread, and only
            // the UI update is posted back to the main thread.
            Thread {
                val result = client.search(trimmed)
                handler.post {
                    if (ticket != generation) return@post // Superseded by a newer keystroke.
                    apply(result, trimmed)
                }
            }.start()
        }, DEBOUNCE_MS)
    }

    private fun apply(result: PlaceSearchResult, query: String) {
        // Each outcome replaces suggestions: Found shows the rows and hides the status line, Empty
        // names the query in the message, and Unreachable shows the failure text.
        when (result) {
            is PlaceSearchResult.Found -> {
                suggestions = result.suggestions
                adapter.notifyDataSetChanged()
                status.visibility = View.GONE
            }
            PlaceSearchResult.Empty -> {
                // Clearing the old rows here keeps results from an earlier query from being picked
                // under a "no results" message.
                suggestions = emptyList()
                adapter.notifyDataSetChanged()
                status.text = context.getString(R.string.search_no_results, query)
                status.visibility = View.VISIBLE
            }
            PlaceSearchResult.Unreachable -> {
                suggestions = emptyList()
                adapter.notifyDataSetChanged()
                status.text = context.getString(R.string.search_failed)
                status.visibility = View.VISIBLE
            }
        }
    }

    private inner class SuggestionAdapter : BaseAdapter() {
        override fun getCount(): Int = suggestions.size
        override fun getItem(position: Int): Any = suggestions[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, and every field including visibility is set below, so no
            // text from a previous row shows through.
            val row = convertView ?: layoutInflater.inflate(R.layout.item_suggestion, parent, false)
            val suggestion = suggestions[position]

            row.findViewById<TextView>(R.id.suggestionName).text = suggestion.name

            val detail = row.findViewById<TextView>(R.id.suggestionDetail)
            // A blank detail or country hides its view instead of leaving an empty line in the
            // row.
            if (suggestion.detail.isBlank()) detail.visibility = View.GONE
            else {
                detail.visibility = View.VISIBLE
                detail.text = suggestion.detail
            }

            val country = row.findViewById<TextView>(R.id.suggestionCountry)
            if (suggestion.country.isBlank()) country.visibility = View.GONE
            else {
                country.visibility = View.VISIBLE
                country.text = suggestion.country
            }
            return row
        }
    }

    private companion object {
        /** Wait this long after the last keystroke before querying, to avoid one request per letter. */
        const val DEBOUNCE_MS = 450L
    }
}
