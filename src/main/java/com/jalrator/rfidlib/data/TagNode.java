/*
 * Node of a named tree. A leaf is a node that has a TagItem in tag and no children; any other node
 * is a group, even when it has no children. getCount and Dump rely on that leaf rule, level holds
 * the depth, and expan marks a node whose children are shown when TagTree flattens the tree.
 */
package com.jalrator.rfidlib.data;

import com.jalrator.rfidlib.rfid.TagItem;

import java.util.ArrayList;
import java.util.List;

public class TagNode
{
	public String name;
	public int level;
	public boolean expan;
	public Object tag;
	public List<TagNode> list;

	public TagNode()
	{
		list = new ArrayList<TagNode>();
	}

	public TagNode(String _name)
	{
		list = new ArrayList<TagNode>();
		name = _name;
		expan = false;
	}

	public TagNode(String _name, Object _tag)
	{
		list = new ArrayList<TagNode>();
		name = _name;
		tag = _tag;
		expan = false;
	}

	public TagNode(String _name, Object _tag, int _level)
	{
		list = new ArrayList<TagNode>();
		name = _name;
		level = _level;
		tag = _tag;
		expan = false;
	}

	public TagNode(String _name, Object _tag, int _level, boolean _expan)
	{
		list = new ArrayList<TagNode>();
		name = _name;
		level = _level;
		tag = _tag;
		expan = _expan;
	}

	/**
	 * Copies the fields into a new child list, but the child nodes themselves are shared with n,
	 * so a change inside a child shows in both.
	 */
	public TagNode(TagNode n)
	{
		tag = n.tag;
		name = n.name;
		level = n.level;
		expan = n.expan;
		list = new ArrayList<TagNode>();
		list.addAll(n.list);
	}

	/**
	 * Returns null instead of throwing for an index outside 0..size-1.
	 */
	public TagNode get(int index)
	{
		if (index < list.size() && index >= 0)
			return list.get(index);
		return null;
	}

	public void add(TagNode node)
	{
		list.add(node);
	}

	/**
	 * Clears depth-first, so every descendant's list is emptied, not only this node's.
	 */
	public void clean()
	{
		for (TagNode e : list)
		{
			e.clean();
		}
		list.clear();
	}
	
	public boolean isEnd()
	{
		if(tag instanceof TagItem)
		{
			return list.size()<1;
		}
		return false;
	}

	/**
	 * Counts the leaves below this node, and the node itself if it is a leaf. For example, a group
	 * holding one leaf and a subgroup of two leaves gives 1 + 2 = 3, and a childless group gives
	 * 0.
	 */
	public int getCount()
	{
		int n = 0;
		if(isEnd()) n++;
		for (TagNode e : list)
		{
			if(e.isEnd()) n++;
			else n+=e.getCount();
		}
		return n;
	}
	
	/**
	 * Renders the subtree with one tab per level, and prints leaf children by name only. Leaves
	 * "1" and "2" under group "A" at level 0 give A(0)[2]={, then lines "\t1," and "\t2,", then
	 * "}". It also overwrites this.level with the level passed in.
	 */
	public String Dump(int level)
	{
		final String DEF_SPACE = "\t";
		StringBuilder spc = new StringBuilder();
		for(int i=0; i<level; i++)
		{
			spc.append(DEF_SPACE);
		}
		StringBuilder sb = new StringBuilder();
		this.level = level;
		sb.append(name);
		sb.append("(");
		sb.append(this.level);
		sb.append(")[");
		sb.append(getCount());
		sb.append("]");
		if(list.size()>0)
		{
			sb.append("={");
			for(TagNode e:list)
			{
				sb.append("\n");
				sb.append(spc);
				sb.append("\t");
				if(e.isEnd()) sb.append(e.name);
				else sb.append(e.Dump(level+1));
				sb.append(",");
			}
			sb.append("\n").append(spc).append("}");
		}
		else
		{
			sb.append("={}");
		}
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		return Dump(0);
	}

	public String getName() {
		return name;
	}
}
