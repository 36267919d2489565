/*
 * Binds a list of OTTViewModel entries to ListItemViewHolder rows. Each holder receives its model,
 * the wizard step, its position, the shared callback and the ImageLoader.
 */
package com.evdaro.w.installer.ui.viewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdaro.installer.config.AppConfig
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.installer.module.ImageLoader
import com.evdaro.w.installer.ui.viewholder.ListItemViewHolder

/**
 * Keeps the caller's list by reference without copying it, so the owner must notify the adapter
 * after changing it.
 */
class ListAdapter(val loader: ImageLoader,
                  private val list: List<OTTViewModel>,
                  private val screenType: AppConfig.WizardStep,
                  private val listener: (OTTViewModel, Int) -> Unit)
    : RecyclerView.Adapter<ListItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        return ListItemViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        // The holder decides when to call listener and which Int to pass.
        holder.bind(list[position], screenType, position, listener, loader)
    }
}
