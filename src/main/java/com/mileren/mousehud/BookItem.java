/*
 * Mutable record of text, path, id (default -1), parent and level.
 */
package com.mileren.mousehud;

public class BookItem
{
	public String text = new String();
    public String path = new String();
    public int id = -1;
    public int parent = 0;
    int level = 0;
}
