package com.torsalix.dingwei.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel

/**
 * A ViewModel that follows its screen's lifecycle once added as an observer.
 */
open class BaseViewModel : ViewModel(), DefaultLifecycleObserver
