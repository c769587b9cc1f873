/*
 * Backs a list view with buildings from two sources, online and cached, each replaced as a whole
 * by its setter. Every setter call rebuilds the entry list: buildings are merged by id so one row
 * can carry both flags, sorted by lowercase name, and then online entries are moved ahead of the
 * rest. Rows reuse the platform's two-line item layout, with the name on top and the id plus a
 * source label below.
 */
package com.norlavik.android.mmt.presentation;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavik.library.model.Building;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BuildingListAdapter extends BaseAdapter {
  /**
   * Lookup by building id, used during a rebuild to merge duplicates; entries holds the same
   * objects in display order.
   */
  private LongSparseArray<BuildingEntry> entriesById = new LongSparseArray<>();
  private List<BuildingEntry> entries = new LinkedList<>();
  /**
   * Both source sets persist between calls, so updating one source keeps the other source's
   * buildings in the list.
   */
  private Set<Building> onlineBuildings = Sets.newHashSet();
  private Set<Building> cachedBuildings = Sets.newHashSet();

  private LayoutInflater inflater;

  public BuildingListAdapter(Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return this.entries.size();
  }

  @Override
  public Object getItem(int position) {
    return this.entries.get(position);
  }

  public void setCachedBuildings(List<Building> cachedBuildings) {
    this.cachedBuildings.clear();
    this.cachedBuildings.addAll(cachedBuildings);
    rebuildEntries();
  }

  public void setOnlineBuildings(List<Building> onlineBuildings) {
    this.onlineBuildings.clear();
    this.onlineBuildings.addAll(onlineBuildings);
    rebuildEntries();
  }

  /**
   * Online buildings go in first, so a building in both sources keeps the online Building object
   * and gets its cached flag from the second pass.
   */
  private void rebuildEntries() {
    this.entriesById.clear();
    this.entries.clear();

    for (Building building : onlineBuildings) {
      addEntry(building, true, false);
    }

    for (Building building : cachedBuildings) {
      addEntry(building, false, true);
    }

    sortEntries();
  }

  private void sortEntries() {
    Collections.sort(this.entries, new Comparator<BuildingEntry>() {
      @Override
      public int compare(BuildingEntry lhs, BuildingEntry rhs) {
        return lhs.building.getName().toLowerCase().compareTo(rhs.building.getName().toLowerCase());
      }
    });

    // Stable partition after sorting. Example: sorted [a(off), b(on), c(off), d(on)] becomes [b,
    // d, a, c]. Removing at i and reinserting at a lower index leaves the next element at i+1, so
    // none is skipped.
    int nextOnlineIndex = 0;
    for (int i = 0, ii = entries.size(); i < ii; i++) {
      if (entries.get(i).online) {
        entries.add(nextOnlineIndex++, entries.remove(i));
      }
    }
  }

  private void addEntry(Building building, boolean online, boolean cached) {
    // Duplicates are matched by getId, and the flags are OR-ed, so a building seen in both sources
    // ends with both flags true.
    BuildingEntry entry = entriesById.get(building.getId());
    if (entry == null) {
      entry = new BuildingEntry();
      entry.building = building;
      entry.online = online;
      entry.cached = cached;

      entriesById.put(building.getId(), entry);
      this.entries.add(entry);
    } else {
      entry.online |= online;
      entry.cached |= cached;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused when given; otherwise a fresh row is inflated.
    RelativeLayout layout = (RelativeLayout) convertView;

    if (layout == null) {
      layout = (RelativeLayout) inflater.inflate(android.R.layout.simple_list_item_2, null);
    }

    BuildingEntry entry = this.entries.get(position);

    TextView text = (TextView) layout.findViewById(android.R.id.text1);
    text.setText(entry.building.getName());

    text = (TextView) layout.findViewById(android.R.id.text2);
    StringBuilder subtitle = new StringBuilder("" + entry.building.getId() + " (");
    if (entry.cached && entry.online) {
      subtitle.append("online, cached");
    } else {
      if (entry.cached) {
        subtitle.append("online");
      } else if (entry.online) {
        subtitle.append("cached");
      }
    }
    subtitle.append(")");
    text.setText(subtitle.toString());

    return layout;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change whenever a rebuild reorders entries.
    return position;
  }

  /**
   * One row's state: the building and which sources listed it.
   */
  static class BuildingEntry {
    Building building;
    boolean online;
    boolean cached;
  }


}
