/*
 * Feeds a ViewPager2 from a list that addFragment appends to. Position n returns the n-th added
 * fragment instance itself, and the item count is the list's current size.
 */
package www.galnorel.com.mx.onboarding

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import java.util.ArrayList

class OnBoardingSliderAdapter(activity: AppCompatActivity): FragmentStateAdapter(activity) {
    private val mFragmentList = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
    }
    override fun getItemCount(): Int {
        return mFragmentList.size
    }

    override fun createFragment(position: Int): Fragment {
        return mFragmentList[position]
    }
}
