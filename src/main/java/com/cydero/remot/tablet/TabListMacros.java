package com.cydero.remot.tablet;

import com.cydero.remot.MacroListActivity;

/**
 * List macros
 */
public class TabListMacros extends MacroListActivity 
{	
}
