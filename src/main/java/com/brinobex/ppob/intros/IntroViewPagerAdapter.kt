/*
 * Turns each ScreenItem into one inflated pager page and picks a Lottie view, a Glide-loaded image
 * or a local drawable from the item's URL. The page view itself is the key object: instantiateItem
 * adds it to the container and returns it, isViewFromObject matches it by identity and destroyItem
 * removes it.
 */
package com.brinobex.ppob.intros

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.brinobex.ppob.R
import com.brinobex.ppob.customfonts.MyTextView

class IntroViewPagerAdapter(var mContext: Context, var mListScreen: List<ScreenItem>) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; the view is added to the container by hand before returning.
        val layoutScreen = inflater.inflate(R.layout.layout_screen, null)

        // 1. Look up the page views
        val imgView: ImageView = layoutScreen.findViewById(R.id.intro_img)
        val lottieView: LottieAnimationView = layoutScreen.findViewById(R.id.intro_lottie)
        val imgTitle: MyTextView = layoutScreen.findViewById(R.id.intro_title)
        val imgDescription: MyTextView = layoutScreen.findViewById(R.id.intro_description)

        // 2. Set text content
        imgTitle.text = mListScreen[position].title
        imgDescription.text = mListScreen[position].description

        // 3. Handle dynamic media (Lottie, GIF, or Image)
        val mediaUrl = mListScreen[position].screenImgUrl

        // An empty URL marks a bundled page; otherwise a URL ending in .json, in any case, plays
        // in Lottie and every other URL goes to Glide.
        if (mediaUrl.isNotEmpty()) {
            // A .json URL is a Lottie animation
            if (mediaUrl.endsWith(".json", ignoreCase = true)) {
                // LOTTIE LOGIC
                imgView.visibility = View.GONE
                lottieView.visibility = View.VISIBLE
                lottieView.setAnimationFromUrl(mediaUrl)
                lottieView.playAnimation()
            } else {
                // IMAGE/GIF LOGIC
                lottieView.visibility = View.GONE
                imgView.visibility = View.VISIBLE
                // Glide shows the placeholder while loading and the intro_2 drawable if the load
                // fails.
                Glide.with(mContext)
                    .load(mediaUrl)
                    .placeholder(R.drawable.ic_loading_placeholder)
                    .error(R.drawable.intro_2)
                    .into(imgView)
            }
        } else {
            // FALLBACK LOGIC (local drawable)
            lottieView.visibility = View.GONE
            imgView.visibility = View.VISIBLE
            // Bundled pages supply their drawable id here.
            imgView.setImageResource(mListScreen[position].screenImg)
        }

        container.addView(layoutScreen)
        return layoutScreen
    }

    override fun getCount(): Int {
        return mListScreen.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view === `object`
    }
}
