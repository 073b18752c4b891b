/*
 * Groups items into named sections for an Android expandable list. Subclasses decide each item's
 * section label and display text. addItem files each item under that label, keeping groups in
 * first-seen order. The BaseExpandableListAdapter callbacks read the two parallel lists to report
 * counts and to fill recycled group and child rows with plain text.
 */
package info.fenrivio.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import info.fenrivio.mobile.R;

import java.util.ArrayList;

public abstract class ExpandableListAdapter<T> extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Section labels in the order they were first seen; the label at index i owns the item list at
     * index i of children.
     */
    private ArrayList<String> groups = new ArrayList<>();
    /**
     * One item list per group, kept at the same index as its label in groups.
     */
    private ArrayList<ArrayList<T>> children = new ArrayList<>();

    public ExpandableListAdapter(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void addItem(T item) {
        String group = getGroupName(item);

        // A label that is already present is reused, so items with equal group names share one
        // section. Example: adding items labelled "A", "B", "A" gives groups [A, B] and children
        // [[first, third], [second]].
        if (!groups.contains(group)) {
            groups.add(group);
        }
        int index = groups.indexOf(group);

        // A new label is always appended at the end of groups, so children is then exactly one
        // shorter and gets one new list. For a known label the sizes already match and nothing is
        // added.
        if (children.size() < index + 1) {
            children.add(new ArrayList<>());
        }
        children.get(index).add(item);
    }

    protected void removeAll() {
        // Both lists are cleared together so their indexes stay aligned.
        groups.clear();
        children.clear();
    }

    protected abstract String getGroupName(T item);

    protected abstract String getItemName(T item);

    @Override
    public T getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves, so a child's id is its index within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        T child = getChild(groupPosition, childPosition);

        // A recycled row is reused as is; only a missing row is inflated. Inflating with no parent
        // means the layout root's own layout parameters are not resolved against the list.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandable_list_child_layout, null);
        }

        TextView tvChild = convertView.findViewById(R.id.tvChild);
        tvChild.setText(getItemName(child));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String group = getGroup(groupPosition);

        // Same recycling as for child rows, using the group layout and its text view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandable_list_group_layout, null);
        }

        TextView tvGroup = convertView.findViewById(R.id.tvGroup);
        tvGroup.setText(group);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
