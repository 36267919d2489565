package com.evdaro.ms.smf.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evdaro.ms.smf.R

/*@exclude*/
class AddressLoadingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to container.
        return inflater.inflate(R.layout.fragment_sprint_smf_address_loading, container, false)
    }

    /*
    Subsequent calls to onCreateView() and onViewCreated() are made after the view hierarchy
    was destroyed which is a signal to teardown fragment resources.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
