/*
 * Holds the groups of one remote screen for a target, which defaults to "phone-vertical", along
 * with last update and device strings. getGroups guarantees at least one group and strips null
 * entries. getVisibleGroups filters groups by type, skips hidden ones, and caches each result
 * under a key built from the requested types.
 */
package com.cydero.remot.pojo;

import com.cydero.remot.controller.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Layout implements Serializable
{
    private String id = Utils.randomId();
    private String target = "phone-vertical";
    private String last_update;
    private String last_device;
    private ArrayList<Group> groups = new ArrayList<>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getLast_update()
    {
        return last_update;
    }

    public void setLast_update(String last_update)
    {
        this.last_update = last_update;
    }

    public String getLast_device()
    {
        return last_device;
    }

    public void setLast_device(String last_device)
    {
        this.last_device = last_device;
    }

    public ArrayList<Group> getGroups()
    {
        // An empty list gets one default Group; the loop below then removes every null, one per
        // remove call, so a list holding only nulls comes back empty.
        if (groups.size() == 0) groups.add(new Group());

        while (groups.remove(null)) ;
        return groups;
    }

    public void setGroups(ArrayList<Group> groups)
    {
        this.groups = groups;
    }

    private HashMap<String, ArrayList<Group>> visibleGroups = new HashMap<>();

    @JsonIgnore
    public ArrayList<Group> getVisibleGroups(Group.Type... veziblity)
    {
        // Calling with no types selects all four.
        List<Group.Type> mvis = new LinkedList<>(Arrays.asList(veziblity));
        if (mvis.size() == 0)
        {
            mvis.add(Group.Type.cursor);
            mvis.add(Group.Type.digits);
            mvis.add(Group.Type.grid);
            mvis.add(Group.Type.other);
        }

        // cache key built from the sorted type names
        String nm = "";
        // Sorting by enum order makes the key independent of argument order: (grid, cursor) and
        // (cursor, grid) both give "cursorgrid", while a repeated type such as (grid, grid) gives
        // its own key.
        Collections.sort(mvis);
        for (Group.Type t : mvis)
        {
            nm += t.name();
        }

        // A cached list is returned as the same object, so group or hidden-flag changes made after
        // the first call for these types do not show up in it.
        if (visibleGroups.containsKey(nm)) return visibleGroups.get(nm);

        ArrayList<Group> v = new ArrayList<>();
        for (Group g : getGroups())
        {
            if (!g.isHidden() && mvis.contains(g.getType())) v.add(g);
        }
        visibleGroups.put(nm, v);
        return v;
    }
}
