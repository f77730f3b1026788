/*
 * Requests a JSON array by GET from ENDPOINT and shows each element's string form as one row in
 * the given ListView, or a toast with the error.
 */
package com.brinobex.ppob

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest

/**
 * pastikan endpoint ini mengembalikan JSONArray
 */
val ENDPOINT = "http://192.168.5.5:8080"

fun getItems(activity: Activity, queue: RequestQueue, listView: ListView) {
    /**
     * melakukan request get ke endpoint, hasil response ditampillkan di dalam list view
     */
    queue.add(
        JsonArrayRequest(Request.Method.GET, ENDPOINT, null,
            { response ->
                val toDoItems = ArrayList<String>()
                for (i in 0 until response.length()) {
                    // Elements of any JSON type, objects included, are turned into text with
                    // toString.
                    toDoItems.add(response.get(i).toString())
                }
                // A new adapter replaces the list view's previous one on every successful
                // response.
                listView.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_list_item_1, toDoItems
                )
            },
            { error -> Toast.makeText(activity.applicationContext, error.toString(), Toast.LENGTH_SHORT).show() }
        )
    )
}
