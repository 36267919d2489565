package com.thoughtbot.expandablerecyclerview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Stand-in for com.thoughtbot:expandablerecyclerview: shows each group as one row followed, while
 * the group is expanded, by one row per item. Positions are flat positions in that list; groups
 * start collapsed.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int GROUP = 2;
    private static final int CHILD = 1;
    private static final String EXPANDED_KEY = "expandable_recyclerview_adapter_expanded";

    private final List<? extends ExpandableGroup> groups;
    private boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    /** {group index, child index or -1 for the group row} of a flat position. */
    private int[] locate(int flatPosition) {
        int pos = flatPosition;
        for (int g = 0; g < groups.size(); g++) {
            if (pos == 0) return new int[]{g, -1};
            pos--;
            int children = expanded[g] ? groups.get(g).getItems().size() : 0;
            if (pos < children) return new int[]{g, pos};
            pos -= children;
        }
        throw new IndexOutOfBoundsException("flat position " + flatPosition);
    }

    @Override
    public int getItemCount() {
        int count = groups.size();
        for (int g = 0; g < groups.size(); g++) {
            if (expanded[g]) count += groups.get(g).getItems().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setAdapter(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, groups.get(at[0]));
        } else {
            onBindChildViewHolder((CVH) holder, position, groups.get(at[0]), at[1]);
        }
    }

    public boolean isGroupExpanded(int flatPosition) {
        return expanded[locate(flatPosition)[0]];
    }

    /** Expands the group at this flat position if it is collapsed, else collapses it; returns whether it is now expanded. */
    public boolean toggleGroup(int flatPosition) {
        int[] at = locate(flatPosition);
        int groupPosition = at[1] < 0 ? flatPosition : flatPosition - at[1] - 1;
        int children = groups.get(at[0]).getItems().size();
        expanded[at[0]] = !expanded[at[0]];
        if (expanded[at[0]]) {
            notifyItemRangeInserted(groupPosition + 1, children);
        } else {
            notifyItemRangeRemoved(groupPosition + 1, children);
        }
        return expanded[at[0]];
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBooleanArray(EXPANDED_KEY, expanded);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(EXPANDED_KEY)) return;
        expanded = savedInstanceState.getBooleanArray(EXPANDED_KEY);
        notifyDataSetChanged();
    }
}
