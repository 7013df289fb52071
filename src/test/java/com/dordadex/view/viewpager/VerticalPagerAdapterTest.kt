/*
 * Checks that the adapter's page size follows getPageWidth. The override of 0.5 for page 0 gives a
 * size of 0.5, while page 1 falls back to the default width and gives 1.
 */
package com.dordadex.view.viewpager

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerticalPagerAdapterTest {
    @Test
    fun pageSizeFollowsPageWidth() {
        val adapter = object : VerticalPagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun getPageWidth(position: Int) = if (position == 0) 0.5f else super.getPageWidth(position)
        }
        assertEquals(0.5f, adapter.getPageSize(0))
        assertEquals(1f, adapter.getPageSize(1))
    }
}
