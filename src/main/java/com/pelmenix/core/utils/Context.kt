/*
 * Gives the utility files one shared way to get a Context, through ContextProvider.
 */
package com.pelmenix.core.utils

import android.content.Context
import com.pelmenix.context.ContextProvider

fun getContext(): Context = ContextProvider.get()
