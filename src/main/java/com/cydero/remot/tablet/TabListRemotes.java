/*
 * Subclasses ListRemotes for tablets without adding or overriding any members.
 */
package com.cydero.remot.tablet;

import com.cydero.remot.ListRemotes;

public class TabListRemotes extends ListRemotes
{

}
