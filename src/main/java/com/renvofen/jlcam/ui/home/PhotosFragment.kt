/*
 * Hosts a two-page album pager with a toolbar for a multi-select mode, select-all, delete and
 * share. The fragment and its pages share the activity-scoped AlbumViewModel. Buttons send events
 * into it, and Check events coming back update the toolbar, the host activity's delegate and
 * whether the pager can be swiped. The edit button never changes its own state: it asks the view
 * model, and the toolbar changes only when the observer runs checkView. Moving to a different tab
 * while selecting calls onCheckEvent(false) to leave selection mode.
 */
package com.renvofen.jlcam.ui.home

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.AlbumFragment
import com.renvofen.jlcam.ui.home.album.AlbumViewModel
import com.renvofen.jlcam.ui.widget.XViewPager
import kotlin.LazyThreadSafetyMode

class PhotosFragment : BaseFragment(), View.OnClickListener {

    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance. The lazy
     * has no locking and must only be read from the main thread.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(requireActivity()).get(AlbumViewModel::class.java)}
    /**
     * Set only when the host activity implements AlbumEventDelegate. Otherwise it stays null and
     * the delegate calls are skipped.
     */
    private var albumEventDelegate : AlbumEventDelegate? = null
    /**
     * Holds the last selected tab so onTabSelected can tell a real page change from a repeat of
     * the same position.
     */
    private var currentTabPosition: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AlbumEventDelegate) {
            this.albumEventDelegate = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.albumEventDelegate = null
    }

    override fun onViewInit() {
        super.onViewInit()
        // Uses childFragmentManager because the album pages are nested inside this fragment.
        requireView().findViewById<XViewPager>(R.id.viewPagerView).adapter = ViewPagerAdapter(requireContext(), childFragmentManager )
        requireView().findViewById<TabLayout>(R.id.tabLayoutView).setupWithViewPager(requireView().findViewById<XViewPager>(R.id.viewPagerView))
        requireView().findViewById<TextView>(R.id.selectActionButton).setOnClickListener {
            // Requests the opposite of the button's current state. For example, an unselected
            // button sends true, asking the view model to enter selection mode.
            viewModel.onCheckEvent(!requireView().findViewById<TextView>(R.id.selectActionButton).isSelected)
        }

        requireView().findViewById<TextView>(R.id.selectAllButton).setOnClickListener {
            // Select-all flips its own state and label here, before telling the view model.
            // onSelectAll takes no argument.
            requireView().findViewById<TextView>(R.id.selectAllButton).isSelected = !requireView().findViewById<TextView>(R.id.selectAllButton).isSelected
            requireView().findViewById<TextView>(R.id.selectAllButton).text = if (requireView().findViewById<TextView>(R.id.selectAllButton).isSelected) {
                resources.getString(R.string.text_cancel_select_all)
            } else {
                resources.getString(R.string.text_select_all)
            }

            viewModel.onSelectAll()
        }

        viewModel.addObserver(this, object: AlbumViewModel.ActionEvent{
            override fun onActionEvent(event: AlbumViewModel.Event) {
                if (event is AlbumViewModel.Event.Check) {
                    checkView(event.isCheck)
                    albumEventDelegate?.onItemCheckableChange(event.isCheck)
                    // Pager swiping is turned off while selecting, so the page cannot change under
                    // an active selection.
                    requireView().findViewById<XViewPager>(R.id.viewPagerView).scrollEnable = event.isCheck.not()
                }
            }
        } )

        requireView().findViewById<FrameLayout>(R.id.deleteView).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.shareView).setOnClickListener(this)

        // Seeds the tracker with the initial tab so the first comparison in onTabSelected has a
        // real value.
        this.currentTabPosition = requireView().findViewById<TabLayout>(R.id.tabLayoutView).selectedTabPosition
        requireView().findViewById<TabLayout>(R.id.tabLayoutView).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only a change to another tab while the edit button is selected asks the view
                // model to leave selection mode.
                if (tab.position != currentTabPosition) {
                    if (requireView().findViewById<TextView>(R.id.selectActionButton).isSelected) {
                        viewModel.onCheckEvent(false)
                    }
                }
                currentTabPosition = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })
    }

    override fun onClick(view: View) {
        when(view.id) {
            com.renvofen.trailcampro.R.id.deleteView -> {
                viewModel.onDeleteEvent()
            }

            com.renvofen.trailcampro.R.id.shareView -> {
                viewModel.onShareEvent()
            }
        }
    }

    /**
     * Shows or hides the bottom buttons and select-all, and swaps the edit label, all from the
     * single open flag.
     */
    private fun checkView(open: Boolean) {
        requireView().findViewById<View>(R.id.bottomButton).visibility = if (open) {
            View.VISIBLE
        } else {
            View.GONE
        }

        requireView().findViewById<TextView>(R.id.selectActionButton).isSelected = open
        requireView().findViewById<TextView>(R.id.selectActionButton).text = resources.getString(if (open) {
            R.string.text_cancel
        } else {
            R.string.text_edit
        })


        requireView().findViewById<View>(R.id.selectAllButton).visibility = if (open) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // On close, select-all is reset so the next time selection mode opens it starts unselected
        // with the "select all" label.
        if (open.not()) {
            requireView().findViewById<TextView>(R.id.selectAllButton).isSelected = false
            requireView().findViewById<TextView>(R.id.selectAllButton).text = resources.getString(R.string.text_select_all)
        }
    }

    override fun layout(): Int = R.layout.frg_photos

    class ViewPagerAdapter(val context: Context,  fm: FragmentManager ): FragmentPagerAdapter(fm){
        private val titles = intArrayOf(
            R.string.camera_album_photo,
            R.string.camera_album_video
        )

       private val titleImages = intArrayOf(
            R.drawable.icon_photo,
            R.drawable.icon_video
       )

        private val types = intArrayOf(
            1,
            2
        )

        fun getPageId(position: Int) : Int {
            // Returns 0 for a position outside the array instead of throwing, unlike getItem and
            // getPageTitle.
            return types.getOrNull(position) ?: 0
        }

        override fun getItem(position: Int): Fragment {
            // Each page is built with the type value at its position. For example, position 1
            // passes 2.
            return AlbumFragment.new(types[position])
        }

        /**
         * The count comes from titles, so titles and types must stay the same length or getItem
         * will fail.
         */
        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence? {
            return context.getString(titles[position])
        }
    }

    /**
     * Implemented by the host activity, which is told each time selection mode opens or closes.
     */
    interface AlbumEventDelegate {
        fun onItemCheckableChange(enable: Boolean)
    }
}
