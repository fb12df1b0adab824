/*
 * Fragment version of MvvmActivity: the ViewModel is resolved in onViewCreated and observed with
 * viewLifecycleOwner, so the observers end with each view.
 */
package com.pelmenix.mvvm

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

abstract class MvvmFragment<VM: BaseViewModel>: BaseFragment() {

    open lateinit var viewModel: VM

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, but ViewModelProvider(this) returns the same
        // fragment-scoped instance each time.
        buildViewModel()
        viewModel.isLoading.observe(viewLifecycleOwner) {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        }
        viewModel.message.observe(viewLifecycleOwner) {
            toast(it)
        }
    }

    private fun buildViewModel() {
        var clazz: Class<*> = javaClass
        while (MvvmFragment::class.java != clazz.superclass) {
            clazz = clazz.superclass!!
        }
        val types = (clazz.genericSuperclass as? ParameterizedType)?.actualTypeArguments
        // If no type argument is found, viewModel stays uninitialized and reading it in
        // onViewCreated throws.
        if (!types.isNullOrEmpty()) {
            val vmClazz = ((types.first()) as Class<*>).asSubclass(BaseViewModel::class.java)
            viewModel = ViewModelProvider(this).get(vmClazz) as VM
        }
    }

}
