/*
 * Supplies one page per Model to a ViewPager: each page shows the model's title and description
 * rendered from HTML plus its image, and tapping it opens LandingPageNews with that model's title
 * and link. Pages are inflated on demand in instantiateItem and detached in destroyItem. The
 * inflated root view itself is returned as the page key, which is why isViewFromObject only
 * compares the view with that object.
 */
package com.brinobex.ppob.slider

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.brinobex.ppob.R
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.webviews.LandingPageNews

class Adapter(private val models: List<Model>, context: Context) : PagerAdapter() {
    private var layoutInflater: LayoutInflater? = null
    private val context: Context = context

    override fun getCount(): Int {
        return models.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Loading layout items_slider_style_1
        layoutInflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false returns the item's own root, which is added to the
        // container explicitly below; passing true would return the container instead.
        val viewGroup = layoutInflater!!.inflate(R.layout.items_slider_style_1, container, false)

        // Inisialisasi componen
        val image = viewGroup.findViewById<ImageView>(R.id.image)
        val title = viewGroup.findViewById<TextView>(R.id.title)
        val desc = viewGroup.findViewById<TextView>(R.id.desc)

        // Fill title and desc
        title.text = Html.fromHtml(models[position].title)
        desc.text = Html.fromHtml(models[position].desc)
        Tools.displayImageOriginal(context, image, models[position].image) // Load image original

        viewGroup.setOnClickListener {
            context.startActivity(
                Intent(context, LandingPageNews::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", models[position].title)
                    .putExtra("link_news", models[position].link)
            )
        }

        container.addView(viewGroup, 0)
        return viewGroup
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the inflated View as the page key.
        container.removeView(`object` as View)
    }
}
