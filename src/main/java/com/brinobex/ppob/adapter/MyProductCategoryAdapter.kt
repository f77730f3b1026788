/*
 * Shows product categories, each with a markup price and a type, and reports taps through the
 * onItemClick callback. The list passed in is changed in place by updateData, which then redraws
 * every row. Each holder binds its product and sets the click listener in bind.
 */
package com.brinobex.ppob.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinobex.ppob.R
import com.brinobex.ppob.model.MyProductCategoryModel

class MyProductCategoryAdapter(
    private val context: Context,
    private var productList: MutableList<MyProductCategoryModel>,
    private val onItemClick: (MyProductCategoryModel) -> Unit
) : RecyclerView.Adapter<MyProductCategoryAdapter.MyViewHolder>() {

    // Method untuk update data
    fun updateData(newList: List<MyProductCategoryModel>) {
        // This clears the list the caller passed to the constructor. If newList is that same list,
        // it is empty before addAll runs, and the adapter ends up showing nothing.
        productList.clear()
        productList.addAll(newList)
        // With no item-level change info, every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_product_category, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val product = productList[position]
        holder.bind(product)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    // ViewHolder class
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val category: TextView = itemView.findViewById(R.id.category)
        private val markup: TextView = itemView.findViewById(R.id.markup)
        private val type: TextView = itemView.findViewById(R.id.type)

        fun bind(product: MyProductCategoryModel) {
            // A null category shows as an empty label.
            category.text = product.category ?: ""
            // A null markup shows as "Rp0", and "1500" shows as "Rp1500". No thousands separator
            // is added.
            markup.text = "Rp" + (product.markupAmount ?: "0")

            val typeValue = product.type ?: ""
            // Only the first character is uppercased, so "prabayar" becomes "Prabayar". An empty
            // string is left as it is, which avoids indexing an empty string.
            val capitalizedType = if (typeValue.isNotEmpty()) {
                typeValue[0].toString().uppercase() + typeValue.substring(1)
            } else {
                typeValue
            }
            type.text = capitalizedType

            // The listener is set again on every bind, so a tap reports the product bound most
            // recently, not the first one this holder showed.
            itemView.setOnClickListener {
                onItemClick(product)
            }
        }
    }
}
