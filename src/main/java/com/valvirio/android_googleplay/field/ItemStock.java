package com.valvirio.android_googleplay.field;

/**
 * The list a shop shows: item ids in listItems[0] to listItems[listSize - 1], and the highlighted
 * position. The buy list is filled by ShopController from the shop's table; the sell list holds
 * the held items of one category.
 */
final class ItemStock
{
	public static int[] listItems;
	public static int listSize;
	public static int position;

	public static int getPosition()
	{
		return position;
	}

	public static int getListSize()
	{
		return listSize;
	}

	public static int getItemId(int index)
	{
		return listItems[index];
	}

	public static void clearList()
	{
		listItems = null;
		listSize = 0;
		position = 0;
	}

	/** Lists the held items of the category in id order, at most 1024 like the buy list. */
	public static void buildCategoryList(int category)
	{
		listItems = new int[1024];
		listSize = 0;
		for (int i = 0; i < BitUtil.groupSizes[category] && listSize < listItems.length; i++) {
			int id = BitUtil.makeId(category, i);
			if (BitUtil.getCount(id) > 0) {
				listItems[listSize++] = id;
			}
		}
	}
}
