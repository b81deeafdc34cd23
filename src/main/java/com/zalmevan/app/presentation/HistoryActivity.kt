/*
 * Lists past journeys read from JourneyStore, one text label per journey, or shows only an
 * empty-state message when there are none; the list and the empty text are toggled so exactly one
 * of them is visible.
 */
package com.zalmevan.app.presentation

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalmevan.app.R
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.domain.engine.DistanceCalculator
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class HistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        val items = JourneyStore(this).history()
        val list = findViewById<ListView>(R.id.listHistory)
        val empty = findViewById<TextView>(R.id.txtEmpty)
        // With no history the method returns early, so the date format and adapter are never
        // built.
        if (items.isEmpty()) {
            empty.visibility = View.VISIBLE
            list.visibility = View.GONE
            return
        }
        empty.visibility = View.GONE
        list.visibility = View.VISIBLE
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val labels = items.map { journey ->
            val minutes = TimeUnit.MILLISECONDS.toMinutes(journey.endTime - journey.startTime)
            getString(
                R.string.history_item,
                journey.destinationName,
                format.format(Date(journey.startTime)),
                "$minutes min",
                DistanceCalculator.format(journey.finalDistanceMeters)
            )
        }
        // ArrayAdapter's constructor without a text-view id expects item_history to be a TextView
        // layout.
        list.adapter = ArrayAdapter(this, R.layout.item_history, labels)
    }
}
