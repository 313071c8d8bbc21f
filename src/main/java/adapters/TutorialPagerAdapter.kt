/*
 * Pager adapter that shows each string of the tutorial array as one plain TextView page, so the
 * page count always equals the array's length.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.thalia.diamond.zipper.lock.screen.R

class TutorialPagerAdapter(private val context: Context) : PagerAdapter() {
    private val lines = context.resources.getStringArray(R.array.tutorial)

    override fun getCount() = lines.size

    /**
     * The page view itself is the key object returned by instantiateItem, so a reference check is
     * the match.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        TextView(context).apply {
            text = lines[position]
            container.addView(this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
