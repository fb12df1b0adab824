/*
 * Activity base that creates its ViewModel from the class's generic argument in onCreate and turns
 * the ViewModel's loading flag and messages into a dialog and toasts.
 */
package com.pelmenix.mvvm

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/**
 * 使用mvvm所创建的activity
 */
abstract class MvvmActivity<VM: BaseViewModel>: BaseActivity() {

    open lateinit var viewModel: VM
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildViewModel()
        viewModel.isLoading.observe(this) {
            if (it) showLoading()
            else hideLoading()
        }
        viewModel.message.observe(this) {
            newToast(it)
        }
    }

    private fun buildViewModel() {
        var clazz: Class<*> = javaClass
        // Climbs to the class that directly extends MvvmActivity, e.g. for Screen :
        // MvvmActivity<ScreenVm>() it stops at Screen and requests ScreenVm.
        while (MvvmActivity::class.java != clazz.superclass) {
            clazz = clazz.superclass!!
        }
        val types = (clazz.genericSuperclass as? ParameterizedType)?.actualTypeArguments
        if (!types.isNullOrEmpty()) {
            val vmClazz = ((types.first()) as Class<*>).asSubclass(BaseViewModel::class.java)
            viewModel = ViewModelProvider(this).get(vmClazz) as VM
        }
    }

}
