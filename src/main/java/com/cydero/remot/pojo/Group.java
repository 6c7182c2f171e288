/*
 * Holds a list of Elements laid out on a grid of cells, together with a type, a hidden flag and a
 * position used to sort groups. The width and height methods scan every element's frame for the
 * furthest right or bottom edge. fixElementsOutsideOfScreen uses a cell limit derived from the
 * display width to find elements placed too far right. It moves them to the left edge below all
 * others, marks their names, and then resizes the grid to the new used width, with a lower bound.
 */
package com.cydero.remot.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group implements Serializable, Comparable<Group>
{
    public enum Type
    {
        cursor, digits, other, grid
    }

    private String id = Utils.randomId();
    private Type type = Type.other;
    /**
     * Base width in cells; getWidthCells can report more unless customGridSize is set.
     */
    private int grid_size = 12;

    private ArrayList<Element> elements = new ArrayList<>();
    private boolean hidden = false;
    private int position = 0;

    private boolean customGridSize = false;

    public boolean isCustomGridSize()
    {
        return customGridSize;
    }

    public void setCustomGridSize(boolean customGridSize)
    {
        this.customGridSize = customGridSize;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public int getGrid_size()
    {
        return grid_size;
    }

    public void setGrid_size(int grid_size)
    {
        this.grid_size = grid_size;
    }

    public ArrayList<Element> getElements()
    {
        if (elements == null) elements = new ArrayList<>();
        return elements;
    }

    public void setElements(ArrayList<Element> elements)
    {
        this.elements = elements;
    }

    @Override
    public int compareTo(Group g)
    {
        // Sorts ascending by position; equal positions compare as 0, with no further tie-break.
        if (this.position > g.position)
        {
            return 1;
        } else if (this.position < g.position)
        {
            return -1;
        } else return 0;
    }

    @JsonIgnore
    public int getWidthCells()
    {
        // With grid_size 12 and one element at x=10 with width 6, a non-custom group reports 16
        // cells; with customGridSize set it reports 12.
        int w = getGrid_size();
        if (!isCustomGridSize())
        {
            int maxButtonX = 0;
            for (Element elem : getElements())
            {
                maxButtonX = Math.max(maxButtonX, elem.getX() + elem.getWidth());
            }
            w = Math.max(maxButtonX, w);
        }
        return w;
    }

    @JsonIgnore
    public int getMaxUsedWidth()
    {
        // The right edge of the furthest element, or 0 for an empty group.
        int maxButtonX = 0;
        for (Element elem : getElements())
        {
            maxButtonX = Math.max(maxButtonX, elem.getX() + elem.getWidth());
        }
        return maxButtonX;
    }

    @JsonIgnore
    public int getMaxUsedHeight()
    {
        int maxButtonY = 0;
        for (Element elem : getElements())
        {
            maxButtonY = Math.max(maxButtonY, elem.getY() + elem.getHeight());
        }
        return maxButtonY;
    }

    @JsonIgnore
    public boolean fixElementsOutsideOfScreen()
    {
        boolean changed = false;

        List<Element> outsiders = getButtonsOutsideOfScreen();
        for (Element b : outsiders)
        {
            // Each moved element gets a "*" prefix and goes to x=0 at the current used height,
            // which is computed while it still sits at its old y, so it lands below every element,
            // including ones moved before it.
            b.setName("*" + b.getName());
            b.setX(0);
            b.setY(getMaxUsedHeight());
            changed = true;
        }

        if (outsiders.size() > 0)
        {
            // After a move the grid width becomes the widest used edge, but never less than
            // getMinGridCells.
            setGrid_size(getMaxUsedWidth());
            if (getGrid_size() < ApplicationContext.getMinGridCells()) setGrid_size(ApplicationContext.getMinGridCells());
        }

        return changed;
    }

    @JsonIgnore
    private List<Element> getButtonsOutsideOfScreen()
    {
        int width_pixels = ApplicationContext.getAppContext().getResources().getDisplayMetrics().widthPixels;
        // Integer division comes first: if widthPixels / CELL_SIZE is 20, width_cells is 19, then
        // (int)(19 * 1.7) = 32, and elements with x above 32 are collected.
        int width_cells = width_pixels / ApplicationContext.CELL_SIZE - 1;

        width_cells = (int) (width_cells * 1.7);

        List<Element> result = new ArrayList<>();

        if (getElements() != null)
        {
            for (Element b : getElements())
            {
                // Only the left edge is tested, so an element starting inside the limit but
                // extending past it is not collected.
                if (b.getX() > width_cells)
                {
                    result.add(b);
                }
            }
        }
        return result;
    }
}
