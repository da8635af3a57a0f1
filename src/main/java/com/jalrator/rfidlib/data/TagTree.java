/*
 * Builds and maintains a tree of TagNodes from flat names. Each name is split on the separator in
 * splite, nodes are grouped by their first part, and each group is grouped again on the rest of
 * its names. doImport turns TagItems into leaves named by their EPC text and merges them into
 * root. autoRemove drops leaves whose item is no longer listed, and doExport flattens the expanded
 * part of the tree. splite and isContain steer every split; they and the root name are stored
 * through OnSetupUpdate.
 */
package com.jalrator.rfidlib.data;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.TagItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class TagTree implements ISettingEven
{
	public static class CompareText implements Comparator<String>
	{
		public CompareText()
		{
		}

		public int compare(String o1, String o2)
		{
			return o1.compareTo(o2);
		}
	}

	public static class CompareNode implements Comparator<TagNode>
	{
		public CompareNode()
		{
		}

		/**
		 * Groups (any node that is not a leaf) sort after leaves; within each kind the order is by
		 * case-sensitive name.
		 */
		public int compare(TagNode a, TagNode b)
		{
			if (!a.isEnd() && b.isEnd())
				return 1;
			if (a.isEnd() && !b.isEnd())
				return -1;

			return a.name.compareTo(b.name);
		}
	}

	private TagNode root;
	/**
	 * One character is split on literally; several characters form a set in which each character
	 * is a separator.
	 */
	private String splite;
	/**
	 * When true, doSplit keeps the separator at the end of each part it closes; this applies only
	 * to multi-character separators.
	 */
	private boolean isContain = false;

	public TagTree()
	{
		root = new TagNode("全部");
		splite = ":";
	}

	public void setRootName(String text)
	{
		root.name = text;
	}

	public String getRootName()
	{
		return root.name;
	}

	public void setSplite(String splite)
	{
		this.splite = splite;
	}

	public String getSplite()
	{
		return splite;
	}

	public void setContain(boolean contain)
	{
		isContain = contain;
	}

	public boolean getContain()
	{
		return isContain;
	}

	/**
	 * Adds a copy of node at the given depth, then copies of its children only when node is
	 * expanded, giving a pre-order list of what is visible. A null tag is set to the node itself,
	 * which changes the live tree. Returns the list size so far.
	 */
	private int nodeToList(ArrayList<TagNode> list, TagNode node, int level)
	{
		if (node == null)
			return 0;
		if (node.tag == null)
		{
			node.tag = node;
		}
		TagNode n = new TagNode(node);
		n.level = level;
		list.add(n);
		if (node.expan && node.list.size() > 0)
		{
			for (TagNode e : node.list)
			{
				nodeToList(list, e, level + 1);
			}
		}
		return list.size();
	}

	/**
	 * Null only when nodeToList adds nothing, which happens when root is null.
	 */
	private ArrayList<TagNode> toList()
	{
		ArrayList<TagNode> arrayList = new ArrayList<TagNode>();
		if (nodeToList(arrayList, root, 0) > 0)
		{
			return arrayList;
		}
		return null;
	}

	/**
	 * Merges listSubs into nodeParent by case-insensitive name. A node whose name already exists
	 * under nodeParent has its children merged into that node recursively; any other node is
	 * attached itself, not copied. Returns false only for a null or empty listSubs.
	 */
	public boolean addList(TagNode nodeParent, List<TagNode> listSubs)
	{
		if (listSubs == null)
			return false;
		if (listSubs.size() == 0)
			return false;
		for (TagNode e : listSubs)
		{
			TagNode fnd = findInList(e.name, nodeParent.list);
			if (fnd != null)
			{
				addList(fnd, e.list);
			} else
			{
				nodeParent.list.add(e);
			}
		}
		return true;
	}

	/**
	 * Wraps each item in a node named by its EPC text, groups these under a throwaway root with
	 * the current separator, then merges the groups into root. For example, EPCs "A:1" and "A:2"
	 * with ":" become group A holding leaves "1" and "2". A lone item stays unsplit, because
	 * parser needs at least two children. Returns true when root then holds any leaf.
	 */
	public boolean doImport(List<TagItem> list)
	{
		TagNode _root = new TagNode("root");
		ArrayList<TagNode> listNodes = new ArrayList<TagNode>();
		for (TagItem item : list)
		{
			TagNode node = new TagNode(item.getTextEpc());
			node.tag = item;
			listNodes.add(node);
		}
		_root.list = listNodes;
		parser(_root, splite);
		addList(root, _root.list);
		return root.getCount()>0;
	}

	/**
	 * Only childless nodes with a TagItem are tested; each is removed through the iterator when no
	 * item in list is equal to it by TagItem.equal. Nodes with children are descended into, so a
	 * group emptied this way stays in the tree. Always returns true.
	 */
	public boolean doAutoRemove(TagNode _root, List<TagItem> list)
	{
		Iterator<TagNode> it = _root.list.iterator();
		while (it.hasNext())
		{
			TagNode node = it.next();
			if (node.list != null && node.list.size() > 0)
			{
				doAutoRemove(node, list);
			} else
			{
				if (node.tag instanceof TagItem)
				{
					TagItem item = (TagItem) node.tag;
					if (findInList(item, list) == null)
					{
						it.remove();
					}
				}
			}
		}
		return true;
	}

	public void autoRemove(List<TagItem> list)
	{
		doAutoRemove(root, list);
	}

	public ArrayList<TagNode> doExport()
	{
		return toList();
	}
	
	
	/**
	 * Returns the first element of _list that equal accepts for _item, or null.
	 */
	public static TagItem findInList(TagItem _item, List<TagItem> _list)
	{
		for(TagItem e:_list)
		{
			if(e.equal(_item))
			{
				return e;
			}
		}
		return null;
	}
	
	public static TagNode findInList(String _name, List<TagNode> _list)
	{
		for(TagNode e:_list)
		{
			if(e.name.equalsIgnoreCase(_name))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * A match needs the same name ignoring case, the same level and the very same tag object. A
	 * null node or list gives null.
	 */
	public static TagNode findInList(TagNode node, List<TagNode> list)
	{
		if (node == null)
			return null;
		if (list == null)
			return null;
		for (TagNode e : list)
		{
			if (e.name.equalsIgnoreCase(node.name) && e.level == node.level && e.tag == node.tag)
			{
				return e;
			}
		}
		return null;
	}

	public TagNode find(String _name)
	{
		return findInTree(_name, root);
	}

	/**
	 * Searches depth-first: first _node itself, then each child in order. Leaves are checked by
	 * name and groups are searched recursively; the first case-insensitive match wins, and null
	 * means none.
	 */
	public static TagNode findInTree(String _name, TagNode _node)
	{
		if (_name.equalsIgnoreCase(_node.name)) return _node;
		for (TagNode e : _node.list)
		{
			if(e.isEnd())
			{
				if(e.name.equalsIgnoreCase(_name)) return e;
			}
			else
			{
				TagNode node = findInTree(_name, e);
				if(node!=null) return node;
			}
		}
		return null;
	}

	/**
	 * Matches by name only and ignores _nodFind's level and tag, the same as the String overload.
	 */
	public static TagNode findInTree(TagNode _nodFind, TagNode _nodeRoot)
	{
		if (_nodFind.name.equalsIgnoreCase(_nodeRoot.name)) return _nodeRoot;
		for (TagNode e : _nodeRoot.list)
		{
			if(e.isEnd())
			{
				if(e.name.equalsIgnoreCase(_nodFind.name)) return e;
			}
			else
			{
				TagNode node = findInTree(_nodFind.name, e);
				if(node!=null) return node;
			}
		}
		return null;
	}
	
	/**
	 * Replaces root with a fresh tree, so a root name set by setRootName and any imported leaves
	 * are lost.
	 */
	public void doParser(ArrayList<String> _list, String _split)
	{
		splite = _split;
		root = parser(_list, _split);
	}

	public void doParser(String[] _array, String _split)
	{
		splite = _split;
		root = parser(_array, _split);
	}

	/**
	 * A one-character separator uses String.split, quoted so that it is taken literally. A longer separator
	 * is a set of characters, each splitting; runs of separators give no empty parts. With
	 * isContain set, the separator closing a part stays at its end, e.g. "1001花M1001" with "LSMF"
	 * gives "1001花M" and "1001". Returns null for an empty separator, or when nothing but
	 * separators is found.
	 */
	private String[] doSplit(String _name, String _split)
	{
		String[] s = null;
		if (_split.length() == 1)
		{
			if (_name.contains(_split))
			{
				// String.split drops trailing empty parts but keeps leading ones, so ":a" gives ""
				// and "a".
				s = _name.split(Pattern.quote(_split));
			} else
			{
				s = new String[1];
				s[0] = _name;
			}
		} else if (_split.length() > 1)
		{
			ArrayList<String> list = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < _name.length(); i++)
			{
				char c = _name.charAt(i);
				// Every character of _split is a separator. For example, "A=B+C*D" with "=+*C"
				// gives "A", "B" and "D", because "+C*" is one run.
				if (_split.contains("" + c))
				{
					if (sb.length() > 0)
					{
						if (isContain)
							sb.append(c);
						list.add(sb.toString());
						sb = new StringBuffer();
					}
				} else
				{
					sb.append(c);
				}
			}
			if (sb.length() > 0)
			{
				list.add(sb.toString());
			}
			if (list.size() > 0)
			{
				s = new String[list.size()];
				for (int i = 0; i < s.length; i++)
				{
					s[i] = list.get(i);
				}
			}
		}
		return s;
	}

	/**
	 * Groups the children of _root by the first part of their names and recurses into each group.
	 * Fewer than two children stops the recursion, so a group with one member keeps it unsplit.
	 * With "-", the names "A-x-1", "A-x-2" and "B-3" give A{x{1,2}} and B{3}. Returns the leaf
	 * count, which is 0 for trees built from strings, because their nodes carry no TagItem.
	 */
	private int parser(TagNode _root, String _split)
	{
		if (_root == null)
			return 0;
		if (_root.list == null)
			return 0;
		if (_root.list.size() < 2)
			return 0;
		int i = 0;
		TagNode nodeCur;
		Collections.sort(_root.list, new CompareNode());
		// 按第一段分组.
		ArrayList<TagNode> listType = new ArrayList<TagNode>();
		do
		{
			nodeCur = _root.get(i++);
			if (nodeCur != null)
			{
				String s = nodeCur.name;
				if ((s != null) && (_split != null))
				{
					String[] array;
					array = doSplit(s, _split);
					if (array != null)
					{
						if (array.length > 1)
						{
							String strType = array[0];
							// The rest is rejoined with the whole separator string. With a
							// multi-character set this puts several separators between parts,
							// which the next split reads as one run.
							nodeCur.name = limitText(array, 1, _split);
							// Group names match ignoring case, so "a-1" and "A-2" go into one
							// group, named by whichever sorts first.
							TagNode nodeFindType = findInList(strType, listType);
							if (nodeFindType == null)
							{
								TagNode nodeType = new TagNode(strType);
								// New groups have no tag, so they are never leaves; members are
								// added as copies that share their own children.
								nodeType.add(new TagNode(nodeCur));
								listType.add(nodeType);
							} else
							{
								nodeFindType.add(new TagNode(nodeCur));
							}
						} else
						{
							// A name that does not split stays as a direct member of _root.
							listType.add(new TagNode(nodeCur));
						}
					} else
					{
						listType.add(new TagNode(nodeCur));
					}
				}
			}
		} while (i < _root.list.size());
		// The children are replaced by the new grouping before recursing, so each group is parsed
		// on its shortened names.
		_root.list.clear();
		_root.list.addAll(listType);
		for (i = 0; i < listType.size(); i++)
		{
			TagNode node = listType.get(i);
			parser(node, _split);
		}// 这是真正的递归了.
		return _root.getCount();
	}

	// 递归, 重新排序.
	public TagNode parser(ArrayList<String> list, String split)
	{
		// Sorts the caller's list in place, then wraps each string as a child of a new root and
		// groups those children.
		TagNode nodeRoot = new TagNode("全部");
		TagNode nodeCur;
		Collections.sort(list, new CompareText()); // 排序，分组更明显.
		for (String s : list)
		{
			nodeCur = new TagNode(s);
			nodeRoot.add(nodeCur);
		}
		parser(nodeRoot, split);
		return nodeRoot;
	}

	// 递归, 重新排序.
	public TagNode parser(String[] _array, String _split)
	{
		// Copies the array first, so the caller's array is not reordered.
		ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(_array));
		return parser(arrayList, _split);
	}

	private String limitText(String[] _array, int _begin, String _splite)
	{
		// Joins _array from _begin onward with _splite between parts; ["A","x","1"] from 1 with
		// "-" gives "x-1".
		StringBuilder s = new StringBuilder();
		for (int i = _begin; i < _array.length; i++)
		{
			s.append(_array[i]);
			if (i < (_array.length - 1))
				s.append(_splite);
		}
		return s.toString();
	}

	/*
	 * 清理数据.
	 */
	public void clean()
	{
		// Clears all descendants but keeps root and its name.
		root.clean();
	}

	@Override
	public String toString() {
		// Printing root runs Dump, which also rewrites the level of root and of every group it
		// descends into.
		return "TagTree{" +
				"root=" + root +
				",splite='" + splite + '\'' +
				'}';
	}

	public void updateSetup(Context context, boolean write)
	{
		// The class name is passed to SetupReadWrite together with the context and the write flag,
		// then the fields go through OnSetupUpdate.
		SetupReadWrite set = new SetupReadWrite(context, write, getClass().getName());
		OnSetupUpdate(set);
		return;
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite s)
	{
		// Each setting is passed to readWrite under its key and replaced by the value it returns.
		splite = s.readWrite("splite", splite);
		root.name = s.readWrite("name", root.name);
		isContain = s.readWrite("isContain", isContain);
	}

	public static void main(String[] argv)
	{
		String[] a = { "男-外套-大-10001", "男-外套-大-10002", "男-外套-中-10003", "男-外套-小-10004", "男-衬衣-大-10005", "男-衬衣-中-10006", "男-衬衣-小-10007",
				"女-衬衣-小-10008", "女-短裙-小-10009", "女-短裙-小-10010", "童装-小-10010", "童装:小-10/011", };
		TagTree tree = new TagTree();
		// Uses "-:/" as a set of three separators, so the last sample splits on ":" and "/" as
		// well.
		TagNode n = tree.parser(a, "-:/");
		System.out.println("生成树结构:\n" + n + ".");

		tree.setContain(true);
		String ar[] = tree.doSplit("1001花M1001", "LSMF");
		if (ar != null)
		{
			for (int i = 0; i < ar.length; i++)
			{
				System.out.println("ar[" + i + "]=" + ar[i]);
			}
		}

		tree.setContain(false);
		ar = tree.doSplit("A=B+C*D", "=+*C");
		if (ar != null)
		{
			for (int i = 0; i < ar.length; i++)
			{
				System.out.println("ar[" + i + "]=" + ar[i]);
			}
		}

		// Sets root directly; parser creates every node unexpanded, so the flattened list holds
		// only the root.
		tree.root = n;
		ArrayList<TagNode> list = tree.toList();
		if (list != null)
		{
			for (TagNode node : list)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < node.level; i++)
				{
					sb.append("|");
				}
				System.out.println(sb + "+->" + node.getName() + ",(" + node.level + ")");
			}
		}
	}
}
