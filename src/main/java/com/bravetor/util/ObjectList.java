/*
 * An ArrayList under another name, adding no members of its own.
 */
package com.bravetor.util;

import java.util.ArrayList;

public class ObjectList<T> extends ArrayList<T>
{
}
