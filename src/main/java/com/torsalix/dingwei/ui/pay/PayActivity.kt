/*
 * Runs a PayViewModel from a plain Activity, which is no LifecycleOwner, by driving its own
 * LifecycleRegistry, and binds the view model's LiveData to the views. A row tap marks one goods
 * checked. The pay button asks for an order, the order event starts the payment with this screen,
 * and the success and failure events each toast once. Goods are requested last, once every
 * observer is attached.
 */
package com.torsalix.dingwei.ui.pay

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.torsalix.common.util.ToastUtils
import com.torsalix.dingwei.R

/**
 * The launcher screen: the goods to choose from, a pay button and the payment's outcome.
 */
class PayActivity : Activity(), LifecycleOwner {

    /**
     * Only create, start and destroy are forwarded, so the state stays STARTED until destroy.
     * Observers never see resume, pause or stop, and LiveData observers stay active while the
     * screen is out of view.
     */
    override val lifecycle = LifecycleRegistry(this)
    /**
     * Made with its constructor, not through a ViewModelProvider, so it lives and dies with this
     * activity instance.
     */
    private val viewModel = PayViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        // Added while the registry is still INITIALIZED, so the view model's onCreate runs from
        // the ON_CREATE event sent below.
        lifecycle.addObserver(viewModel)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        val list = findViewById<ListView>(R.id.goods)!!
        val progress = findViewById<View>(R.id.progress)!!
        findViewById<View>(R.id.pay)!!.setOnClickListener(viewModel::createOrder)
        // Makes the tapped row the only checked goods. goods.value is set by then, because rows
        // come only from the goods observer.
        list.setOnItemClickListener { _, _, position, _ ->
            viewModel.goods.value!!.forEachIndexed { i, goods -> goods.checked = i == position }
        }

        viewModel.loading.observe(this) { progress.visibility = if (it) View.VISIBLE else View.GONE }
        viewModel.goods.observe(this) { goods ->
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
                goods.map { "${it.name}  ¥${it.price}" })
            list.setItemChecked(goods.indexOfFirst { it.checked }, true)
        }
        viewModel.getOrderLiveData().observe(this) { event ->
            event.getContentIfNotHandled()?.let { viewModel.pay(this, it) }
        }
        viewModel.paySuccess.observe(this) { event ->
            event.getContentIfNotHandled()?.let { ToastUtils.showShort(R.string.pay_success) }
        }
        viewModel.payFailed.observe(this) { event ->
            event.getContentIfNotHandled()?.let { ToastUtils.showShort(R.string.pay_failed) }
        }
        viewModel.loadGoods()
    }

    override fun onStart() {
        super.onStart()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onDestroy() {
        // Sent before super, so the view model's onDestroy runs and LiveData drops these observers
        // while the activity is still whole.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
